/*
 * Fetches document data for a scanned QR token. On the UI thread, onPreExecute adds device headers
 * and the saved JWT, and resolves the service URL from a string resource. doInBackground adds the
 * language and the QR token as parameters and posts them. onPostExecute sends a valid Documento to
 * the listener. An error Documento stops the download service and reports the error, and a null
 * result is reported as an exception with a null error.
 */
package it.galtelio.mobile.android.riqrcode.task;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.handler.DatiDocumentoHandler;
import it.galtelio.mobile.android.riqrcode.listener.ICDatiDocumentoListener;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.activity.DownloadServiceActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;

public class RetrieveDatiDocumento extends HttpTask {

	private final ICDatiDocumentoListener mDatiVisuraListener;
	private final String mSessionToken;
	/**
	 * Stays null if the resource URL is malformed, and getServiceURL then returns that null.
	 */
	private URL mURL;

	private static final String TAG = RetrieveToken.class.getSimpleName();

	public RetrieveDatiDocumento(Context context, String sessionToken,
			ICDatiDocumentoListener datiVisuraListener) {
		this.mContext = context;
		this.mSessionToken = sessionToken;
		this.mDatiVisuraListener = datiVisuraListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String deviceId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to an empty string when no token has been saved, so the authorization header
		// is still sent, just empty.
		String token = PrefsUtils.readPreferences(this.mContext,
				"IC_TOKEN_JWT", "");
		addHeader(HEADER_DEVICE_INFO, ANDROID);
		addHeader(HEADER_DEVICE_ID, deviceId);
		addHeader(HEADER_IC_AUTHORIZATION, token);
		addHeader("User-Agent", System.getProperty("http.agent"));

		String dataServiceURL = mContext
				.getString(R.string.url_service_documento);
		try {
			mURL = new URL(dataServiceURL);
		} catch (MalformedURLException e) {
			Log.e(TAG,
					"Errore nell'url del servizio di recupero dati documento: "
							+ dataServiceURL, e);
		}
	}

	@Override
	protected Documento doInBackground(String... params) {
		// Requires at least one argument; execute() with none throws
		// ArrayIndexOutOfBoundsException here.
		Log.d(TAG, "doInBackground - Retrieve Token: " + params[0]);
		addParameter(PARAM_LANG, Locale.getDefault().getLanguage());
		addParameter(PARAM_QR_CODE, params[0]);

		// If DatiDocumentoHandler returned another type, this cast would throw ClassCastException.
		return (Documento) doPostInBackground();
	}

	/**
	 * In this file, called only from the error branch of onPostExecute, before the listener is
	 * told.
	 */
	public void stopServiceException() {
		Intent intent = new Intent(mContext, DownloadServiceActivity.class);
		mContext.stopService(intent);

	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			Documento datiDocumento = (Documento) result;

			if (!datiDocumento.isError()) {
				mDatiVisuraListener.onRetrieveDatiVisura(datiDocumento);
			} else {
				// The service is stopped first, so the listener sees the error only after the stop
				// request.
				stopServiceException();
				mDatiVisuraListener.onDatiVisuraException(datiDocumento
						.getErrore());
			}
		} else {
			Log.w(TAG, "Attenzione i dati della visura sono null!");
			// Listeners must accept a null error, which here stands for "no response at all".
			mDatiVisuraListener.onDatiVisuraException(null);
		}
	}

	@Override
	public ResponseHandler getResponseHandler() {
		return new DatiDocumentoHandler();
	}

	@Override
	public URL getServiceURL() {
		return mURL;
	}

}
