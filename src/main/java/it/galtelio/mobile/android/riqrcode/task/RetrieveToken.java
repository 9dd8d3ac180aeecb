/*
 * Registers the device and obtains the app's token. onPreExecute sends device info, the device ID,
 * a form-encoded content type and the user agent, with no authorization header, to the URL read
 * from a string resource. doInBackground posts the language and the request token taken from
 * params[0]. onPostExecute passes the token to the listener when no error object is present.
 * Otherwise it passes the error's code and message, or null for both if nothing came back.
 */
package it.galtelio.mobile.android.riqrcode.task;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.handler.RegisterDeviceHandler;
import it.galtelio.mobile.android.riqrcode.listener.ICTokenListener;
import it.galtelio.mobile.android.riqrcode.model.Token;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;

public class RetrieveToken extends HttpTask {

	private final ICTokenListener mTokenListener;
	private URL mURL;

	private static final String TAG = RetrieveToken.class.getSimpleName();

	public RetrieveToken(Context context, ICTokenListener tokenListener) {
		this.mContext = context;
		this.mTokenListener = tokenListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String deviceId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		addHeader(HEADER_DEVICE_INFO, ANDROID);
		addHeader(HEADER_DEVICE_ID, deviceId);
		addHeader("Content-Type", "application/x-www-form-urlencoded");
		addHeader("User-Agent", System.getProperty("http.agent"));

		String registerDeviceURL = mContext
				.getString(R.string.url_service_register_device);
		try {
			// On a malformed URL, mURL stays null and only a log entry records it.
			mURL = new URL(registerDeviceURL);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Errore nell'url del servizio di registerDevice: "
					+ registerDeviceURL, e);
		}
	}

	@Override
	protected Token doInBackground(String... params) {
		Log.d(TAG, "doInBackground - Retrieve Token: " + params[0]);
		addParameter(PARAM_LANG, Locale.getDefault().getLanguage());
		// params[0] must exist, or this throws ArrayIndexOutOfBoundsException before any request
		// is made.
		addParameter(PARAM_ID, params[0]);
		// RegisterDeviceHandler's result is cast to Token; any other type throws
		// ClassCastException.
		return (Token) doPostInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			Token token = (Token) result;
			// Success is decided only by the absence of an error object, not by the token value,
			// which may itself be null.
			if (token.getErrore() == null) {
				Log.d(TAG, "Ottenuto token Galtelio: " + token.getToken());
				mTokenListener.onRetrieveICToken(token.getToken());
			} else {
				Log.e(TAG, "Errore lato server nel recupero del token: "
						+ token.getErrore().getCodiceErrore() + " / "
						+ token.getErrore().getMessaggioErrore());
				mTokenListener.onICTokenException(token.getErrore()
						.getCodiceErrore(), token.getErrore()
						.getMessaggioErrore());
			}
		} else {
			Log.w(TAG, "Attenzione il token letto è null!");
			// Two nulls tell the listener that no response was parsed, as opposed to a server-side
			// error.
			mTokenListener.onICTokenException(null, null);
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

}
