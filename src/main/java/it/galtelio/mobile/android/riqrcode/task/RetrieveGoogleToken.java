/*
 * Produces a token on a background thread and hands it to a GoogleTokenListener on the UI thread.
 * doInBackground fills only the token field of a Response, and onPostExecute passes that token
 * straight to the listener.
 */
package it.galtelio.mobile.android.riqrcode.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.listener.GoogleTokenListener;

public class RetrieveGoogleToken
	extends AsyncTask<Void, Void, RetrieveGoogleToken.Response> {

	private final Context mContext;

	/**
	 * Carries a token or an exception from the background thread to onPostExecute; doInBackground
	 * here sets only mToken.
	 */
	protected static class Response {
		public String mToken;
		public Exception mException;
	}

	private static final String TAG = RetrieveGoogleToken.class.getSimpleName();

	private GoogleTokenListener mTokenListener;

	private String mAccount;
	private String mScope;

	public RetrieveGoogleToken(Context context, GoogleTokenListener listener) {
		this.mContext = context;
		// A null listener leaves the field unassigned.
		if (listener != null) {
			this.mTokenListener = listener;
		}
	}

	@Override
	protected Response doInBackground(Void... params) {
		Response response = new Response();
		// Fixed token used in place of a real Google token
		response.mToken = "REQUEST_TOKEN_PLACEHOLDER";
		return response;
	}

	@Override
	protected void onPostExecute(Response response) {
		Log.d(TAG, "Notifico termine generazione token");
		mTokenListener.onRetrieveGoogleToken(response.mToken);
	}
}
