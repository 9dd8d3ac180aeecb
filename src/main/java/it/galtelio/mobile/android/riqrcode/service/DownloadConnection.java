package it.galtelio.mobile.android.riqrcode.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Classe per la gestione del collegamento con il servizio di download
 */
public class DownloadConnection implements ServiceConnection {
	
	/**
	 * Il TAG di classe
	 */
	private static final String TAG = "DownloadConnection";
	
	/**
	 * Il Messenger per la comunicazione con il client.
	 */
	private Messenger mReciver;
	
	/**
	 * Il Messenger per la comunicazione verso il service
	 */
	private Messenger mServiceMessenger;

	/**
	 * Id del client DownloadConnection
	 */
	private int mClientId;
	
	/**
	 * Costruttore.
	 * 
	 * Crea la connessione con il DownloadService
	 * @param recipient
	 */
	public DownloadConnection(Messenger recipient) {
		this.mReciver=recipient;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG,"onServiceConnected");
		
		// Set-up del messenger
		mServiceMessenger = new Messenger(service);
		// Registration happens as soon as the binder arrives. setClientId must already have been
		// called, because the service stores the reply Messenger under this id and looks it up to
		// reply.
		registerMessage();
	}
	
	/**
	 * Registra l'activity come lister dei messaggi provenienti dal 
	 * {@link DownloadService}
	 */
	public void registerMessage(){
		try {
			// Valid only after onServiceConnected; before that mServiceMessenger is null.
			Message msg = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
			msg.arg1 = mClientId;
			msg.replyTo = mReciver;
			mServiceMessenger.send(msg);
			Log.d(TAG,"onServiceConnected: connected "+mClientId);
		} catch (RemoteException e) {
			// Non può fare nulla
		}		
	}
	
	/**
	 * De-registra l'activity come lister dei messaggi provenienti dal 
	 * {@link DownloadService}
	 */
	public void unregisterMessage(){
		try {
			if (mServiceMessenger!=null){
				Message msg = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
				msg.arg1 = mClientId;
				mServiceMessenger.send(msg);
				Log.d(TAG,"onServiceConnected: disconnected");
			}		
		} catch (RemoteException e) {}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG,"onServiceDisconnected");
		// After a disconnect, unregisterMessage does nothing and the service keeps its entry for
		// this id.
		mServiceMessenger=null;
	}

	/**
	 * Restituice il client ID registrato
	 * 
	 * @return
	 */
	public int getClientId() {
		return mClientId;
	}

	/**
	 * Assegna un id all'oggeto di collegamento al servizio
	 * @param mClientId
	 */
	public void setClientId(int mClientId) {
		this.mClientId = mClientId;
	}
}
