/*
 * Handler that runs PDF downloads on the Looper it was built with, one message per request.
 * handleMessage reads the request from the message, posts a form to the given URL, takes the body
 * through PdfFileHandler and writes it under the public Downloads folder in a RIQRCode subfolder.
 * Progress and failures go to the optional DownloadStatusListener along with the startId and
 * clientId from the message, so the receiver can tell requests apart. After an error that is not a
 * bad URL, a stored preference is removed if setContext was called first.
 */
package it.galtelio.mobile.android.riqrcode.handler;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.listener.DownloadStatusListener;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.http.HttpSimpleClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gestore della comunicazione fra Activity e Service
 */
public class DownloadHandler extends Handler {
    private static final String TAG = DownloadHandler.class.getSimpleName();

    /**
     * May be null; notifyListener then drops every status update.
     */
    private DownloadStatusListener mListener;
    /**
     * Weak so the handler does not keep the context alive; stays null unless setContext is called.
     */
    private WeakReference<Context> mContext;

    public static final String EXTRA_FILE_PATH = "it.galtelio.service.extra.file_path";
    public static final String EXTRA_URL = "it.galtelio.service.extra.remote.url";
    public static final String EXTRA_SESSION = "it.galtelio.service.extra.session.token";
    public static final String EXTRA_ANDROID_ID = "it.galtelio.service.extra.android_id";
    public static final String EXTRA_DOCUMENTO = "it.galtelio.service.extra.documento";
    public static final String EXTRA_JWT = "it.galtelio.service.extra.jwt";
    public static final String EXTRA_CLIENT_ID = "it.galtelio.service.extra.client_id";

    public DownloadHandler(int i, Looper looper) {
        // Delegates without a listener; the int argument is not passed on.
        this(looper, null);
    }

    public DownloadHandler(Looper looper, DownloadStatusListener mListener) {
        super(looper);
        this.mListener = mListener;
    }

    @Override
    public void handleMessage(Message msg) {
        //Recupero dal messaggio i parametri di invocazione
        int startId = msg.arg1;
        // arg1 and arg2 carry the caller's start and client ids, echoed back on every
        // notification.
        int clientId = msg.arg2;
        // A missing documento makes getQRCode throw below, which lands in the generic catch and
        // reports STATUS_ERROR with a null documento.
        Documento documento = (Documento) msg.getData().getSerializable(EXTRA_DOCUMENTO);
        String sessionToken = msg.getData().getString(EXTRA_SESSION);
        String serviceUrl = msg.getData().getString(EXTRA_URL);
        String androidId = msg.getData().getString(EXTRA_ANDROID_ID);
        String jwt = msg.getData().getString(EXTRA_JWT);

        try {
            Log.d(TAG, "HandleMessage: " + startId);

            //Preparo la chiamata al servizio
            Log.d(TAG, "Download");
            URL url = new URL(serviceUrl);
            Log.d(TAG, "Contatto il server a: " + serviceUrl);

            //Preparo gli header e i parametri
            List<NameValuePair> headers = new ArrayList<>(2);
            List<NameValuePair> params = new ArrayList<>(2);

            // Each header value comes straight from the message bundle, and the form body carries
            // the device language and the document's QR code.
            headers.add(new BasicNameValuePair("IC-Session-Token", sessionToken));
            headers.add(new BasicNameValuePair("IC-Device-Info", "ANDR"));
            headers.add(new BasicNameValuePair("IC-Device-ID", androidId));
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            headers.add(new BasicNameValuePair("ICAuthorization", jwt));

            params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
            params.add(new BasicNameValuePair("qrcodeToken", documento.getQRCode()));

            //Scarico il contenuto del file
            byte[] documendoContent = HttpSimpleClient.instance().post(url, headers, params, new PdfFileHandler());

            //Salvataggio del file device
            Log.d(TAG, "Salvataggio del documento: " + documento.getId());
            // On success the listener sees STATUS_DOWNLOADING at progress 50 after the download. It
            // then sees STATUS_DOWNLOADED at progress 100 once the file is written.
            notifyListener(startId, clientId, DownloadStatusListener.STATUS_DOWNLOADING, 50, documento);

            // Get the directory for the user's public downloads directory.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIQRCode");
            // The result is ignored; if the folder still cannot be created, opening the file fails
            // and is reported as an error.
            dir.mkdirs();
            // Name is cciaa-nrea-id.pdf; for cciaa "RM", nrea "123" and id 45 the file becomes
            // RIQRCode/RM-123-45.pdf, so downloading the same document again overwrites it.
            String quickFileName = documento.getCciaa() + "-" + documento.getNrea() + "-" + documento.getId().toString() + ".pdf";
            File fileDcoument = new File(dir, quickFileName);

            //Scrittura del contenuto sul file
            FileOutputStream fileOutput = new FileOutputStream(fileDcoument, false);
            try {
                fileOutput.write(documendoContent);
            } finally {
                fileOutput.close();
            }

            // The path is stored on documento before the final notification, so the listener
            // receives the saved location.
            documento.setPathPdfDevice(fileDcoument.getAbsolutePath());
            notifyListener(startId, clientId, DownloadStatusListener.STATUS_DOWNLOADED, 100, documento);

            Log.d(TAG, "stopping");
        } catch (MalformedURLException e) {
            Log.e(TAG, "Errore parsing url recupero file " + serviceUrl, e);
            // Both failure branches report STATUS_ERROR with progress 0.
            notifyListener(startId, clientId, DownloadStatusListener.STATUS_ERROR, 0, documento);
        } catch (Exception e) {
            Log.e(TAG, "Errore IO nel salvatagio del file", e);
            notifyListener(startId, clientId, DownloadStatusListener.STATUS_ERROR, 0, documento);

            if (mContext != null) {
                //Rinnovo il token
                Log.d(TAG, "Rinnovo token");
                // Removes the preference with this key from the context held weakly; nothing is
                // removed if setContext was never called.
                PrefsUtils.removePreferences(mContext.get(), "IC_Token_memory");
            }
        }
    }

    /**
     * Notifica al Listener associato al Handler il cambiamento di uno stato
     */
    private void notifyListener(int startId, int clientId, int status, int statusProgress, Documento documento) {
        //Notifica all'Activity peretista dello stato
        if (mListener != null)
            mListener.notifyChanged(startId, clientId, status, statusProgress, documento);
    }

    public WeakReference<Context> getContext() {
        return mContext;
    }

    /**
     * Must be called before a failing message for the preference cleanup to run.
     */
    public void setContext(Context context) {
        this.mContext = new WeakReference<>(context);
    }
}
