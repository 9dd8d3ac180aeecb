/*
 * Shows the details of one scanned Documento, with a screen layout for a person record
 * ("scheda-persona") and another for any other type, and manages that document's PDF through
 * download, view, share and delete actions. The document comes from the fragment arguments; the
 * attached Activity is stored in onAttach, and onCreateView fills the text fields.
 * onActivityCreated may then start an automatic download through the hosting DownloadListener, and
 * from there on updateUIState and the options menu react to pathPdfDevice. That field is read in
 * three states: null or empty means not downloaded, the literal "downloading" means in progress,
 * and any other value is a local file path. Deletes and the clearing of a stale path go through
 * DocumentiProvider, matched by the document id.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.FirstDetailActivity;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.listener.DownloadListener;
import it.galtelio.mobile.android.riqrcode.listener.OpenPdfListener;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.FakeMenuItem;
import it.galtelio.mobile.android.riqrcode.util.UI;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;

/**
 * Fragment with no arguments leaves mDocumento null and shows only a "nessuna selezione"
 * placeholder; replacing the detail pane after a delete relies on this.
 */
public class DetailFragment extends Fragment {

    /**
     * Upper limit, compared against the parsed getDimFile() value, for starting a download
     * automatically when the fragment is created; larger files wait for an explicit download
     * action.
     */
    private static final int MAX_DOWNLOAD_PDF_SIZE = 1024;

    /**
     * Key under which mDownloading is kept across instance-state saves.
     */
    private static final String BUNDLE_DOWNLOADING = "it.galtelio.bundle.documento_downloading";
    public static final String BUNDLE_DOCUMENTO = "it.galtelio.bundle.documento_scanned";
    private static final String TAG = "DetailFragment";

    /**
     * Document being shown; it is also mutated here (pathPdfDevice, pec), so other holders of the
     * same object see those changes.
     */
    public Documento mDocumento;

    /**
     * True once the DownloadListener accepted a download (startDownload returned a positive
     * value); while true, onPrepareOptionsMenu keeps the download item in its loading state.
     */
    private boolean mDownloading;
    /**
     * Assigned only in the non-person branch of onCreateView, so it stays null for person records.
     */
    TextView textAddressMap;
    View rootView;
    Activity activity;

    /**
     * Label text for the person address, chosen in onCreateView from the address type.
     */
    String outIndirizzo = "";
    /**
     * When set, the next updateUIState that finds a real file path closes the FirstDetailActivity
     * progress dialog and opens the PDF once, then resets this flag.
     */
    public boolean isDownloadStartingFromCenterButton = false;

    /**
     * Date part of the displayed and shared timestamps, day/month/four-digit year; the time part
     * uses the device's own time format.
     */
    DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mDocumento stays null and the placeholder view is built later; with
        // arguments, the document key must be present.
        if (getArguments() != null) {
            // Load the content
            mDocumento = (Documento) getArguments().getSerializable(BUNDLE_DOCUMENTO);
            // Fails fast with a NullPointerException carrying the missing key, rather than failing
            // later on the first field access.
            Objects.requireNonNull(mDocumento, "Documento non fornito come arg: " + BUNDLE_DOCUMENTO);
        }
        // Restores the in-progress download flag after recreation, so the menu can show the loader
        // again.
        if (savedInstanceState != null) {
            mDownloading = savedInstanceState.getBoolean(BUNDLE_DOWNLOADING);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        if (mDocumento == null) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Horizontal margins only, taken from the margin_text dimension, so the centered
            // message does not touch the screen edges.
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_text), 0, getResources().getDimensionPixelSize(R.dimen.margin_text), 0);
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.nessuna_selezione));
            // Needs the activity field set by onAttach, which runs before onCreateView.
            if (Utility.isInNightMode(activity)){
                textView.setTextColor(getResources().getColor(R.color.white));
            }else{
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            textView.setGravity(Gravity.CENTER);
            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            relativeLayout.setLayoutParams(params);
            relativeLayout.setGravity(Gravity.CENTER);
            relativeLayout.addView(textView);
            return relativeLayout;
        }

        // Registered only when a document exists, because every menu callback reads mDocumento.
        setHasOptionsMenu(true);
        Log.d(TAG, "Devo mostrare documento tipo: " + mDocumento.getType());
        // The type string selects the layout; anything other than "scheda-persona", including
        // null, gets the company-style layout.
        if("scheda-persona".equals(mDocumento.getType())){
            rootView = inflater.inflate(R.layout.fragment_detail_persona, container, false);

            setTextOnScreen(rootView, R.id.text_data_nascita, mDocumento.getDataNascita());
            setTextOnScreen(rootView, R.id.text_comune_nascita, mDocumento.getComuneNascita());
            setTextOnScreen(rootView, R.id.text_prov_nascita, mDocumento.getProvNascita());
            // Default address label, replaced when the address type is exactly "Domicilio",
            // "Residenza" or "Sede" (case-sensitive); any other value keeps the generic label.
            outIndirizzo = getString(R.string.label_indirizzo);
            if("Domicilio".equals(mDocumento.getTipoIndirizzo())){
                outIndirizzo = getString(R.string.adr_domicilio);
            }else if("Residenza".equals(mDocumento.getTipoIndirizzo())){
                outIndirizzo = getString(R.string.adr_residenza);
            }else if("Sede".equals(mDocumento.getTipoIndirizzo())){
                outIndirizzo = getString(R.string.adr_sede);
            }
            // Each call leaves the view as it is when the value is null or empty and hides it
            // (GONE) when the value is the not-available marker, so labels and texts disappear in
            // pairs.
            setVisibileViewGeneric(R.id.text_indirizzo,  mDocumento.getIndirizzo());
            setVisibileViewGeneric(R.id.label_indirizzo_custom,  mDocumento.getIndirizzo());
            setVisibileViewGeneric(R.id.label_data_nascita,  mDocumento.getDataNascita());
            setVisibileViewGeneric(R.id.text_data_nascita,  mDocumento.getDataNascita());
            setVisibileViewGeneric(R.id.label_comune_nascita,  mDocumento.getComuneNascita());
            setVisibileViewGeneric(R.id.text_comune_nascita,  mDocumento.getComuneNascita());
            setVisibileViewGeneric(R.id.label_prov_nascita,  mDocumento.getProvNascita());
            setVisibileViewGeneric(R.id.text_prov_nascita,  mDocumento.getProvNascita());
            setVisibileViewGeneric(R.id.label_cod_fiscale,  mDocumento.getCodiceFiscale());
            setVisibileViewGeneric(R.id.text_cod_fiscale,  mDocumento.getCodiceFiscale());
            setTextOnScreen(rootView, R.id.label_indirizzo_custom, outIndirizzo);


        }else {
            // The address field is kept in textAddressMap, and the remaining company fields (legal
            // form, REA, PEC) are filled only in this layout.
            rootView = inflater.inflate(R.layout.fragment_detail, container, false);
            textAddressMap = (TextView) rootView.findViewById(R.id.text_indirizzo);
            setTextOnScreen(rootView, R.id.text_forma_giuridica, mDocumento.getFormaGiuridica());
            setVisibileViewGeneric(R.id.label_forma_giuridica, mDocumento.getFormaGiuridica());

            // REA text is joined from CCIAA and number, skipping parts marked not available: for
            // example "AA" and "123" give "AA-123", only "123" available gives "123", and neither
            // gives "" (left untouched by the visibility checks).
            String reaFull = "";
            if(!Utility.isStringNonDisiponibile(mDocumento.getCciaa(),activity)){
                reaFull = mDocumento.getCciaa();
            }
            // The hyphen is added only when a CCIAA part is already present, so the result never
            // starts with "-".
            if(!Utility.isStringNonDisiponibile(mDocumento.getNrea(),activity)){
                if(!Utility.isStringNullOrEmpty(reaFull)){
                    reaFull = reaFull + "-"+mDocumento.getNrea();
                }else{
                    reaFull = mDocumento.getNrea();
                }
            }
            // The label and value share the joined string, so both are hidden together when it is
            // the not-available marker.
            setTextOnScreen(rootView, R.id.text_rea, reaFull);
            setVisibileViewGeneric(R.id.label_rea,  reaFull);
            setVisibileViewGeneric(R.id.text_rea,  reaFull);

            // An empty PEC is replaced by the not-available string, so it goes through the same
            // not-available check as the other fields instead of being skipped as empty; this also
            // changes the stored document and therefore the shared text.
            if(mDocumento.getPec() == null || mDocumento.getPec().isEmpty()){
                mDocumento.setPec(getString(R.string.non_disponibile));
            }
            setVisibileViewGeneric(R.id.text_pec,  mDocumento.getPec());
            setVisibileViewGeneric(R.id.label_pec,  mDocumento.getPec());
            setVisibileViewGeneric(R.id.text_indirizzo,  mDocumento.getIndirizzo());
            setVisibileViewGeneric(R.id.label_indirizzo,  mDocumento.getIndirizzo());

        }
        // Render data on screen
        setTextOnScreen(rootView, R.id.text_tipo_documento, mDocumento.getTipoDocumento());
        // The note text embeds only the date part, formatted with simpleDateFormat, into the
        // label_note string resource.
        setTextOnScreen(rootView, R.id.text_note, getString(R.string.label_note, mDocumento.getDataDocumento(simpleDateFormat)));

        setTextOnScreen(rootView, R.id.text_denominazione, mDocumento.getDenominazione());
        setTextOnScreen(rootView, R.id.text_cod_fiscale, mDocumento.getCodiceFiscale());
        setTextOnScreen(rootView, R.id.text_indirizzo, mDocumento.getIndirizzo());
        setTextOnScreen(rootView, R.id.text_numero_documento, mDocumento.getNumeroProtocollo());
        setTextOnScreen(rootView, R.id.text_file_size, mDocumento.getDimFileFormatted());
        // Date and device time format are joined with a space; getActivity() must be non-null
        // here, which holds while the view is being created.
        setTextOnScreen(rootView, R.id.text_data_documento, mDocumento.getDataDocumento(simpleDateFormat)
                +" "+mDocumento.getDataDocumento(android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext())));

        // Visibility checks run after the texts are set, using the raw date value rather than the
        // formatted text.
        setVisibileViewGeneric(R.id.text_denominazione,  mDocumento.getDenominazione());
        setVisibileViewGeneric(R.id.label_data_documento,  mDocumento.getDataDocumento());
        setVisibileViewGeneric(R.id.text_data_documento,  mDocumento.getDataDocumento());
        setVisibileViewGeneric(R.id.label_tipo_documento,  mDocumento.getTipoDocumento());
        setVisibileViewGeneric(R.id.text_tipo_documento,  mDocumento.getTipoDocumento());
        setVisibileViewGeneric(R.id.label_numero_documento,  mDocumento.getNumeroProtocollo());
        setVisibileViewGeneric(R.id.text_numero_documento,  mDocumento.getNumeroProtocollo());
        setVisibileViewGeneric(R.id.label_file_size,  mDocumento.getDimFileFormatted());
        setVisibileViewGeneric(R.id.text_file_size,  mDocumento.getDimFileFormatted());
        setVisibileViewGeneric(R.id.label_cod_fiscale,  mDocumento.getCodiceFiscale());
        setVisibileViewGeneric(R.id.text_cod_fiscale,  mDocumento.getCodiceFiscale());
        setVisibileViewGeneric(R.id.text_indirizzo,  mDocumento.getIndirizzo());
        setVisibileViewGeneric(R.id.label_indirizzo_custom,  mDocumento.getIndirizzo());
        setVisibileViewGeneric(R.id.text_pec,  mDocumento.getPec());
        setVisibileViewGeneric(R.id.label_pec,  mDocumento.getPec());

        // The click listener on the address opens a maps app; this runs for both layouts since
        // both contain text_indirizzo.
        addMapListener(rootView);

        return rootView;
    }

    /**
     * Runs after onCreateView, so the activity-level button lookups in updateUIState can find the
     * big download and PDF buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // Auto-download needs all of these: the host implements DownloadListener, the size parsed
        // from getDimFile() is at most MAX_DOWNLOAD_PDF_SIZE, and no path is stored.
        // Double.parseDouble throws on a null or non-numeric size string.
        if (mDocumento != null) {
            // Se non ancora scaricato e la dimensione non supera MAX_DOWNLOAD_PDF_SIZE, avvio il download
            if (getActivity() instanceof DownloadListener && (Double.parseDouble(mDocumento.getDimFile()) <= MAX_DOWNLOAD_PDF_SIZE && mDocumento.getPathPdfDevice() == null)) {
                Log.d(TAG, "Avvio download documento");
                // Any non-positive return from startDownload leaves mDownloading false.
                mDownloading = (((DownloadListener) getActivity()).startDownload(mDocumento) > 0);
                // The sentinel switches the menu and buttons to the downloading state until the
                // path is replaced by a real file path through updateView.
                mDocumento.setPathPdfDevice("downloading");
                getActivity().supportInvalidateOptionsMenu();
                updateUIState();
            } else {
                updateUIState();
            }
        }
    }

    /**
     * Does nothing for null or empty values. A value equal to the not-available marker, checked by
     * Utility against the attached activity, hides the view with this id.
     */
    public void setVisibileViewGeneric(int id, String value){
        if(!Utility.isStringNullOrEmpty(value)){
            if(Utility.isStringNonDisiponibile(value,activity)){
                setVisibilityView(rootView, id, Constant.tagGone);
            }else{
                setTextOnScreen(rootView, R.id.text_pec, value);
            }
        }
    }

    /**
     * Only the downloading flag is saved; the document itself is kept in memory by
     * setRetainInstance(true).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_DOWNLOADING, mDownloading);
        super.onSaveInstanceState(outState);
    }

    /**
     * Set the current state for the UI. Element of the UI such as title and menu could be modified
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // Runs on every menu refresh, so after supportInvalidateOptionsMenu the download item
        // becomes a loader again as long as a download is running.
        if (mDownloading) {
            MenuItem menuItem = menu.findItem(R.id.action_download);
            downloadToLoading(menuItem);
        }
    }

    /**
     * Called once the menu is first created.
     *
     * @param menu     The menu object.
     * @param inflater The inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.detail, menu);
        // Three states of pathPdfDevice: empty hides "view", "downloading" hides "view" and shows
        // the loader on "download", and a real path hides "download".
        if (Utility.isStringNullOrEmpty(mDocumento.getPathPdfDevice())) {
            // Hide the 'Open Option' if not exists PDF
            menu.findItem(R.id.action_view).setVisible(false);
        } else if ("downloading".equals(mDocumento.getPathPdfDevice())) {
            // If download is started show loading item
            menu.findItem(R.id.action_view).setVisible(false);
            MenuItem menuItem = menu.findItem(R.id.action_download);
            downloadToLoading(menuItem);
        } else {
            // If already downloaded hide download
            menu.findItem(R.id.action_download).setVisible(false);
        }
        // On non-tablets, four actions are hidden by their title strings, which overrides the
        // state-based visibility set above.
        if(!Utility.isTablet(activity)) {
            Utility.setVisiblityItemMenu(menu, getResources().getString(R.string.action_view), false);
            Utility.setVisiblityItemMenu(menu, getResources().getString(R.string.action_share), false);
            Utility.setVisiblityItemMenu(menu, getResources().getString(R.string.action_download), false);
            Utility.setVisiblityItemMenu(menu, getResources().getString(R.string.action_delete), false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Syncs the big activity-level buttons with pathPdfDevice; it is a no-op for the placeholder
     * fragment. The views are looked up in the activity, not in rootView.
     */
    private void updateUIState() {

        if (mDocumento == null) {
            return;
        }

        Log.d(TAG, "updateUIState - " + mDocumento.getPathPdfDevice());

        // Not downloaded: only the download button is shown, and its click reuses
        // onOptionsItemSelected.
        if (Utility.isStringNullOrEmpty(mDocumento.getPathPdfDevice())) {
            // show button download
            setVisibility(R.id.btnBigDownload, View.VISIBLE);
            setVisibility(R.id.btnBigDownloading, View.GONE);
            setVisibility(R.id.btnBigPdf, View.GONE);
            // Lookup repeated here to attach the click listener; a missing view is skipped without
            // error.
            View btn = getActivity().findViewById(R.id.btnBigDownload);
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A FakeMenuItem with the download id sends the button through the same
                        // switch as the menu action.
                        DetailFragment.this.onOptionsItemSelected(new FakeMenuItem(R.id.action_download));
                    }
                });
            }
        } else if ("downloading".equals(mDocumento.getPathPdfDevice())) {
            // show button downloading
            setVisibility(R.id.btnBigDownload, View.GONE);
            setVisibility(R.id.btnBigDownloading, View.VISIBLE);
            setVisibility(R.id.btnBigPdf, View.GONE);
        } else {
            // Runs only once per download request from the center button: the flag is cleared
            // after the document is opened.
            if(isDownloadStartingFromCenterButton){
                FirstDetailActivity activity = (FirstDetailActivity)this.activity;
                if(activity != null){
                    activity.closeProgressDialog();
                }
                visualizzaDocumento();
                // Cleared after opening, so later updates with the same path do not reopen the
                // viewer.
                isDownloadStartingFromCenterButton = false;
            }
            // Show PDF
            setVisibility(R.id.btnBigDownload, View.GONE);
            setVisibility(R.id.btnBigDownloading, View.GONE);
            setVisibility(R.id.btnBigPdf, View.VISIBLE);
            // Hide loading button
            View progress = getActivity().findViewById(R.id.btnBigDownloadingProgress);
            if (progress != null) {
                progress.clearAnimation();
                progress.setVisibility(View.GONE);
            }
            View downloading = getActivity().findViewById(R.id.btnBigDownloading);
            if (downloading != null) {
                // Weight 0.01 with zero size collapses the downloading view inside its
                // LinearLayout parent, in addition to setting it GONE.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 0.01f);
                downloading.setLayoutParams(params);
            }
            // Assign open pdf listener
            View pdf = getActivity().findViewById(R.id.btnBigPdf);
            if (pdf != null) {
                pdf.setVisibility(View.VISIBLE);
                // The listener holds the path string at this moment; a later path change needs
                // another updateUIState to rebind.
                pdf.setOnClickListener(new OpenPdfListener(mDocumento.getPathPdfDevice()));
            }
        }
    }

    /**
     * Looks the id up in the whole activity hierarchy; logs a warning when the view is absent, for
     * example in a layout without the big buttons.
     */
    private void setVisibility(int id, int visibility) {
        View view = getActivity().findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        } else {
            Log.w(TAG,"Visibility View non elaborata!");
        }
    }

    /**
     * Shows the in-progress button and swaps the menu item for a disabled loader view, so the
     * download cannot be started twice from the menu.
     */
    private void downloadToLoading(MenuItem item) {
        setVisibility(R.id.btnBigDownloading, View.VISIBLE);
        setVisibility(R.id.btnBigDownload, View.GONE);
        // Assign and show loader on download menu item
        item.setEnabled(false);
        // Native MenuItem.setActionView exists from API 11 (Honeycomb); older devices go through
        // MenuItemCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            item.setActionView(R.layout.loading);
        } else {
            MenuItemCompat.setActionView(item, R.layout.loading);
        }
    }

    /**
     * Expects pathPdfDevice to be a real file path; the "downloading" sentinel or a deleted file
     * takes the not-found branch.
     */
    public void visualizzaDocumento() {
        File file = new File(mDocumento.getPathPdfDevice());
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared in the manifest, or getUriForFile throws
            // IllegalArgumentException.
            Uri pdfUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getApplicationContext()
                            .getPackageName() + ".provider", file);
            intent.setDataAndType(pdfUri, "application/pdf");
            // The read grant lets the external PDF viewer open the content URI; NO_HISTORY keeps
            // the viewer out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            // 1) Mostro il dialog
            CommonsDialog.createErrorDialog(getActivity(),
                    R.string.error_title_file_non_trovato,
                    R.string.error_message_file_non_trovato,
                    R.string.error_button_file_non_trovato).show();
            // 2) Aggiorno il dettaglio
            ContentValues values = new ContentValues();
            // Clears the stored path for this document id in the provider so the download option
            // comes back.
            values.putNull(DbMapping.pathPdfDevice.name());
            int updated = getActivity().getContentResolver().update(
                    DocumentiProvider.CONTENT_URI_UPDATE, values, null,
                    new String[] { mDocumento.getId().toString() });
            // Local state and UI are reset only when exactly one row was updated; otherwise the
            // stale path stays on screen.
            if (updated == 1) {
                mDocumento.setPathPdfDevice(null);
                getActivity().supportInvalidateOptionsMenu();
                updateUIState();
            }

        }

    }
    /**
     * Manual download, started by the menu or the big button; unlike the automatic start it
     * ignores the size limit and any existing path.
     */
    public void avviaDownload() {
        if (getActivity() instanceof DownloadListener) {
            Log.d(TAG, "Avvio download documento");
            mDownloading = (((DownloadListener) getActivity())
                    .startDownload(mDocumento) > 0);
            // The sentinel is set even before the download finishes, so updateUIState shows the
            // downloading button.
            mDocumento.setPathPdfDevice("downloading");
            getActivity().supportInvalidateOptionsMenu();
            updateUIState();
        }
    }
    /**
     * Always shares the text summary from buildShareMessage; the PDF is attached as a content
     * stream only when a real file exists at the stored path.
     */
    public void condividiDocuemnto() {

        Intent i = new Intent();

        i.putExtra(Intent.EXTRA_TEXT, buildShareMessage());
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");

        // The "downloading" sentinel reaches the exists() check as a relative file name and
        // normally fails it, so no attachment is added.
        if (mDocumento.getPathPdfDevice() != null) {
            File file = new File(mDocumento.getPathPdfDevice());
            if (file.exists()) {
                Uri pdfUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getApplicationContext()
                                .getPackageName() + ".provider", file);
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, pdfUri);
            }
        }

        // The chooser lets the user pick the target app; its title reuses the share action label.
        startActivity(Intent.createChooser(i,
                getString(R.string.action_share)));
    }

    /**
     * Hides the content but keeps the space it takes in the layout.
     */
    public void invisibleFragmentDetail(){
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deletion happens only after the user confirms; the provider is asked to delete the row
     * matching the document id.
     */
    public void deleteDocuemnto() {
        // Costruisco il dialog di conferma
        CommonsDialog.createConfirmDialog(getActivity(),
                R.string.confirm_title_cancellazione,
                R.string.confirm_message_cancellazione,
                R.string.confirm_ok,
                R.string.confirm_ko,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; every button, including cancel, falls
                        // through to the dismiss below.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Cancello
                                int deleted = getActivity()
                                        .getContentResolver()
                                        .delete(DocumentiProvider.CONTENT_URI_DELETE,
                                                null,
                                                new String[] { mDocumento
                                                        .getId().toString() });
                                // Exactly one deleted row counts as success; any other count
                                // leaves the screen unchanged apart from closing the dialog.
                                if (deleted == 1) {
                                    // Notifico l'uitente
                                    invisibleFragmentDetail();
                                    Toast.makeText(
                                            getActivity()
                                                    .getApplicationContext(),
                                            getString(R.string.info_message_cancellazione),
                                            Toast.LENGTH_LONG).show();
                                    // With a fragment in the container_detail pane, that pane gets
                                    // a new argument-less DetailFragment showing the placeholder;
                                    // otherwise the detail activity closes.
                                    if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container_detail) != null) {
                                        getActivity()
                                                .getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.container_detail,
                                                        new DetailFragment()).commit();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Dismissed in every case, after the provider call and any fragment
                        // change.
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Central dispatch for menu items and for FakeMenuItem clicks from the big download button;
     * handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action closes the hosting activity; ids not listed here go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_download:// Download del documento
                avviaDownload();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.action_view:// Visualizza
                Log.d(TAG, "Visualizza documento");
                visualizzaDocumento();
                break;
            case R.id.action_delete:
                Log.d(TAG, "Cancella documento");
                deleteDocuemnto();
                break;
            case R.id.action_share:// Condividi
                Log.d(TAG, "Share documento");
                condividiDocuemnto();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Replaces the document and refreshes the menu and buttons; the text fields set in
     * onCreateView are not refreshed.
     */
    public void updateView(Documento doc) {
        // Aggiorno il documento
        this.mDocumento = doc;
        // Ridisegno la view
        getActivity().supportInvalidateOptionsMenu();
        updateUIState();
    }

    /**
     * Uses the on-screen address text, not the document field, to build the map query.
     */
    private void addMapListener(View rootView){
        View view = UI.findViewById(rootView, R.id.text_indirizzo);
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // Spaces become '+' in a geo query URI: "Via Roma 1" gives
                    // "geo:0,0?q=Via+Roma+1". A missing maps app makes startActivity throw, which
                    // is caught and shown as a toast.
                    String map = "geo:0,0?q=" + ((TextView) view).getText().toString().replace(" ", "+");
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
                    startActivity(geoIntent);
                }catch (Exception e){
                    Log.e(TAG, "Errore nell'apertura della mappa", e);
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.error_message_mappa,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same map query as the address click, for callers outside the view; a null rootView or
     * missing view also ends in the catch block and the error toast.
     */
    public void openMap(){
        try {
            View v = rootView.findViewById(R.id.text_indirizzo);
            String map = "geo:0,0?q=" + ((TextView)v).getText().toString().replace(" ", "+");
            Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
            startActivity(geoIntent);
        }catch (Exception e){
            Log.e(TAG, "Errore nell'apertura della mappa", e);
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.error_message_mappa,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Costruisce il messaggio da inviare condivisione
     */

    public String buildShareMessage(){
        // Each field is written as a label line followed by a value line, and the date and time
        // values share one line separated by a space.
        StringBuilder sb = new StringBuilder();
        if("scheda-persona".equals(mDocumento.getType())){
            sb.append(mDocumento.getDenominazione()).append('\n');
            sb.append(getText(R.string.label_data_nascita)).append('\n');
            sb.append(mDocumento.getDataNascita()).append('\n');
            sb.append(getText(R.string.label_comune_nascita)).append('\n');
            sb.append(mDocumento.getComuneNascita()).append('\n');
            sb.append(getText(R.string.label_prov_nascita)).append('\n');
            sb.append(mDocumento.getProvNascita()).append('\n');
            sb.append(getText(R.string.label_indirizzo)).append('\n');
            sb.append(mDocumento.getIndirizzo()).append('\n');
            sb.append(getText(R.string.label_cod_fiscale)).append('\n');
            sb.append(mDocumento.getCodiceFiscale()).append('\n');
            sb.append(getText(R.string.label_data_documento)).append('\n');
            sb.append(mDocumento.getDataDocumento(simpleDateFormat)).append(' ');
            sb.append(mDocumento.getDataDocumento(android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext())));
            sb.append('\n');
            sb.append(getText(R.string.label_tipo_documento)).append('\n');
            sb.append(mDocumento.getTipoDocumento()).append('\n');
            sb.append(getText(R.string.label_numero_documento)).append('\n');
            sb.append(mDocumento.getNumeroProtocollo()).append('\n');
        }else{
            sb.append(mDocumento.getDenominazione()).append('\n');
            sb.append(getText(R.string.label_forma_giuridica)).append('\n');
            sb.append(mDocumento.getFormaGiuridica()).append('\n');
            sb.append(getText(R.string.label_sede)).append('\n');
            sb.append(mDocumento.getIndirizzo()).append('\n');
            sb.append(getText(R.string.label_cod_fiscale)).append('\n');
            sb.append(mDocumento.getCodiceFiscale()).append('\n');
            sb.append(getText(R.string.label_pec)).append('\n');
            sb.append(mDocumento.getPec()).append('\n');
            sb.append(getText(R.string.label_rea)).append('\n');
            // CCIAA and REA number are always joined with '-', without the not-available checks
            // used for the on-screen REA text.
            sb.append(mDocumento.getCciaa());
            sb.append('-');
            sb.append(mDocumento.getNrea()).append('\n');
            sb.append(getText(R.string.label_data_documento)).append('\n');
            sb.append(mDocumento.getDataDocumento(simpleDateFormat)).append(' ');
            sb.append(mDocumento.getDataDocumento(android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext())));
            sb.append('\n');
            sb.append(getText(R.string.label_numero_documento)).append('\n');
            sb.append(mDocumento.getNumeroProtocollo()).append('\n');
            sb.append(getText(R.string.label_dimensione_documento)).append('\n');
            sb.append(mDocumento.getDimFileFormatted()).append('\n');
        }

        return sb.toString();
    }

    /**
     * Null-safe: ids that are not in the given view's hierarchy are ignored, so one helper serves
     * both layouts.
     */
    private void setTextOnScreen(View view, int rid, String value) {
        TextView ft = (TextView) UI.findViewById(view, rid);
        if (ft != null){
            ft.setText(value);
        }
    }
    /**
     * Maps the Constant visibility tags to View constants; any other value, or a missing view,
     * changes nothing.
     */
    private void setVisibilityView(View view, int rid, int value) {
        View ft = UI.findViewById(view, rid);
        if (ft != null){
            if(value == Constant.tagVisible){
                ft.setVisibility(View.VISIBLE);
            }else if(value == Constant.tagInvisible){
                ft.setVisibility(View.INVISIBLE);
            }else if(value == Constant.tagGone){
                ft.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Updates the flag and the big buttons but does not invalidate the options menu.
     */
    public void setDownloading(boolean downloading) {
        this.mDownloading = downloading;
        updateUIState();
    }

    public Documento getDocumento() {
        return mDocumento;
    }

    /**
     * Stores the host as an Activity; the night-mode, availability and tablet checks read this
     * field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }
}
