package it.galtelio.mobile.android.riqrcode.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.handler.RssHandler;
import it.galtelio.mobile.android.riqrcode.model.RssEntry;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Service per il recupero dell' RSS feed
 */
public class RssService extends AsyncTask<String, Void, List<RssEntry>> {

	/**
	 * Il TAG di classe
	 */
	private static final String TAG = "RssService";
	
	/**
	 * Rss response 
	 */
	public static final int RSS_OK=1;
	
	/**
	 * Rss response error
	 */
	public static final int RSS_ERROR=2;
	
	/**
	 * E' la finestra di lavoro
	 */
	private Context context;
	
	/**
	 * Il dialog utilizzato per notificare l'utente
	 */
	private ProgressDialog progress;
	
	/**
	 * Handler per handle thread
	 */
	private Handler mHandler;

	/**
	 * Identifica il CALL utilizzata dall'ACTIVITY per il controllo dei messaggi
	 */
	private int mCallId;
	
	/**
	 * Costruttore
	 * 
	 * Prepara l'async task per eseguire il recupero dei dati
	 * @param mCallId
	 * @param act
	 * @param handler
	 */
	public RssService(int mCallId, Activity act, Handler handler) {
		// The dialog is built in the constructor, so the task must be created on the UI thread
		// with a live Activity.
		this.mCallId=mCallId;
		this.mHandler=handler;
		this.context=act;
		// inizializza momentaneamente PROGESS!
		progress = new ProgressDialog(context);
		progress.setMessage(context.getString(R.string.info_message_recupero));
	}
	
	/**
	 * Aggiorna l'handler utilizzato dallo task
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		// Lets a new handler receive the result. A null handler makes onPostExecute drop it.
		this.mHandler=handler;
	}

    @Override
    protected void onPreExecute() {
    	// Eccezione : tenta un "show" se l'attività è morta
    	try{
    	// show throws if the Activity window is gone; the exception is caught so the download
    	// still runs.
    	progress.show();
    	}catch(Exception e){
    		Log.w(TAG,"Errore apertura progress dialog..");
    	}
    }

	@Override
	protected List<RssEntry> doInBackground(String... params) {
		List<RssEntry> entryList=null;
		// Only the first parameter is used, and it must be the feed URL.
		String url=params[0];
		try {
			Log.d(TAG,"Recupero feed per "+url);
			URL u = new URL(url);
			URLConnection urlc = u.openConnection();
			
			// recupero del codifica
			boolean isGzipContent = false;
			String header_content_encoding = urlc.getHeaderField("Content-Encoding");
			Log.d(TAG,"Encoding feed: "+header_content_encoding);

			if (header_content_encoding != null) {
				// The header check ignores case and matches any value containing gzip, e.g. "GZIP"
				// or "x-gzip".
				if (header_content_encoding.toLowerCase().contains("gzip")) {
					isGzipContent = true;
				}
			}
			Log.d(TAG,"Contenuto GZIP: "+isGzipContent);
			InputStream is = urlc.getInputStream();

			BufferedInputStream bis = null;
			if (isGzipContent) {
				bis = new BufferedInputStream(new GZIPInputStream(is));
			}else {
				bis = new BufferedInputStream(is);
			}

			// Ora esegue il parsing
			Log.d(TAG,"Procedo al parsing..");
			RssHandler rssHandler=new RssHandler();
			rssHandler.parse(bis);
			entryList=rssHandler.getEntryList();
			Log.i(TAG,"Lettura feed completata");
		} catch (Exception e) {
			Log.e(TAG,"Errore recupero FEED RSS",e);
			// Any network, decompression or parsing failure yields null, which onPostExecute
			// reports as RSS_ERROR.
			return null;
		}
		return entryList;
	}
	
	@Override
	protected void onPostExecute(List<RssEntry> result) {
		Log.d("ASYNC","POST EXECUTE + "+result);
		
		try{
			// Dimentica il dialog
			progress.dismiss();
		}catch(Exception e){
			// Impossibile terminare il dialog..
			// sottovaluta l'errore
			Log.w(TAG,"Errore chiusura progress dialog..");
		}
		Log.d(TAG,"Fine recupero RSS News");

		if(mHandler==null){
			return;
		}
		
		// Invia un messaggio di notifica all'Activity.
		Message message = mHandler.obtainMessage();
		// arg2 carries the call id so the Activity can tell which request answered. obj holds the
		// list, or null on error.
		message.arg2=this.mCallId;
		message.obj=result;
		
		// Distingue l'esito della chiamata http
		if (result==null){
			message.what = RSS_ERROR;
		}else{
			message.what = RSS_OK;
		}
		
		mHandler.sendMessage(message);    
		
	}
}
