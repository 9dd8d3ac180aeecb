/*
 * Base activity that hands document downloads to DownloadService and gets the results back through
 * a Messenger. onCreate fixes a client id and a session token, taken from the launch intent at
 * first creation or from the saved state after recreation. onStart binds the service connection
 * carrying the reply Messenger, and onStop and onDestroy unbind it. startDownload checks both
 * storage permissions, then starts the service with an intent holding the document and request
 * data. Replies with what 3 or 4 go to the subclass's onCompleteDownload or onErrorDownload.
 */
package it.galtelio.mobile.android.riqrcode.util.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.listener.DownloadListener;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.service.DownloadConnection;
import it.galtelio.mobile.android.riqrcode.service.DownloadService;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

import java.util.Random;

public abstract class DownloadServiceActivity extends AnalyticsActivity implements DownloadListener {

    protected static final String TAG = DownloadServiceActivity.class.getSimpleName();

    /**
     * Keys under which onSaveInstanceState stores the client id and session token so onCreate can
     * restore them after recreation.
     */
    protected static final String BUNDLE_CLIENT_ID = "it.galtelio.bundle.client_id";
    protected static final String BUNDLE_SESSION = "it.galtelio.bundle.session.token";

    /**
     * Intent extra read only at first creation to obtain the session token; a missing extra leaves
     * mSessionToken null, which blocks every download.
     */
    public static final String EXTRA_SESSION = "it.galtelio.extra.session.token";

    /**
     * Random int chosen at first creation and kept across recreation; it is given to the
     * connection and sent with each download intent.
     */
    protected int mClientId;
    protected String mSessionToken;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 22;

    /**
     * Reply channel given to DownloadConnection; the handler is created with the activity, on the
     * main thread, so replies run on the UI thread.
     */
    private Messenger mServiceReciver = new Messenger(new IncomingHandler());
    private DownloadConnection mDownloadConnection = new DownloadConnection(mServiceReciver);

    /**
     * Set to the document whose download was held back for missing permissions, cleared once a
     * download is actually started.
     */
    private Documento lastRequestedDoc = null;

    /**
     * Whether mDownloadConnection is bound now: bound at each start, unbound at each stop.
     */
    private boolean mBound = false;

    /**
     * Turns service replies into subclass callbacks: arg1 carries the document id, and a completed
     * reply also carries the local file path in its data bundle.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Messaggio di risposta: " + msg);
            // Exceptions thrown by the subclass callbacks are only logged, so a failing callback
            // does not escape the message loop.
            try {
                switch (msg.what) {
                    case 4:
                        onErrorDownload(msg.arg1);
                        break;
                    case 3:
                        onCompleteDownload(msg.arg1,
                                msg.getData().getString("it.galtelio.service.extra.file_path"));
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "Errore nella gestione della risposta del servizio", e);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means first creation, so a new client id is drawn; after rotation the
        // saved id and token are reused so replies keep the same client id.
        if (savedInstanceState == null) {
            mClientId = getClientId();
            mSessionToken = getIntent().getStringExtra(EXTRA_SESSION);
        } else {
            mClientId = savedInstanceState.getInt(BUNDLE_CLIENT_ID);
            mSessionToken = savedInstanceState.getString(BUNDLE_SESSION);
        }

        // The id is set here, before onStart binds, so the connection already has it when binding
        // happens.
        mDownloadConnection.setClientId(mClientId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // mBound records whether binding succeeded; if bindService throws, the stack trace is
            // printed and mBound keeps its old value.
            mBound = bindService(new Intent(this, DownloadService.class), mDownloadConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        doUnbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    protected abstract void onCompleteDownload(int idDoc, String localPath);

    protected abstract void onErrorDownload(int idDoc);

    @Override
    public Long startDownload(Documento doc) {
        // Returns 1 only when the service was started, otherwise -1 (missing permission or missing
        // session).
        Long result = -1L;
      //verifichiamo i permessi
        int rc1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int rc2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both write and read storage must be granted; if either is missing the request is
        // deferred to the permission flow.
        if (rc1 == PackageManager.PERMISSION_GRANTED && rc2 == PackageManager.PERMISSION_GRANTED) {
           lastRequestedDoc = null;
            if (mSessionToken != null) {
                Log.d(TAG, "Avvio download della risorsa: " + doc);

                String android_id = android.provider.Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                // JWT comes from preferences and is an empty string when none was stored.
                String jwt = PrefsUtils.readPreferences(this, "IC_TOKEN_JWT", "");

                Intent i = new Intent(this, DownloadService.class);
                i.putExtra("it.galtelio.service.extra.client_id", mClientId);
                i.putExtra("it.galtelio.service.extra.documento", doc);
                i.putExtra("it.galtelio.service.extra.session.token", mSessionToken);
                i.putExtra("it.galtelio.service.extra.jwt", jwt);
                // Sends the system http.agent property as the user agent for the service's
                // requests.
                i.putExtra("User-Agent", System.getProperty("http.agent"));
                i.putExtra("it.galtelio.service.extra.remote.url", getString(R.string.url_service_dati_documento));
                i.putExtra("it.galtelio.service.extra.android_id", android_id);
                startService(i);
                result = 1L;
            } else {
                // No session token: a non-cancelable dialog whose button closes this activity.
                Dialog error = CommonsDialog.createAlertDialog(this, R.string.error_title_session_ko, R.string.error_message_session_ko, R.string.error_button_session_ko, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            DownloadServiceActivity.this.finish();
                    }
                });
                error.show();
            }
        } else {
            // No download starts here; the document is remembered and the permission dialog is
            // requested.
            lastRequestedDoc = doc;
            requestStoragePermission();
        }
        return result;
    }

    /**
     * Handles the requesting of the storage permission.
     */
    private void requestStoragePermission() {
        // Both permissions are asked in one request under RC_HANDLE_STORAGE_PERM, so a single
        // callback reports them.
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // If we have not shown a dialog here before, call requestPermissions on the activity, this
        // will show the native Android dialog requesting permissions.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions,
                    RC_HANDLE_STORAGE_PERM);
            return;
        }
        // Refused before: no explanation is shown here, so the native dialog is asked for again.
        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_STORAGE_PERM);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are left to the superclass.
        if (requestCode != RC_HANDLE_STORAGE_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result, the write permission, is checked; on a grant only a log line is
        // written and no download is started here.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Storage permission granted");
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Denied or empty result: a plain dialog explains that storage access is needed.
        new AlertDialog.Builder(this).setMessage(R.string.no_storage_permission).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Draws a new id only while mClientId is 0; the id can be any int, negative included.
     */
    private int getClientId() {
        if (mClientId == 0) {
            mClientId = (new Random()).nextInt();
        }
        return mClientId;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_CLIENT_ID, mClientId);
        outState.putString(BUNDLE_SESSION, mSessionToken);

        super.onSaveInstanceState(outState);
    }

    /**
     * Same binding as onStart, but without catching exceptions.
     */
    protected void doBindService() {
        Log.d(TAG, "doBindService");
        mBound = bindService(new Intent(this, DownloadService.class), mDownloadConnection, Context.BIND_AUTO_CREATE);
    }

    protected void doUnbindService() {
        Log.d(TAG, "doUnbindService");
        // onDestroy follows onStop, so the second call finds nothing bound.
        if (mBound) {
            unbindService(mDownloadConnection);
            mBound = false;
        }
    }

}
