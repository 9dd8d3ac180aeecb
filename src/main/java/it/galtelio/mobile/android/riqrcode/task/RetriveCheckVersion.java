/*
 * Calls the version-check service and hands its reply to a listener. onPreExecute adds the device
 * headers, the saved JWT and a JSON content type, resolves the URL from a string resource and
 * switches the base class to GET. Since no parameters are added, the GET carries headers only.
 * onPostExecute wraps the string form of the handler's result in a CheckVersionModelOut. A null
 * result is only logged.
 */
package it.galtelio.mobile.android.riqrcode.task;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.handler.RegisterDeviceHandler;
import it.galtelio.mobile.android.riqrcode.listener.ICCheckVersionListener;
import it.galtelio.mobile.android.riqrcode.model.CheckVersionModelOut;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ResponseHandler;

public class RetriveCheckVersion extends HttpTask {

    private final ICCheckVersionListener mICCheckVersionListener;
    private URL mURL;
    /**
     * Set by the constructor or the setter and kept for callers to read through the getter.
     */
    private String curretnVersion;

    private static final String TAG = RetrieveToken.class.getSimpleName();

    public RetriveCheckVersion(Context context, ICCheckVersionListener listener, String currentVesion) {
        this.mContext = context;
        this.curretnVersion = currentVesion;
        mICCheckVersionListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        String token = PrefsUtils.readPreferences(this.mContext, "IC_TOKEN_JWT", "");
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        addHeader(HEADER_DEVICE_INFO, ANDROID);
        addHeader(HEADER_DEVICE_ID, deviceId);
        addHeader(HEADER_IC_AUTHORIZATION, token);
        addHeader("Content-Type", "application/json");
        addHeader("User-Agent", System.getProperty("http.agent"));
        // Set here because onPreExecute always runs before doInBackground, which reads the flag
        // through doPostInBackground.
        isGet = true;
        String checkVersionURL = mContext.getString(R.string.url_check_version);
        try {
            mURL = new URL(checkVersionURL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Errore nell'url del servizio di registerDevice: " + checkVersionURL, e);
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        // The execute() arguments are ignored.
        return doPostInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {


            // Whatever object the handler returned is passed to the model as its toString() value.
            CheckVersionModelOut out = new CheckVersionModelOut(result.toString());
            mICCheckVersionListener.onRetrieveCheckVersion(out);

        } else {
            // The listener gets no callback in this case, so a caller waiting on it is never
            // notified.
            Log.w(TAG, "Attenzione checkVersion null!");
        }
    }

    @Override
    public ResponseHandler getResponseHandler() {
        return new RegisterDeviceHandler();
    }

    @Override
    public URL getServiceURL() {
        return mURL;
    }

    public String getCurretnVersion() {
        return curretnVersion;
    }

    public void setCurretnVersion(String curretnVersion) {
        this.curretnVersion = curretnVersion;
    }
}
