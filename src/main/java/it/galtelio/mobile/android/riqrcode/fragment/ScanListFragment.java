/*
 * Shows the scanned documents stored behind DocumentiProvider as a list, fed by a CursorLoader
 * whose cursor is swapped into a SimpleCursorAdapter that delegates row binding to
 * DocumentoCursorAdapter. searchInList restarts the same loader with a search string, and
 * onCreateLoader turns that string into a LIKE filter on name and tax code, always newest scan
 * first. A tap hands the row, as a Documento, to the host activity if it implements
 * DocumentoListener. A long press deletes: on newer platforms through a contextual action mode
 * that deletes all checked rows in one provider call, otherwise through a confirm dialog for the
 * single row.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.adapter.DocumentoCursorAdapter;
import it.galtelio.mobile.android.riqrcode.listener.DeleteDocumentoDialog;
import it.galtelio.mobile.android.riqrcode.listener.DocumentoListener;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

/**
 * Fragment che estende una normale ListFragment e gestisce autonomamente le operazioni di base del DB
 */
public class ScanListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    private static final String TAG = "ScanListFragment";

    /**
     * Bundle key under which searchInList passes the query to onCreateLoader.
     */
    private static final String BUNDLE_SEARCH = "it.galtelio.bundle.search_string";

    /**
     * Binder for row views; created in onCreateView and installed on mDocumentiDb, which calls it
     * for each column it binds.
     */
    private DocumentoCursorAdapter adapter;
    /**
     * List adapter; it starts with no cursor and receives one from onLoadFinished. It is null
     * until onCreateView has run, so updateAdapter, onListItemClick and the delete action depend
     * on that order.
     */
    private SimpleCursorAdapter mDocumentiDb;

    private DocumentoListener mSelectedListener;

    /**
     * The listener is set only when the host implements DocumentoListener; otherwise it stays null
     * and list taps are ignored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //COntrollo che il context sia un'activity realmente implementante l'interfaccia
        if (context instanceof DocumentoListener) {
            mSelectedListener = (DocumentoListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Forces the list to redraw from the current cursor without querying again; needs
     * mDocumentiDb, so only valid after onCreateView.
     */
    public void updateAdapter(){
        mDocumentiDb.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_scan_list, container, false);

            //Inizializzo il loader ecc (in the fragment's manager, the one searchInList restarts)
            getLoaderManager().initLoader(DocumentiProvider.LOADER_ID, null, this);

            //OutColumns, InColumns, To
            mDocumentiDb = new SimpleCursorAdapter(getActivity(), R.layout.layout_row_visura, null, DbMapping.getColumns(),
                new int[]{R.id.row_denominazione, R.id.row_codice_fiscale, R.id.row_data_documento, R.id.row_data_scansione, R.id.row_tipo_documento, R.id.row_immagine, R.id.row_loading}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            //Creo il listener per la visualizzazione dell'immagine
            adapter = new DocumentoCursorAdapter(getActivity());


            //I setto nell'adapter che gestisce le views della Lista
            mDocumentiDb.setViewBinder(adapter);
        } catch (Exception e) {
            // Any failure is only printed, leaving view and the adapters possibly null for the
            // later callbacks.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        // Casts the host to ScanListActivity, so this fragment can only live inside that activity.
        super.onResume();
        ((ScanListActivity)getActivity()).refreshFragmentOnResume();
    }

    public void searchInList(String query) {
        // A null query is ignored; an empty one still restarts the loader, and onCreateLoader then
        // returns the full, unfiltered list.
        if (query != null) {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_SEARCH, query);

            //REstartLoader
            getLoaderManager().restartLoader(DocumentiProvider.LOADER_ID, bundle, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is installed here rather than in onCreateView because getListView is only
        // usable once the view exists.
        setListAdapter(mDocumentiDb);

        try {
            //Imposto il listener per la selezione dei documenti
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setHasOptionsMenu(true);
                // Multiple modal choice turns a long press into selection mode handled by
                // MultipleLongClickListener instead of onItemLongClick.
                getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                getListView().setMultiChoiceModeListener(new MultipleLongClickListener());
            } else {
                //Imposto il listener dell''evento
                getListView().setOnItemLongClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> view, View v, int position, long id) {
        //Vado a generare la dialog e se confermata elimino l'elemnento
        DeleteDocumentoDialog deleteDocumentoDialog = new DeleteDocumentoDialog(id, getActivity());

        //Creo e mostro il dialog
        CommonsDialog.createConfirmDialog(getActivity(),
            R.string.confirm_title_cancellazione, R.string.confirm_message_cancellazione,
            R.string.confirm_ok, R.string.confirm_ko, deleteDocumentoDialog).show();

        // Returning true consumes the long press so it does not also fire onListItemClick.
        return true;
    }

    /**
     * Three paths: null args (first load) query DbMapping.getColumns() unfiltered; a non-empty
     * search string filters; an empty one returns all columns unfiltered. For query "ros" the
     * selection matches rows whose denominazione or codiceFiscale contains "ros", with both
     * placeholders bound to "%ros%".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        String selection = null;
        String[] selectionArgs = null;

        if (args != null) {
            String queryString = args.getString(BUNDLE_SEARCH);

            if (!Utility.isStringNullOrEmpty(queryString)) {

                selection = DbMapping.denominazione.name() + " LIKE ? OR " +
                    DbMapping.codiceFiscale.name() + " LIKE ?";

                selectionArgs = new String[]{
                    "%" + queryString + "%",
                    "%" + queryString + "%"
                };
            } else {
                // A null projection lets the provider return its full column set.
                return new CursorLoader(getActivity().getApplicationContext(), DocumentiProvider.CONTENT_URI, null,
                    null, null, DbMapping.dataScansione.name() + " DESC");
            }
        }

        //Setto l'uri base della query
        uri = DocumentiProvider.CONTENT_URI;

        return new CursorLoader(getActivity().getApplicationContext(), uri, DbMapping.getColumns(), selection, selectionArgs, DbMapping.dataScansione.name() + " DESC");
    }

    /**
     * Only the loader with DocumentiProvider.LOADER_ID feeds the list; swapCursor leaves closing
     * the old cursor to the loader that owns it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case DocumentiProvider.LOADER_ID:
                mDocumentiDb.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor before the loader closes it, so the list stops reading from it.
        mDocumentiDb.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mSelectedListener != null) {
            // getItem returns the adapter's cursor moved to this position, so fromCursor reads
            // exactly the tapped row.
            Cursor cursor = (Cursor) mDocumentiDb.getItem(position);
            Documento documento = Documento.fromCursor(cursor);

            mSelectedListener.documentoSelected(documento);
        }
    }

    /**
     * Listener per l'eliminazione multipla dei certificati tornati dalla ricerca
     */
    private class MultipleLongClickListener implements AbsListView.MultiChoiceModeListener {
        /**
         * Status bar color saved by onCreateActionMode and put back by onDestroyActionMode, so the
         * two must run in that order.
         */
        private int statusBarColor;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Here you can do something when items are selected/de-selected,
            // such as update the title in the CAB
            mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual, menu);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The bar is darkened while selecting; the original color is kept to restore it
                // later.
                statusBarColor = getActivity().getWindow().getStatusBarColor();
                getActivity().getWindow().setStatusBarColor(Color.DKGRAY);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to clicks on the actions in the CAB
            switch (item.getItemId()) {
                case R.id.action_delete:

                    SparseBooleanArray checked = getListView().getCheckedItemPositions();
                    int countChecked = getListView().getCheckedItemCount();
                    int externalCounter = 0;
                    // Sized by the checked count, so each checked row fills one slot. With rows 0
                    // and 2 checked out of 4, the loop stores the ids from rows 0 and 2 in slots 0
                    // and 1.
                    String[] selectionArgs = new String[countChecked];

                    for (int i = 0, len = getListView().getCount(); i < len; i++) {
                        if (checked.get(i)) {
                            //check positions
                            Cursor cursor = (Cursor) mDocumentiDb.getItem(i);
                            // Column 0 of the cursor is read as the row id to delete.
                            selectionArgs[externalCounter++] = String.valueOf(cursor.getLong(0));
                        }
                    }

                    // The ids go as selectionArgs with no selection clause; CONTENT_URI_DELETE
                    // decides how they are applied. The returned count drives the message below.
                    int count = getActivity().getContentResolver().delete(DocumentiProvider.CONTENT_URI_DELETE, null, selectionArgs);

                    mode.finish(); // Action picked, so close the CAB

                    // Nothing is shown when no row was deleted.
                    if (count > 0) {
                        //Enter al fragment detail che il fragment detail è stato chiuso
                        ScanListActivity scanListActivity = (ScanListActivity) getActivity();
                        // On tablets the detail pane may still show a deleted document, so it is
                        // emptied.
                        if (scanListActivity != null && Utility.isTablet(scanListActivity)) {
                            scanListActivity.settaDetailFragmentEmpty();
                        }
                        //Display dell'informazione del numero di elementi cancellati
                        Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.info_message_cancellazione_multipla, count, count), Toast.LENGTH_LONG).show();
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Here you can make any necessary updates to the activity when
            // the CAB is removed. By default, selected items are deselected/unchecked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Restores the color saved in onCreateActionMode; on older platforms neither
                // method touches the bar.
                getActivity().getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }
}
