package it.galtelio.mobile.android.riqrcode.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.handler.DownloadHandler;
import it.galtelio.mobile.android.riqrcode.listener.DownloadStatusListener;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;

/**
 * Service che effettua il download del documento.
 * 
 * La chiamata del service dovrebbe effettuarsi tramite {@link Intent} di tipo esplicito, 
 * mentre la ricezione del messaggio avviene tramite l'utilizzo della classe {@link Messenger}.
 * 
 * Il Service è di tipo Started, schedulato per essere killato una volta completato il download del file.
 * In tal caso la notifica viene comunque inviata all'{@link Activity}  che ha effettuato la richiesta mentre
 * l'aggiornamento dei dati viene effettuato nel db.
 */
public class DownloadService extends Service implements DownloadStatusListener{

	/**
	 * Il tag di classe
	 */
	private static final String TAG = "DownloadService";


	/**
	 * Message key
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	/**
	 * Message key
	 */
	public static final int MSG_UNREGISTER_CLIENT = 2;
	/**
	 * Message key per l'aggiornamento dei dati del ricevitore
	 */
	public static final int MSG_GET_STATUS = 3;

	/**
	 * Il gestore della notifica
	 */
	private NotificationManager mNotification;

	/**
	 * Il messenger utilizzato per la comunicazione
	 */
	private Messenger mServiceMessenger;

	/**
	 * Handler per la gestione del download in background
	 */
	private DownloadHandler mHandler;

	/**
	 * La lista dei client registrati
	 */
	private SparseArray<Messenger> mClientList;

	/**
	 * Durante l'onStartCommand l'intent deve essere di tipo esplicito
	 */
	public static final String DOWNLOAD_SERVICE ="it.galtelio.mobile.android.riqrcode.download.documento";

	
	/**
	 * Handler dei messaggi ricevuti:
	 * sono messaggi relativi alla connessione al servizio
	 * 
	 */
	private class IncomingHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Ricezione message da service " + msg.what);
			// This Handler was created in the constructor without a Looper, so it runs on the
			// thread that built the service.
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// Clients are keyed by id, so registering the same id again replaces the earlier
				// Messenger. MSG_GET_STATUS is accepted and ignored.
				synchronized (mClientList) {
					mClientList.put(msg.arg1, msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				synchronized (mClientList) {
					mClientList.remove(msg.arg1);
				}
				break;
			case MSG_GET_STATUS:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Il costruttore
	 */
	public DownloadService() {
		// Crea l'istanza del handler X ricevere messaggi da APP
		mServiceMessenger=new Messenger(new IncomingHandler());
		mClientList=new SparseArray<Messenger>(3);
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate");
		super.onCreate();
		
		// Otteniamo l'istanza del notification manager
		mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Creaiamo un nuovo Thread di esecuzione
		HandlerThread handlerThread = new HandlerThread("DownloadThread",Process.THREAD_PRIORITY_BACKGROUND);
		// Messages sent to mHandler are handled one at a time, in arrival order, on this
		// background thread.
		handlerThread.start();

		// Istanziamo un Handler passandogli il Looper del Thread precedentemente avviato
		mHandler = new DownloadHandler(handlerThread.getLooper(),this);
		mHandler.setContext(getApplicationContext());

		Log.d(TAG,"onCreate: service created");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(TAG, "onStartCommand: avvia download");
		Message message = mHandler.obtainMessage();
		// The startId travels with the request so that stopSelf(startId) can later end this
		// request only. arg2 becomes -1 when the client-id extra is missing.
		message.arg1 = startId;
		
		// Id del client che ha richiesto il download
		message.arg2= intent.getIntExtra("it.galtelio.service.extra.client_id",-1);
		
		// Setta sul msg il bundle
		message.setData(intent.getExtras());
		mHandler.sendMessage(message);
		
		Log.d(TAG,"onStartCommand: started");
		// If the process is killed before stopSelf(startId), the system restarts the service with
		// the same intent, so the download is retried.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		// Ends the download thread once the requests already queued are handled.
		mHandler.getLooper().quitSafely();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG,"onBind");
		// Collego il messenger e non returnare null altrimenti non può fare bindservice
		return mServiceMessenger.getBinder();
	}
	
	@Override
	public void notifyChanged(int startId, int notificationid, int status, int progress, Documento dwlDocument) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "download");

		ContentValues values=null;
		// The pathPdfDevice column also records the state: "downloading" while running, the file
		// path when done, NULL on error. Any other status changes nothing.
		switch(status){
		// Download avviato
		case STATUS_DOWNLOADING:
			// Aggiorna il DB dei documenti
			values = new ContentValues();
			values.put(DbMapping.pathPdfDevice.name(), "downloading");
			getContentResolver().update(DocumentiProvider.CONTENT_URI_UPDATE,values, null,new String[]{dwlDocument.getId().toString()});
			Log.d(TAG,"Aggiornato il documento "+dwlDocument.getId()+" con downloading");

			//Prepara la notifica
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setContentTitle(getString(R.string.notify_downloading));
			// The progress bar is indeterminate, and the ongoing flag keeps the notification from
			// being swiped away while the download runs.
			mBuilder.setProgress(0, 0, true);
			mBuilder.setOngoing(true);
			mBuilder.setContentText(dwlDocument.getDenominazione());

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
			mBuilder.setContentIntent(contentIntent);
			// From Android 8 a notification is shown only on an existing channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotification.createNotificationChannel(new NotificationChannel("download", getString(R.string.notify_downloading), NotificationManager.IMPORTANCE_DEFAULT));
			mNotification.notify(notificationid, mBuilder.build());
			break;

		// Download completato
		case STATUS_DOWNLOADED:
			// Aggiorna il DB dei documenti
			values = new ContentValues();
			values.put(DbMapping.pathPdfDevice.name(), dwlDocument.getPathPdfDevice());
			getContentResolver().update(DocumentiProvider.CONTENT_URI_UPDATE,values, null,new String[]{dwlDocument.getId().toString()});
			Log.d(TAG,"Aggiornato il documento "+dwlDocument.getId()+" con "+dwlDocument.getPathPdfDevice());
			
			// Messaggio da inviare all'Activity
			Bundle data = new Bundle();
			data.putString("it.galtelio.service.extra.file_path", dwlDocument.getPathPdfDevice());
			// obj carries the notification id, and sendMessageTo overwrites arg1 with it. The
			// client gets the file path under the extra key, while on error it gets what 4 and no
			// data.
			Message message = Message.obtain(null,MSG_GET_STATUS,notificationid);
			message.setData(data);
			// The notification id is the client lookup key, so it must equal the id the client
			// registered with.
			sendMessageTo(notificationid,message);
			
			mNotification.cancel(notificationid);
			// stopSelf(startId) stops the service only if no later start arrived, so a newer
			// download keeps it running.
			stopSelf(startId);
			break;

		// Download in errore
		case STATUS_ERROR:
			// Aggiorna il DB dei documenti
			values = new ContentValues();
			values.putNull(DbMapping.pathPdfDevice.name());
			getContentResolver().update(DocumentiProvider.CONTENT_URI_UPDATE,values, null,new String[]{dwlDocument.getId().toString()});
			Log.d(TAG,"Aggiornato il documento "+dwlDocument.getId()+" con NULL");
			mNotification.cancel(notificationid);
			sendMessageTo(notificationid,Message.obtain(null,4,notificationid));
			stopSelf(startId);
			break;		
		}
	}
	
	/**
	 * Notifica l'avvenuto download verso l'attività che l'ha richiesto
	 * 
	 * @param clientId
	 * @param message
	 */
	private void sendMessageTo(int clientId, Message message) {
		// Cerca il messenger del ricevente
		Messenger messenger;
		synchronized (mClientList) {
			messenger = mClientList.get(clientId);
		}
		// If the client is unbound or unregistered, the result is dropped. The row was already
		// updated, so the state can still be read from the provider.
		if (messenger!=null){
			try{
				message.arg1 = clientId;
				messenger.send(message);
				Log.d(TAG,"Notifica download inviata");
			}catch(RemoteException e){
				// Remote exception : non posso fare nulla
			}
		}else{
			Log.w(TAG,"Non notifico l'avvenuto download: client disconnesso");
		}
	}
}
