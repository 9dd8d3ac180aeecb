/*
 * Base for the app's background HTTP calls: a subclass fills headers and form parameters, supplies
 * a URL and a response handler, then calls doPostInBackground from doInBackground to send one
 * request through HttpSimpleClient. The headers and parameters live in two lists that the add
 * methods create lazily. The isGet flag picks between a POST that carries both lists and a GET
 * that carries only the headers. An IOException is logged and turned into a null result, so
 * subclasses treat null as failure.
 */
package it.galtelio.mobile.android.riqrcode.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.util.http.HttpSimpleClient;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpTask extends AsyncTask<String, Integer, Object> {

	public static final String PARAM_ID = "requestToken";
	public static final String PARAM_QR_CODE = "qrcodeToken";
	public static final String PARAM_LANG = "lang";

	public static final String HEADER_IC_AUTHORIZATION = "ICAuthorization";
	public static final String HEADER_DEVICE_INFO = "IC-Device-Info";
	public static final String HEADER_DEVICE_ID = "IC-Device-ID";
	public static final String HEADER_SESSION_TOKEN = "IC-Session-Token";

	public static final String ANDROID = "ANDR";

	private static final String TAG = HttpTask.class.getSimpleName();

	protected List<NameValuePair> mParameter;
	protected List<NameValuePair> mHeader;
	protected Context mContext;
	/**
	 * Read only when doPostInBackground runs, so a subclass must set it before then; in GET mode
	 * any added parameters are never sent.
	 */
	public boolean isGet = false;

	public abstract ResponseHandler getResponseHandler();

	public abstract URL getServiceURL();

	/**
	 * Returns whatever the subclass's handler builds from the response. Only IOException is
	 * caught; other exceptions reach the caller. If nothing was added, the header or parameter
	 * list is still null when it is passed on.
	 */
	protected Object doPostInBackground() {
		Object object = null;
		try {
			if (isGet == false) {
				HttpSimpleClient httpClient = HttpSimpleClient.instance();
				object = httpClient.post(getServiceURL(), mHeader, mParameter, getResponseHandler());
			} else {
				object = HttpSimpleClient.instance().get(getServiceURL(), mHeader, getResponseHandler());
			}

		} catch (IOException e) {
			Log.e(TAG, "Errore nella post al servizio", e);
		}
		return object;

	}

	/**
	 * Entries only accumulate and duplicates are kept, so adding the same key twice sends it
	 * twice.
	 */
	private List<NameValuePair> getHeader() {
		if (mHeader == null) {
			mHeader = new ArrayList<NameValuePair>();
		}
		return mHeader;
	}

	private List<NameValuePair> getParameter() {
		if (mParameter == null) {
			mParameter = new ArrayList<NameValuePair>();
		}
		return mParameter;
	}

	/**
	 * Package-private, so only classes in this package can add headers or parameters.
	 */
	void addHeader(String key, String value) {
		getHeader().add(new BasicNameValuePair(key, value));
	}

	void addParameter(String key, String value) {
		getParameter().add(new BasicNameValuePair(key, value));
	}
}
