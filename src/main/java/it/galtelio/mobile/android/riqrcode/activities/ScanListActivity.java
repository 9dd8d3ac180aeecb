/*
 * Main screen activity that keeps the scanned-document list, a document detail pane, a backup pane
 * and a credits pane in separate containers, and moves between them by changing visibility rather
 * than swapping fragments. onCreate adds the fragments, generates a session token and stores it
 * with a timestamp, optionally starts a scan, asks for a version check and sets up the bottom
 * navigation bar. mSessionToken comes from preferences, or from a Google token that RetrieveToken
 * exchanges, and startScan and documentoSelected pass it on to other activities. The search view
 * and the saved query oldQuery are shared by the menu callbacks, showSearch and chiudiRicerca; the
 * isChangeFragmentTab flag swallows one text-change event. Download callbacks update the detail
 * pane only when the finished download is the document it shows.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.backup.BackupUtlity;
import it.galtelio.mobile.android.riqrcode.checkupdate.CheckUpdates;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.fragment.DetailFragment;
import it.galtelio.mobile.android.riqrcode.fragment.FragmentBackupDetail;
import it.galtelio.mobile.android.riqrcode.fragment.FragmentBackupList;
import it.galtelio.mobile.android.riqrcode.fragment.FragmentCredits;
import it.galtelio.mobile.android.riqrcode.fragment.ScanListFragment;
import it.galtelio.mobile.android.riqrcode.listener.DocumentoListener;
import it.galtelio.mobile.android.riqrcode.listener.GoogleTokenListener;
import it.galtelio.mobile.android.riqrcode.listener.ICCheckVersionListener;
import it.galtelio.mobile.android.riqrcode.listener.ICTokenListener;
import it.galtelio.mobile.android.riqrcode.model.CheckVersionModelOut;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.model.Errore;
import it.galtelio.mobile.android.riqrcode.task.RetrieveGoogleToken;
import it.galtelio.mobile.android.riqrcode.task.RetrieveToken;
import it.galtelio.mobile.android.riqrcode.task.RetriveCheckVersion;
import it.galtelio.mobile.android.riqrcode.util.ChooseFile;
import it.galtelio.mobile.android.riqrcode.util.ErrorCode;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.UtilReadUri;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.activity.DownloadServiceActivity;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;
import it.galtelio.mobile.android.riqrcode.util.http.NetworkUtils;

/**
 * The listener interfaces let the token, document-selection and version-check tasks call back into
 * this activity; mSessionToken, mClientId, startDownload and the download callbacks overridden
 * below come from DownloadServiceActivity.
 */
public class ScanListActivity extends DownloadServiceActivity implements 
                                                                    GoogleTokenListener, 
                                                                    ICTokenListener, 
                                                                    DocumentoListener, 
                                                                    ICCheckVersionListener {

    /**
     * Bundle keys for the session token and the id of the downloading document;
     * onSaveInstanceState writes them and onCreate reads them back after recreation.
     */
    private static final String BUNDLE_TOKEN_IC      = "it.galtelio.bundle.tokenic";
    private static final String BUNDLE_DOWNLOADING   = "it.galtelio.bundle.downloading.id";
    private static final String TAG                  = "ScanListActivity";

    /**
     * Lets onRecoverableAuth open the Google consent screen at most once per activity instance; it
     * is cleared after the first launch and nothing sets it back to true.
     */
    private boolean          canStartRecoverableAuth = true;
    MenuItem                 searchItem;
    /**
     * Last search text, kept so the list filter can be applied again after a menu rebuild or a tab
     * switch; every assignment takes it from the search view or its listener.
     */
    private String           oldQuery;
    private SearchView       searchView;
    /**
     * Id of the document whose download started last, matched against the detail pane's document
     * in onCompleteDownload; boxed so that null means no download and the bundle write is skipped.
     */
    private Long             mDownloadingIdDocument;

    public DetailFragment       detailFragment;
    public ScanListFragment     scanFragment;
    public FragmentBackupList   fragBackup;
    FragmentCredits             fragCredits;
    FragmentBackupDetail        fragBackupDetail;
    /**
     * REQ_CODE_AUTH goes to the Play services error dialog; the other two are matched in
     * onActivityResult, so their values must differ from each other and from
     * ChooseFile.const_chooser_file.
     */
    public static final int     REQ_CODE_AUTH = 0x021B;
    public static final int     REQ_CODE_AUTH_RECOVERABLE = 0x0214;
    public static final int     REQ_CODE_SELECT_ACCOUNT = 0x022C;


    // Container
    View         containerLista; 
    /**
     * Pane views looked up in recuperaContainers; containerDetail and containerDetailBackup are
     * null when the layout lacks them, which is why they are null-checked throughout.
     */
    View         containerDetail;
    View         containerBackup;
    View         containerDetailBackup;
    View         containerCredits;

    /**
     * Document last picked in the list; isDocuentoSelezonatoScaricato reads it to choose between
     * the view and download menu items.
     */
    Documento    documentoSelezionato;
	 /**
	  * Bottom bar whose item 0 opens the section popup and item 1 opens search, while the centre
	  * button starts a scan.
	  */
	 SpaceNavigationView spaceNavigationView;
	 /**
	  * Options menu saved in onCreateOptionsMenu so item visibility can be changed later; it stays
	  * null until the menu has been created.
	  */
	 Menu 		menuItemList;
	 /**
	  * One-shot flag: while true, the next onQueryTextChange resets it and returns without
	  * touching oldQuery or the list filter.
	  */
	 boolean      isChangeFragmentTab;
    /**
     * Last version-check result, kept so that dismissing a mandatory notice can run
     * checkDialogUpdate again.
     */
    CheckVersionModelOut checkVersionModelOut;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		  // The theme must be set before super.onCreate and setContentView so the views are
		  // inflated with it.
		  if(Utility.isInNightMode(this))    setTheme(R.style.darkTheme); else setTheme(R.style.light);
		  
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_scan_list);
		  // get
        spaceNavigationView = (SpaceNavigationView) findViewById(R.id.space);
        // Hands the saved state to the navigation bar so it can restore itself after recreation.
        spaceNavigationView.initWithSaveInstanceState(savedInstanceState); 
        spaceNavigationView.setCentreButtonSelectable(true);

        // Only some layouts have this scan button; when it is missing, no listener is set.
        final View fabScan = findViewById(R.id.fab_scan);
        if (fabScan != null) {
            fabScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wannaScan();
                }
            });
        }

        // Reuses a cached token younger than ten minutes or starts the Google token request; the
        // freshly generated token further down then overwrites mSessionToken anyway.
        checkNeedsToken();

        // Preference asking for a scan as soon as the screen opens; it is acted on only after the
        // new token is stored below.
        boolean avviaScansione = PrefsUtils
                .readPreferences(this, "IC_avvio_scansione", false);
        Log.d(TAG, "Devo avviare la scansione: " + avviaScansione);

        // Containers must be looked up before any transaction uses their ids.
        recuperaContainers();

        // List and empty detail fragments are added only on first creation; after recreation the
        // fragment manager restores them, and only the token and download id are read back.
        if (savedInstanceState == null) {

            // Crea fragment copia su container lista
            if(scanFragment == null) scanFragment = new ScanListFragment();
             Utility.eseguiTransactionFragment(scanFragment, containerLista.getId(), getSupportFragmentManager());
                    
             getSupportActionBar().setTitle(R.string.title_activity_scan_list_fix);
                    
             // Crea fragment vuoto su detail
             detailFragment = new DetailFragment();
             if(containerDetail != null) Utility.eseguiTransactionFragment(detailFragment, containerDetail.getId(), getSupportFragmentManager());

        } else {

            // The restored token is replaced a few lines below by a newly generated one.
            mSessionToken = savedInstanceState.getString(BUNDLE_TOKEN_IC);
            // Bundle.getLong returns 0 when the key was not written, so after recreation without a
            // download the field holds 0 instead of null.
            mDownloadingIdDocument = savedInstanceState.getLong(BUNDLE_DOWNLOADING);
            Log.d(TAG, "Recupero token dal bundle: " + mSessionToken);

        }


        // CONTAINER CREDITS
        // Crea fragment credits su container credits
        fragCredits = new FragmentCredits();
        // Credits and backup fragments are added on every creation, recreation included, and their
        // containers are not null-checked.
        Utility.eseguiTransactionFragment(fragCredits, containerCredits.getId(), getSupportFragmentManager());
        
        // CONTAINER BACKUP
        // Crea fragment backup list su container backup
        fragBackup = new FragmentBackupList();
        Utility.eseguiTransactionFragment(fragBackup, containerBackup.getId(), getSupportFragmentManager());

        // CONTAINER DETAIL BACKUP
        // Crea fragment vuoto su container detail backup
        if(Utility.isTablet(this)) {
            fragBackupDetail = new FragmentBackupDetail();
            if(containerDetailBackup != null)  Utility.eseguiTransactionFragment(fragBackupDetail, containerDetailBackup.getId(), getSupportFragmentManager());
        }

        // Genero il token tra app e web server IC                                                                                               
        String token = Utility.generateTokenJWTANDROID();
        PrefsUtils.savePreferences(this, "IC_TOKEN_JWT", token);// Salvo il token jwt nelle prefs
        mSessionToken = token;
        PrefsUtils.savePreferences(this, "IC_Token_memory", mSessionToken);// Salvo il token jwt nelle prefs
        PrefsUtils.savePreferences(this, "IC_Token_timestamp", System.currentTimeMillis());

        // After the token is kept, so the automatic scan finds it and starts.
        if (avviaScansione)  wannaScan();

        // Controllo se c'è una nuova versione
       checkVersion();

        // Setto la spaceNavigation view
        configuraSpaceNav();


        /**
         * Avvio il service di backup per controllare se devo eseguire il backup del database alla
         * tempistica settata dall'utente.
         */
        BackupService.startBackupService(this);

        // Controllo se i permessi sono stati concessi
        // se così non è li ripeto
        try {
            // Any exception from the permission request is only printed, so creation carries on.
            Utility.requestPermissionForWriteExtertalStorage(this);
        } catch (Exception e) {
        e.printStackTrace();
    }

	}

    /**
     * Setta il detail fragment con al suo interno il document vuoto.
     */
    public void settaDetailFragmentEmpty() {
    
        // Replaces the detail pane with an empty DetailFragment; unlike onCreate it does not
        // null-check containerDetail, so it assumes the layout has one.
        detailFragment = new DetailFragment();
        Utility.eseguiTransactionFragment(detailFragment, containerDetail.getId(), getSupportFragmentManager());
    
    }




    /**
     * Before API 23 (Android 6) permissions are granted at install, so no runtime check is needed
     * and true is returned; the read check below works the same way.
     */
    public boolean checkPermissionForWriteExtertalStorage() {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            return true;
        }
        int result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result== PackageManager.PERMISSION_GRANTED ;
    }

    public boolean checkPermissionForReadExtertalStorage() {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            return true;
        }
        int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return result== PackageManager.PERMISSION_GRANTED ;
    }


    /**
     * Creates the app folder, starts the backup service when IC_AUTO_BACKUP_ON is set, then adds
     * the two bar items; the order in which they are added fixes index 0 (section popup) and index
     * 1 (search) used by onCLickSpaceNav.
     */
    public void configuraSpaceNav() {

        Utility.createFolderGalteLio(this);

        boolean isServiceOn = PrefsUtils.readPreferences(this, "IC_AUTO_BACKUP_ON", false);

        if (isServiceOn ) {
            startServiceBackup();
        }

        spaceNavigationView.setSpaceOnClickListener(onCLickSpaceNav);
        // Night mode uses the plain list icon and day mode the white one; the search icon is the
        // same in both branches.
        if(Utility.isInNightMode(this))  spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_action_view_as_list));
        else  spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_action_view_as_list_white));

        if(Utility.isInNightMode(this)) spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_action_search));
        else spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_action_search));

    }

    /**
     * Selecting and reselecting an item do the same thing; the popup is anchored on the bar's
     * first child view.
     */
    SpaceOnClickListener onCLickSpaceNav = new SpaceOnClickListener() {
        @Override
        public void onCentreButtonClick() {

            onClickCenterButton();
        }

        @Override
        public void onItemClick(int itemIndex, String itemName) {

            if(itemIndex == 1)  showSearch(false);
            if(itemIndex == 0)  showDialog(spaceNavigationView.getChildAt(0));

        }

        @Override
        public void onItemReselected(int itemIndex, String itemName) {

            if(itemIndex == 1)  showSearch(false);
            if(itemIndex == 0)  showDialog(spaceNavigationView.getChildAt(0));
        }
    };

    /**
     * Switches to the document list and starts the scanner right away, skipping wannaScan's online
     * and token checks.
     */
    public void onClickCenterButton() {

        settaVisibiltyContainer(Constant.tagListaDocumenti);

        startScan();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Applies the saved query to the list again, or clears the filter when there is none; a
     * non-empty oldQuery can only have come from the search view, so searchView exists in the
     * first branch.
     */
    public void refreshFragmentOnResume() {

        if(!Utility.isStringNullOrEmpty(oldQuery)) {


            // Ripristino ilo vecchio valore caricato
            scanFragment.searchInList(oldQuery);
            searchView.clearFocus();

        } else {
            if(scanFragment != null && searchView != null) { // Mi ripristino la lista vuota
                scanFragment.searchInList("");
                searchView.clearFocus();

            }

        }

    }

    @Override
    protected void onRestart() {
        // Returning from another activity checks the token's age again and asks for a new token
        // once the cached one is over ten minutes old.
        Log.d(TAG, "Restart Activity e check token");
        super.onRestart();
        checkNeedsToken();
    }

    // Mostra la barra di ricerca
    public void showSearch(boolean settaTestoCercato) {

        // With false, as from the bar's search item, the bar is only shown and expanded; with true
        // the saved query is put back, or, if there is none, the bar is collapsed and hidden again
        // and the filter is cleared.
        Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), true);
        searchView.setVisibility(View.VISIBLE);
        searchItem.expandActionView();

        if (settaTestoCercato) {

            if (!Utility.isStringNullOrEmpty(oldQuery)) {


                // Ripristino ilo vecchio valore caricato
                searchView.setQuery(oldQuery, false);
                scanFragment.searchInList(oldQuery);
                searchView.clearFocus();

            } else {
                if(scanFragment != null && searchView != null) { // Mi ripristino la lista vuota
                    // Setto la barra di ricerca a non visibile
                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);
                    searchItem.collapseActionView();
                    // Azzero il filtro della lista
                    scanFragment.searchInList("");
                    searchView.clearFocus();

                }

            }
        } 
    }
    public void chiudiRicerca() {

        // Makes the next onQueryTextChange return without touching oldQuery or the list. The text
        // change caused by collapsing the search view then does not wipe the saved search. An empty
        // query fires no change, so the flag is set only when there is text.
        isChangeFragmentTab = searchView.getQuery().length() > 0;
        // Setto la barra di ricerca a non visibile
        Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);
        searchView.setVisibility(View.INVISIBLE);
        searchItem.collapseActionView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan_list, menu);

        // Runs again on every menu rebuild, so the item and menu references are refreshed each
        // time.
        searchItem = menu.findItem(R.id.action_search);
        menuItemList = menu;

        // Before the old search view is replaced, its text is copied into oldQuery so
        // onPrepareOptionsMenu can restore it into the new view.
        if(searchView != null) {

            oldQuery = searchView.getQuery().toString();
        }

        // Each menu build yields a new SearchView, so every listener is attached again here.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // When the field loses focus, the search menu item is hidden.
                if(!hasFocus) {
                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);

                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // An empty submit clears the filter; returning false leaves the default submit
                // handling to the SearchView.
                if (s.length() > 0) {
                    scanFragment.searchInList(s);
                } else {
                    scanFragment.searchInList("");

                }
                oldQuery = searchView.getQuery().toString();

                return false;
            }


            @Override
            public boolean onQueryTextChange(String s){
                Log.d(TAG, "CERCA: " + s);
                // Se sto cambiando fragment non fare il refres
                if (isChangeFragmentTab) {

                    isChangeFragmentTab =false;
                    return true;
                }

                // A real text change updates oldQuery first, so clearing the field by hand also
                // clears the saved search.
                oldQuery = s;
                if (s.length() > 0) {
                    scanFragment.searchInList(s);
                } else {
                    scanFragment.searchInList("");
                }




                return false;
            }
        });
        // Expanding empties the field, also when a menu rebuild expands the new view again: as on a
        // tab change, that must not wipe the saved search.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.getQuery().length() > 0) isChangeFragmentTab = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        // The search view starts hidden and showSearch makes it visible.
        searchView.setVisibility(View.INVISIBLE);
        Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
                // Runs each time the menu is about to show; setting the saved query with submit
                // true also submits it through onQueryTextSubmit, which applies the filter again.
                if(oldQuery != null) {

                searchView.setQuery(oldQuery, true);
                searchView.clearFocus();


            }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The download id is written only when set, because putLong takes a primitive.
        outState.putString(BUNDLE_TOKEN_IC, mSessionToken);
        if (mDownloadingIdDocument != null) {
            outState.putLong(BUNDLE_DOWNLOADING, mDownloadingIdDocument);
        }
    }

    /**
     * Alla pressione sul pulsante di scansione eseguo una serie
     * di verifiche prima di avviare la fotocamera.
     */
    private void wannaScan() {
        // Offline gives an error dialog and no scan; online with a token scans at once; online
        // without one starts a token request and shows a waiting dialog, which onRetrieveICToken
        // closes without starting the scan.
        if (!NetworkUtils.isOnline(this)) {
            CommonsDialog.createNetworkErrorDialog(this, R.string.error_title_connessione_internet, R.string.error_message_connessione_internet,
                    R.string.error_button_connessione_internet).show();
        } else if (mSessionToken != null) {
            startScan();
        }else{
            checkNeedsToken();
            CommonsDialog.createInfiniteLoading(this, R.string.info_title_attendi, R.string.info_message_attendi)
                    .show(getSupportFragmentManager(), "it.galtelio.tag.waiting");
        }
    }

    private void checkNeedsToken() {
        // Worked case: a timestamp of 1,000,000 ms is reused while now is below 1,600,000 and
        // dropped from 1,600,000 on; a missing timestamp reads as 0 and also forces a refresh.
        long lastTimeToken = PrefsUtils.readPreferences(this, "IC_Token_timestamp", 0L);
        // Non è mai stato richiesto oppure è scaduto più di 10 minuti fa
        if(lastTimeToken == 0 || (lastTimeToken + (10 * 60000)) <= System.currentTimeMillis()){
            Log.d(TAG, "Refresh del token");
            mSessionToken = null;
        }else{
            // A timestamp without a stored token gives null, which also leads to a new request.
            mSessionToken = PrefsUtils.readPreferences(this, "IC_Token_memory", null);
        }
        if (mSessionToken == null) {
            startRetrievingGoogleToken();
        }
    }

    /**
     * Invoca il task di recupero del token di autenticazione Google.
     */
    private void startRetrievingGoogleToken() {
        // Runs asynchronously with this activity as listener; success and failure come back
        // through the GoogleTokenListener methods below.
        RetrieveGoogleToken task = new RetrieveGoogleToken(getApplicationContext(), ScanListActivity.this);
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branches test requestCode in order, but the last one tests resultCode against
        // Constant.intentBackupActivity, so it is reached only when none of the request codes
        // above matched.
        if (requestCode == REQ_CODE_SELECT_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                startRetrievingGoogleToken();
            } else {
                // With no account chosen no token can be obtained, so a fatal error dialog is
                // shown.
                CommonsDialog.createFatalErrorDialog(this, R.string.error_title_account_obbligatorio, R.string.error_message_account_obbligatorio,
                        R.string.error_button_chiudi).show();
            }
        }else if(requestCode ==  ChooseFile.const_chooser_file) {

            // Controllo se è stato selezionato il file
            if (resultCode == RESULT_OK && data != null) {
                // Recupero il path
                Uri selectedFileUri = data.getData();
                selectedFileUri.getPath();


                UtilReadUri read = new UtilReadUri();
                // The picked Uri is resolved by the first method and, if that gives nothing, by
                // the second; the restore runs only when a non-empty path comes out.
                String path = read.getPathFromUri(this, selectedFileUri);

                if(Utility.isStringNullOrEmpty(path)) {

                    path = read.getFilePathForUriNew(selectedFileUri, this);

                }


                // Eseguo il restore dle path
                if (!Utility.isStringNullOrEmpty(path)) {

                    // After the database is restored from the chosen file, the activity restarts
                    // so every view reloads from it.
                    BackupUtlity.restoreDatabase(this, path);
                    Utility.restartActivity(this); // Riapro l'activity principla

                }

            }
        } else if (requestCode == REQ_CODE_AUTH_RECOVERABLE) {
            // Consent given on the Google screen: the token is asked for again.
            if (resultCode == Activity.RESULT_OK) startRetrievingGoogleToken();
        } else if (resultCode == Constant.intentBackupActivity) { // verifico che devo passare la main
            // Only when Utility.isTablet is false does the backup list fragment refresh its
            // selected period.
            if(!Utility.isTablet(this)) {
                if(fragBackup != null) {
                    fragBackup.settaPeriodoSelezionatoBackup();
                }
            }
        }
    }

    @Override
    public void onRetrieveGoogleToken(String token) {
        // Hands the Google token to a second task, with this activity as listener, to get the app
        // session token.
        new RetrieveToken(this, this).execute(token);
    }

    @Override
    public void onRetrieveICToken(String token) {
        // Kept as onCreate keeps it, so checkNeedsToken reuses it for the next 10 minutes.
        mSessionToken = token;
        PrefsUtils.savePreferences(this, "IC_Token_memory", mSessionToken);
        PrefsUtils.savePreferences(this, "IC_Token_timestamp", System.currentTimeMillis());
        // Closes the waiting dialog that wannaScan may have shown; when none is found, nothing
        // happens.
        DialogFragment waiting = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CommonsDialog.TAG_DIALOG_WAITING);
        if (waiting != null) waiting.dismiss();
    }

    @Override
    public void onICTokenException(String errorCode, String message) {

        try {

            // An expired session restarts the Google token flow, any other code shows an error
            // dialog, and a null code is only logged; a dialog shown while the activity is in the
            // background can throw, which the catch absorbs.
            ErrorCode codError = ErrorCode.getError(errorCode);

            // Verifico se la sessione è scaduta
            if (errorCode != null && ErrorCode.SESSION_EXPIRED == codError) {
                startRetrievingGoogleToken();
            } else if (errorCode != null) //Altro errore
                CommonsDialog.buildError(this, Errore.create(errorCode, message), null).show();
            else
                Log.w(TAG, "Errore nel recupero del token Galtelio, probabilmente la connessione è assente: " + errorCode);
        } catch (Exception e) {
            Log.w(TAG, "App in background");
        }

    }

    private void startScan() {
        // Opens the scanner in QR-only mode and passes the session token, which can still be null
        // when the centre button is used.
        Intent intent = new Intent(this, ScanActivityNew.class);
        intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("it.galtelio.extra.session.token", mSessionToken);
        startActivity(intent);
    }

    @Override
    public void documentoSelected(Documento documento) {
        /*
		 * Salvo il documento selezionato all'interno della variabile globale documentoSelezionato
		 */
        documentoSelezionato = documento;
        // Commits a new DetailFragment and then looks up container_detail: when the layout has
        // none, DetailActivity opens with the document and token; otherwise a fresh fragment
        // carrying the document replaces the pane.
        detailFragment = new DetailFragment();
        if(containerDetail != null) Utility.eseguiTransactionFragment(detailFragment, containerDetail.getId(), getSupportFragmentManager());


        detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.container_detail);
        /*
         * Controllo se ci sono fragment con id container_detail
         * se tale fragment è presente ne modifico i dati al suo interno
         * altrimenti devo aprire una nuova activity
         */
        if (detailFragment == null) {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("it.galtelio.extra.documento", documento);
            intent.putExtra("it.galtelio.extra.session.token", mSessionToken);
            startActivity(intent);

        }else { // modifico il detail fragment

            Bundle args = new Bundle();

            args.putSerializable("it.galtelio.bundle.documento_scanned", documento);
            // This local variable shadows the field, so detailFragment the field keeps the
            // fragment found above, not this new one.
            DetailFragment detailFragment = new DetailFragment();
            detailFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.container_detail, detailFragment).commit();


        }
        // Filtro le icone del menu per la versione tablet
        filtraIconeMenuTabletSwitchTabNavigationView(true);

    }

    /**
     * Gestione eccezioni Google Token API
     */

    @Override
    public void onPlayServicesUnavailable(int connectionStatusCode) {
        // Logs the status code and shows the Play services error dialog for it.
        Log.e(TAG, "GooglePlayServicesAvailabilityException: " + connectionStatusCode);
        showGooglePlayServiceErrorDialog(connectionStatusCode);
    }

    @Override
    public void onRecoverableAuth(UserRecoverableAuthException e) {
        Log.e(TAG, "UserRecoverable authentication exception: " + e.getMessage(), e);
        // Opens the consent screen only once; if the user accepts, onActivityResult asks for the
        // token again.
        if(!canStartRecoverableAuth) return;
        startActivityForResult(e.getIntent(), REQ_CODE_AUTH_RECOVERABLE);
        canStartRecoverableAuth = false;
    }

    /**
     * Se viene lanciata una qualsiasi altra eccezione viene mostrato un errore di connessione.
     */
    @Override
    public void onGoogleAuthExeption(Exception e) {
        Log.e(TAG, "Unrecoverable authentication exception: " + e.getMessage(), e);
        try {
            // Any other Google auth error is shown as a connection error; the catch covers showing
            // the dialog while the activity is in the background.
            CommonsDialog.createNetworkErrorDialog(this, R.string.error_title_connessione_internet, R.string.error_message_connessione_internet,
                    R.string.error_button_connessione_internet).show();
        } catch (Exception e2) {
            Log.w(TAG, "App in background");
        }

    }

    protected void showGooglePlayServiceErrorDialog(final int connectionStatusCode) {
        // runOnUiThread builds and shows the dialog on the UI thread, whichever thread calls this
        // method.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, ScanListActivity.this, REQ_CODE_AUTH);
                dialog.show();
            }
        });
    }

    @Override
    public Long startDownload(Documento documento) {
        // Remembers the document before delegating to the superclass, so onCompleteDownload can
        // tell whether the pane shows it.
        mDownloadingIdDocument = documento.getId();

        return super.startDownload(documento);
    }

    public void imageClick(View view) {
        Documento documento = (Documento) view.getTag();
        Log.d(TAG, "Download documento da lista " + documento.getId());
        // The tapped view's tag must hold the Documento; right after the download starts,
        // onCompleteDownload runs with the name "downloading", so a pane showing this document
        // gets that name as its path at once.
        startDownload(documento);
        onCompleteDownload(mClientId, "downloading");
    }

    @Override
    protected void onCompleteDownload(int clientId, String fileName) {
        Log.d(TAG, "Completato download " + fileName);

        // The detail pane's fragment, the one showing the document (none on phones)
        detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.container_detail);


        // Only when the pane shows the document that was downloaded is its path set and the view
        // refreshed; any other document is left as it is.
        if (mDownloadingIdDocument != null) {

            if (detailFragment != null) {

                Documento documento = detailFragment.getDocumento();

                if(documento != null && mDownloadingIdDocument.equals(documento.getId())) {
                    documento.setPathPdfDevice(fileName);
                    detailFragment.updateView(documento);
                }

            }

        }

    }

    @Override
    protected void onErrorDownload(int clientId) {
        Log.d(TAG, "Errore download " + clientId);
        // Reuses onCompleteDownload with a null name, which sets a matching pane document's path
        // to null, then shows a short error toast.
        onCompleteDownload(clientId, null);
        Toast.makeText(this, R.string.notify_download_error, Toast.LENGTH_SHORT).show();
    }


    // Utility chooser file
    public static void startActivityPermissionChooserFile(Activity activity) {

        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("*/*");

        Intent intent = Intent.createChooser(target, activity.getResources().getString(R.string.seleziona));


        activity.startActivityForResult(intent, ChooseFile.const_chooser_file);


    }

    // Service
    public void startServiceBackup() {
        // Starts BackupService directly; configuraSpaceNav calls it when automatic backup is on.
        startService(new Intent(this, BackupService.class));
    }


    // Recupera containers
    public void recuperaContainers() {

         // Alcuni container possono non esistere nella configurazione mobile
        containerBackup = findViewById(R.id.container_backup);
        // containerBackup is hidden without a null check, so it must exist in every layout, while
        // the backup detail pane may be missing.
        containerDetailBackup = findViewById(R.id.container_detail_backup);
        containerCredits = findViewById(R.id.container_info);
        containerLista = findViewById(R.id.container);
        containerDetail = findViewById(R.id.container_detail);

        // imposto la visibilita iniziale
        containerBackup.setVisibility(View.GONE);
        if(containerDetailBackup != null)  containerDetailBackup.setVisibility(View.GONE);



    }

    /**
     * Setta la visibilta del container
     * @param visibilta
     *
     * True  ( scan e detail )
     * False ( altro )
     */
    public void setVisiblityContainer(boolean visibilta) {

        // false hides the list and detail panes, true shows them; a missing detail container is
        // skipped.
        if(visibilta == false) {

            if (containerDetail != null) containerDetail.setVisibility(View.GONE);
            containerLista.setVisibility(View.GONE);

        } else {

            if(containerDetail != null)  containerDetail.setVisibility(View.VISIBLE);
            containerLista.setVisibility(View.VISIBLE);
        }

    }

    public void settaVisibiltyContainer(int idTab) {


        // Returns without changes if any of the three containers used in every branch is missing.
        if(containerBackup == null || containerLista == null || containerCredits == null) return;

        // CHIUDO LA BARRA DI RICERCA SE HO CLICCATO UNA DELLE ALTRE VOCI
        switch (idTab) {

            // List tab: the bar's search icon and the document menu icons come back, and the list
            // and detail panes are shown.
            case Constant.tagListaDocumenti:

                getSupportActionBar().setTitle(R.string.title_lista_documenti);
                changeSpaceIconVisibility(spaceNavigationView.getChildAt(1), true);
                filtraIconeMenuTabletSwitchTabNavigationView(true);

                containerBackup.setVisibility(View.GONE);
                if(containerDetailBackup != null) containerDetailBackup.setVisibility(View.GONE);
                containerCredits.setVisibility(View.GONE);
                setVisiblityContainer(true);

                break;

            // Credits and backup both hide the bar's search icon, the search and scan menu items
            // and the search view; they differ only in which pane becomes visible, and backup also
            // shows its detail pane when there is one.
            case Constant.tagCredits:
                changeSpaceIconVisibility(spaceNavigationView.getChildAt(1), false);
                getSupportActionBar().setTitle(R.string.title_credits);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_scan), false);
                filtraIconeMenuTabletSwitchTabNavigationView(false);
                searchView.setVisibility(View.INVISIBLE);
                containerBackup.setVisibility(View.GONE);
                if(containerDetailBackup != null) containerDetailBackup.setVisibility(View.GONE);
                containerCredits.setVisibility(View.VISIBLE);
                setVisiblityContainer(false);

                break;

            case Constant.tagBackup:

                changeSpaceIconVisibility(spaceNavigationView.getChildAt(1), false);
                getSupportActionBar().setTitle(R.string.title_backup);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), false);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_scan), false);
                searchView.setVisibility(View.INVISIBLE);
                filtraIconeMenuTabletSwitchTabNavigationView(false);
                containerBackup.setVisibility(View.VISIBLE);
                if(containerDetailBackup != null) containerDetailBackup.setVisibility(View.VISIBLE);
                containerCredits.setVisibility(View.GONE);
                setVisiblityContainer(false);

                break;

            // Any other id shows the list with the search and scan menu items visible but the
            // search view itself hidden.
            default:

                getSupportActionBar().setTitle(R.string.title_lista_documenti);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_search), true);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_scan), true);
                searchView.setVisibility(View.INVISIBLE);

                containerBackup.setVisibility(View.GONE);
                if(containerDetailBackup != null) containerDetailBackup.setVisibility(View.GONE);
                containerCredits.setVisibility(View.GONE);
                setVisiblityContainer(true);

        }

    }

    public void changeSpaceIconVisibility(View item, boolean visibile) {

        // INVISIBLE keeps the item's slot in the bar, so the other items keep their positions.
        if(visibile) item.setVisibility(View.VISIBLE); else item.setVisibility(View.INVISIBLE);


    }

    /**
     * Shows the model's getAvviso text; OK starts the update check with isMandatory. Closing the
     * dialog any way, OK included, runs checkDialogUpdate again when isMandatory is set and a
     * model is stored, so the notice comes back while the update is still needed.
     */
    public void showAvviso(String message, final boolean isMandatory) {

        // Dialog
        AlertDialog d = CommonsDialog.createConfirmDialogMessageString(this, R.string.avviso, message,
                R.string.confirm_ok, R.string.empty_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        // Only the positive button starts the update; the dialog is dismissed in
                        // every case.
                        if (DialogInterface.BUTTON_POSITIVE == choice) {

                            CheckUpdates.checkForUpdates(ScanListActivity.this, isMandatory);
                            dialogInterface.dismiss();
                        }
                        dialogInterface.dismiss();

                    }
                });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Se ho un messaggio mandatory mando un secondo messaggio alla chiusura
                if (checkVersionModelOut != null) {

                    if (isMandatory) {

                        checkDialogUpdate(checkVersionModelOut);
                    }
                }

            }
        });
        d.show();

    }


    public void showDialog(View v) {

        // The list item reopens search with the saved query; credits and backup close the search
        // first, then switch the visible pane.
        PopupMenu popup = new PopupMenu(this, v);
        /** Adding menu items to the popumenu */
        popup.inflate(R.menu.pop_up_menu);


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_lista_doc) {

                    showSearch(true);
                    settaVisibiltyContainer(Constant.tagListaDocumenti);

                }

                if (item.getItemId() == R.id.menu_credits) {
                    // Mostro il fragment credits
                    chiudiRicerca();
                    settaVisibiltyContainer(Constant.tagCredits);

                }


                if (item.getItemId() == R.id.menu_backup) {
                    // Mostro il fragment backup

                    chiudiRicerca();
                    settaVisibiltyContainer(Constant.tagBackup);

                }

                // Returning false reports the click as not consumed.
                return false;
            }

        });

        popup.show();

    }

    /**
     * Controlla se c'e una nuova versione
     */
    public void checkVersion() {


        // Sends the installed version to the check task; the answer arrives in
        // onRetrieveCheckVersion.
        String version = Utility.getCurrentVersionApplication(this);
        RetriveCheckVersion task = new RetriveCheckVersion(this, ScanListActivity.this, version);
        task.execute();

    }

    @Override
    public void onRetrieveCheckVersion(CheckVersionModelOut model) {

        // A null model shows nothing, and exceptions from the update dialogs are only printed.
        if (model != null) {
            try {

                this.checkVersionModelOut = model;
                checkDialogUpdate(model);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }


    }

    /**
     * @param checkVersionModelOut
     * Mostra il dialogo di aggiornmento se necessario
     */
    public void checkDialogUpdate(CheckVersionModelOut checkVersionModelOut) {

        // Controllo il tipo di aggiornamento da mostrare

        long current_version       = getVersionNumber(Utility.getCurrentVersionApplication(this));
        // Worked case: installed 1.2.0 with minimum 1.3 and latest 2.0 gives 1002000 < 1003000, so
        // the mandatory path runs; installed 1.5 gives 1005000, between 1003000 and 2000000, so
        // the model's own mandatory flag decides. An unparseable installed version gives -1, which
        // is below any valid minimum.
        long maintecaceVersion     = getVersionNumber(checkVersionModelOut.getMinimumVersion());
        long latestVersion         = getVersionNumber(checkVersionModelOut.getLatestVersion());


        // Versione corrente è minore di minimo maintanance version
        if (current_version < maintecaceVersion) {


            if (!Utility.isStringNullOrEmpty(checkVersionModelOut.getAvviso())) { // controllo che l'avviso non sia vuoto

                showAvviso(checkVersionModelOut.getAvviso(), true); // mostro il dialog mandatory
            }
            else CheckUpdates.checkForUpdates(this, true);
            return;
        }

        // From the minimum up to, not including, the latest version an update is offered. Nothing
        // is shown when the current version is at or above the latest.
        if(current_version >= maintecaceVersion && current_version < latestVersion ) {

            // With a notice the model's mandatory flag goes to showAvviso; without one the update
            // check runs directly with that same flag.
            if (!Utility.isStringNullOrEmpty(checkVersionModelOut.getAvviso())) { // controllo che l'avviso non sia vuoto
                showAvviso(checkVersionModelOut.getAvviso(),  checkVersionModelOut.isMandatory());
            }
            else {
                if(checkVersionModelOut.isMandatory()) CheckUpdates.checkForUpdates(this, true);
                else CheckUpdates.checkForUpdates(this, false);
            }
            return;

        }

    }

    /**
     * Turns a dotted version into a number that orders as the versions do, part by part, so "4.10"
     * is above "4.9"; the first three parts count, those after the first up to 999. Returns -1 for
     * null, empty or non-numeric input.
     */
    private static long getVersionNumber(String version) {
        if (Utility.isStringNullOrEmpty(version)) return -1;
        String[] parti = version.split("\\.");
        long numero = 0;
        try {
            // Worked case: "4.10" gives (4*1000+10)*1000+0 = 4010000 and "4.9" gives 4009000;
            // missing parts count as 0, so "4" and "4.0.0" are equal.
            for (int i = 0; i < 3; i++) numero = numero * 1000 + (i < parti.length ? Integer.parseInt(parti[i]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
        return numero;
    }

    public boolean isDocuentoSelezonatoScaricato() {

        if(documentoSelezionato != null) {

           // A document counts as downloaded when it has a non-empty device path, such as the one
           // onCompleteDownload sets.
           return !Utility.isStringNullOrEmpty(documentoSelezionato.getPathPdfDevice());

        } 

        return false;
    }

    // Su tablet mostra le icone del menu solo nella vista del documento selezionato
    public void filtraIconeMenuTabletSwitchTabNavigationView(boolean visibile) {

        // When Utility.isTablet is false the menu is left alone. Otherwise true shows delete and
        // share plus either view, when the selected document has a device path, or download, when
        // it has none; false hides all four.
        if(Utility.isTablet(this)) {

            // mostro i menu
            if(visibile) {

                // Setto il menu
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_delete), true);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_share), true);

                // Filtro apri e scarica
                if(isDocuentoSelezonatoScaricato()) {
                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_view), true);
                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_download), false);

                } else {

                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_view), false);
                    Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_download), true);

                }

            } else { // nascondo i menu

                // Setto il menu
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_delete), false);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_share), false);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_view), false);
                Utility.setVisiblityItemMenu(menuItemList, getResources().getString(R.string.action_download), false);


            }

        }

    }
}
