/*
 * Shows a scanned document and the actions on it. With the internal-document flag it only shows a
 * popup that closes the screen. Otherwise, on first creation with a barcode, it runs
 * RetrieveDatiDocumento under a waiting dialog, and the task answers through onRetrieveDatiVisura
 * or onDatiVisuraException. A document that arrives is stored through DocumentiProvider if it is
 * new, then shown by loadDetailFragment, either at once or through a thread and the static
 * mHandler. mDocumento and mErrorCode survive recreation through the saved Bundle and the retained
 * non-configuration object, and the bottom navigation sends its actions to detailFragmentInst.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.DetailFragment;
import it.galtelio.mobile.android.riqrcode.listener.ICDatiDocumentoListener;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.model.Errore;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.task.RetrieveDatiDocumento;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.activity.DownloadServiceActivity;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

public class FirstDetailActivity extends DownloadServiceActivity implements ICDatiDocumentoListener {

    public static final String EXTRA_BARCODE = "it.galtelio.extra.barcode";
    public static final String EXTRA_INTERNAL_DOC = "it.galtelio.extra.doc_internal";
    private static final String BUNDLE_ERROR = "it.galtelio.riqrcode.bundle.error";
    protected static final String TAG = FirstDetailActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It is replaced on each onCreate outside the
     * internal-document branch and read by UpdateLater when it runs. It is built with no Looper
     * argument, so it is tied to the thread that runs onCreate.
     */
    private static Handler mHandler;
    /**
     * The key under which UpdateLater puts the document in the message Bundle and handleMessage
     * reads it back.
     */
    private static final String MSG_DIFFERITA = "do_in_differita";
    /**
     * The document on screen. It is null until the task delivers one or it is restored from the
     * saved Bundle or the retained object.
     */
    public Documento mDocumento;
    /**
     * The last retrieval error. It is saved with the state so that onResume can show the error
     * dialog again after recreation.
     */
    private Errore mErrorCode;
    /**
     * Read from EXTRA_BARCODE; onRetrieveDatiVisura writes it into a new document as its QR code
     * before the insert.
     */
    private String mBarcode;
    /**
     * The DetailFragment in R.id.container. It is looked up again in onResume, loadDetailFragment
     * and onErrorDownload, and the navigation buttons do nothing while it is null.
     */
    DetailFragment detailFragmentInst;
    /**
     * Static error dialog built by onDatiVisuraException and dismissed in onPause.
     */
    protected static AlertDialog mDialog;
    /**
     * Item indices 0 to 3 follow the order of the addSpaceItem calls in onCreate: share, mail,
     * delete, place.
     */
    public static final int tag_share_document=0;
    public static final int tag_sned_email=1;
    public static final int tag_delete_coument=2;
    public static final int tag_open_map=3;

    SpaceNavigationView spaceNavigationView;
     /**
      * Set by showProgressDialog; closeProgressDialog dismisses it only while it is showing.
      */
     ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so that the inflated layout uses it.
        if(Utility.isInNightMode(this)) {
            setTheme(R.style.darkTheme);
        }
        else {
            setTheme(R.style.light);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);


         spaceNavigationView = (SpaceNavigationView) findViewById(R.id.space);
        // The navigation view gets the saved state before its items are added, so it can restore
        // its own state on recreation.
        spaceNavigationView.initWithSaveInstanceState(savedInstanceState);
        spaceNavigationView.setCentreButtonSelectable(true);
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_share));
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.mail_ico));
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_delete));
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_action_place));

        spaceNavigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onCentreButtonClick() {

                spaceNavigationView.setCentreButtonSelectable(true);
                if(detailFragmentInst!=null) {

                    // With no local PDF path (null or empty), the centre button shows the progress
                    // dialog, marks the download as started from the centre button and starts it.
                    // A document with a path is shown directly.
                    if(detailFragmentInst.mDocumento !=null && Utility.isStringNullOrEmpty(detailFragmentInst.mDocumento.getPathPdfDevice())){
                        showProgressDialog();

                        detailFragmentInst.isDownloadStartingFromCenterButton =true;
                        detailFragmentInst.avviaDownload();
                    }
                    else {
                        detailFragmentInst.visualizzaDocumento();
                    }
                }



            }

            @Override
            public void onItemClick(int itemIndex, String itemName) {

                // Item clicks do nothing while no detail fragment is known.
                if(detailFragmentInst==null) {
                }
                else {



                    // These checks are independent, but itemIndex matches at most one tag. Email
                    // goes through the activity's sendEmail; the other actions go to the fragment.
                    if(itemIndex==tag_share_document)
                        detailFragmentInst.condividiDocuemnto();

                    if(itemIndex==tag_delete_coument)
                        detailFragmentInst.deleteDocuemnto();

                    if(itemIndex==tag_sned_email)
                        sendEmail();

                    if(itemIndex==tag_open_map)
                        detailFragmentInst.openMap();
                }
            }

            @Override
            public void onItemReselected(int itemIndex, String itemName) {
                // Tapping the item that is already selected repeats the same action, with each
                // branch guarded against a null fragment.
                if(itemIndex==tag_share_document&& detailFragmentInst!=null)
                    detailFragmentInst.condividiDocuemnto();

                if(itemIndex==tag_delete_coument && detailFragmentInst!=null)
                    detailFragmentInst.deleteDocuemnto();

                if(itemIndex==tag_sned_email && detailFragmentInst!=null)
                    sendEmail();
                if(itemIndex==tag_open_map && detailFragmentInst!=null)
                    detailFragmentInst.openMap();
            }
        });

        // An internal document gets only this popup. No retrieval runs and mHandler is not
        // reassigned in this branch.
        if (getIntent().getBooleanExtra(EXTRA_INTERNAL_DOC, false)) {
            AlertDialog popupError = CommonsDialog
                    .createAlertDialog(
                            this,
                            null,
                            R.string.doc_internal,
                            R.string.error_button_recupero_dati,
                            false, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // popBackStack and finish are in a try block because an
                                    // IllegalStateException here is only logged, so a click that
                                    // closes too early does not crash.
                                    try {
                                        FirstDetailActivity.this.getSupportFragmentManager()
                                                .popBackStack();
                                        FirstDetailActivity.this.finish();
                                    } catch (IllegalStateException e) {
                                        Log.w(TAG, "Click sulla chiusura troppo repentino");
                                    }
                                }
                            });
            popupError.show();
        } else {
            // recupera il barcode dall'intent
            mBarcode = getIntent().getStringExtra(EXTRA_BARCODE);

            // Retrieval runs only on first creation with a barcode. After a recreation the
            // document and the error come from the saved Bundle instead, so the task is not
            // started twice.
            if (savedInstanceState == null && mBarcode != null) {
                Log.d(TAG, "Scansionato barcode: " + mBarcode);
                // costruisce il task procedendo alla chiamata
                RetrieveDatiDocumento task = new RetrieveDatiDocumento(
                        getApplicationContext(), mSessionToken, this);
                // The task gets the application context, the session token and this activity as
                // listener for its two callbacks.
                task.execute(mBarcode);
                // mostra la dialog di attesa
                DialogFragment infiniteLoading = CommonsDialog
                        .createInfiniteLoading(this, R.string.info_title_attendi,
                                R.string.info_message_recupero);
                // The tag "it.galtelio.tag.waiting" is how onRetrieveDatiVisura finds this dialog
                // and decides between loading now and loading through UpdateLater.
                infiniteLoading.show(getSupportFragmentManager(),
                        "it.galtelio.tag.waiting");
            } else {
                if (savedInstanceState != null) {
                    mDocumento = (Documento) savedInstanceState.getSerializable(
                            "it.galtelio.bundle.documento_scanned");
                    mErrorCode = (Errore) savedInstanceState.getSerializable(BUNDLE_ERROR);
                }
            }
            // The handler is created in onCreate, so handleMessage runs on the main thread. There
            // it stores the document from the message and loads or updates the fragment.
            mHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    Bundle dati = msg.getData();
                    Documento doc = (Documento) dati.getSerializable(MSG_DIFFERITA);
                    FirstDetailActivity.this.mDocumento = doc;
                    FirstDetailActivity.this.loadDetailFragment();
                };
            };
        }


    }

    /**
     * The keys match the ones onCreate reads back. A null document or error is saved as null, and
     * onCreate restores it as null.
     */
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        outState.putSerializable(
                "it.galtelio.bundle.documento_scanned",
                mDocumento);
        outState.putSerializable(BUNDLE_ERROR, mErrorCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the document across a configuration change; onResume reads it back when mDocumento is
     * still null.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return mDocumento != null ? mDocumento : super
                .onRetainCustomNonConfigurationInstance();
    }

    /**
     * If there is no document, the retained one is used, or a stored error is shown again. If
     * there is a document but no fragment in the container, onRetrieveDatiVisura is run again so
     * that the fragment gets loaded.
     */
    protected void onResume() {
        super.onResume();
        if (mDocumento == null) {
            // documento conservato durante un cambio di configurazione
            Object lastDocumento = getLastCustomNonConfigurationInstance();
            Log.i(TAG, "Last Custom " + lastDocumento);
            if (lastDocumento != null) {
                mDocumento = (Documento) lastDocumento;
                onRetrieveDatiVisura(mDocumento);
            } else if (mErrorCode != null) {
                closeProgressDialog();
                onDatiVisuraException(mErrorCode);
            }
        } else {
            detailFragmentInst = (DetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (detailFragmentInst == null) {
                onRetrieveDatiVisura(mDocumento);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on every pause; onDatiVisuraException builds a new dialog the next time an
        // error is shown.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onRetrieveDatiVisura(Documento documento) {
        this.mDocumento = documento;
        // documento nuovo: viene salvato e ne viene letto l'id
        if (mDocumento.getId() == null) {
            // A document with no id is new: it gets the scanned barcode and is inserted, and its
            // id is the last path segment of the returned URI. For example, a URI ending in /42
            // gives id 42.
            mDocumento.setQRCode(mBarcode);
            Uri uri = getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, mDocumento.asValues());
            Log.d(TAG, "Ottenuto id da insert: " + uri);
            mDocumento.setId(Long.parseLong(uri.getLastPathSegment()));
        }
        DialogFragment waiting = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("it.galtelio.tag.waiting");
        // While the waiting dialog is still shown, it is dismissed and the fragment loaded now;
        // otherwise the document goes through UpdateLater and mHandler to loadDetailFragment on
        // the main thread.
        if (waiting != null) {
            // If dismiss throws IllegalStateException, loadDetailFragment is skipped and the
            // exception is only logged.
            try {
                waiting.dismiss();
                loadDetailFragment();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Errore chiusura popup attesa " + e.getMessage());
            }
        } else {
            new Thread(new UpdateLater(mDocumento)).start();
        }
    }

    @Override
    public void onDatiVisuraException(Errore errore) {
        // Both error dialogs share this listener, which pops the back stack and closes the
        // activity.
        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    FirstDetailActivity.this.getSupportFragmentManager().popBackStack();
                    FirstDetailActivity.this.finish();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Click sulla chiusura troppo repentino");
                }
            }
        };
        // A non-null error is stored in mErrorCode, so it is saved and shown again after
        // recreation, and it is shown in the static mDialog that onPause dismisses. A null error
        // gets a generic dialog that is not kept anywhere.
        if (errore != null) {
            mErrorCode = errore;
            Log.d(TAG, "mErrorCode : " + mErrorCode);
            Log.d(TAG, "mErrorCode : " + mErrorCode.getCodiceErrore());
            mDialog = CommonsDialog.buildError(this, mErrorCode, closeListener);
            mDialog.show();
        } else {
            CommonsDialog.createAlertDialog(this, R.string.error_title_recupero_dati,
                    R.string.error_message_recupero_dati, R.string.error_button_recupero_dati,
                    false, closeListener).show();
        }
    }

    @Override
    protected void onCompleteDownload(int id, String path) {
        Log.i(TAG, "Download completato: " + id + " in " + path);
        // The downloaded file's path is stored on the document. loadDetailFragment then updates
        // the fragment in the container, or creates one.
        mDocumento.setPathPdfDevice(path);
        loadDetailFragment();
    }

    @Override
    protected void onErrorDownload(int id) {
        Log.w(TAG, "Errore nel download " + id);
        try {
            // The fragment is looked up again before its downloading flag is cleared. An
            // IllegalStateException here is logged, and the menu refresh and the toast still run.
            detailFragmentInst = (DetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (detailFragmentInst != null) {
                detailFragmentInst.setDownloading(false);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Illegal State Ex per notifica di errore download a fragment");
        }
        supportInvalidateOptionsMenu();
        Toast.makeText(this, R.string.error_message_download, Toast.LENGTH_SHORT).show();
    }

    /**
     * An existing fragment is updated in place. Otherwise a new one gets the document under the
     * same key used by the saved state. The commit is asynchronous, so findFragmentById would not
     * find the new fragment yet; that is why detailFragmentInst is set to it directly.
     */
    private void loadDetailFragment() {
        detailFragmentInst = (DetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);
        if (detailFragmentInst == null) {
            Bundle args = new Bundle();
            args.putSerializable("it.galtelio.bundle.documento_scanned", mDocumento);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).commit();
            detailFragmentInst = fragment;
        } else {
            detailFragmentInst.updateView(mDocumento);
        }
    }

    public void sendEmail() {
        if (detailFragmentInst != null) {
            if (!Utility.isStringNullOrEmpty(detailFragmentInst.getDocumento().getPec())) {
                if (detailFragmentInst.getDocumento().getPec().contains("@")) {
                    Utility.sendEmailTo(detailFragmentInst.getDocumento().getPec(), this,
                            getResources().getString(R.string.send_email));
                } else {
                    emailNonPresenteNelDocumento();
                }
            } else {
                emailNonPresenteNelDocumento();
            }
        }
    }

    public void emailNonPresenteNelDocumento() {
        Toast toast = Toast.makeText(this,
                getResources().getString(R.string.email_non_presente_nel_documento), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes the activity and never calls super, so the fragment back stack is not
        // popped first.
        finish();
    }

    public void showProgressDialog() {
        // Each call builds a new dialog and replaces the reference, so closeProgressDialog can
        // only dismiss the latest one. It is not cancelable by the user.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
    }

    public void closeProgressDialog() {
        try {
            // Any exception thrown while dismissing is printed and ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // consegna il documento all'handler per l'aggiornamento sul thread principale
    private class UpdateLater implements Runnable {
        /**
         * The document is captured when the task is built, so the message carries that object even
         * if mDocumento changes later.
         */
        private final Documento documento;

        UpdateLater(Documento documento) {
            this.documento = documento;
        }

        @Override
        public void run() {
            // Runs on the worker thread started by onRetrieveDatiVisura. It only wraps the
            // document in a Message for the static mHandler, which is read when run executes, and
            // the UI work is left to the main thread.
            Log.d(TAG, "Run update later");
            Bundle dati = new Bundle();
            dati.putSerializable(MSG_DIFFERITA, documento);
            Message msg = Message.obtain();
            msg.setData(dati);
            mHandler.sendMessage(msg);
        }
    }
}
