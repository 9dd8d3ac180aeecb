/*
 * Robolectric tests for the document list screen: row order and rendering, scan-date labels,
 * search filtering across menu rebuilds and tab switches, popup tab changes and opening a row.
 * launch() starts the local server and binds the download service, fetches the three QR documents
 * through the app and gives each the matching PATHS value. It inserts them one second apart,
 * builds ScanListActivity and waits until the list shows all three. The row, text and icon helpers
 * render adapter views fresh, and popup fires a popup menu item directly; the @After step waits
 * until the list's loaders are idle.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static it.galtelio.mobile.android.riqrcode.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.service.DownloadService;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScanListActivityTest {

    /**
     * QR and PATHS pair by index: no PDF path, the "downloading" marker and a stored file path.
     */
    static final String[] QR = {"RIQR-VIS-7F3A9C21", "RIQR-VIS-2B8D4E60", "RIQR-PER-5C1E7A93"};
    static final String[] PATHS = {null, "downloading", "/sdcard/Download/RIQRCode/doc.pdf"};
    static DownloadService service;
    ScanListActivity a;
    ListView list;
    List<Documento> docs;

    /** Fetches the stand-in's documents through the app and stores them, the last one scanned newest; starts the list. */
    static ScanListActivity launch(List<Documento> docs) throws Exception {
        AppTestSupport.startServer();
        service = AppTestSupport.bindDownloadService();
        docs.addAll(AppTestSupport.fetch(QR));
        for (int i = 0; i < QR.length; i++) {
            docs.get(i).setPathPdfDevice(PATHS[i]);
            // Scan times are 3000, 2000 and 1000 ms before now for i = 0, 1 and 2, so a
            // newest-first list shows QR[2], QR[1], QR[0].
            insert(RuntimeEnvironment.getApplication(), docs.get(i), new Date(System.currentTimeMillis() - (QR.length - i) * 1000L));
        }
        ScanListActivity a = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        // Clears activities started at launch so row-tap tests read only their own intent.
        shadowOf(a).clearNextStartedActivities();
        ListView list = a.findViewById(android.R.id.list);
        // Loading runs in the background, so the list is polled until it holds every inserted
        // document.
        waitFor(() -> list.getCount() == QR.length);
        return a;
    }

    static void insert(Context c, Documento d, Date scanned) {
        ContentValues v = d.asValues();
        // Overrides the scan time with a "yyyy-MM-dd HH:mm:ss" string in the default time zone.
        v.put("dataScansione", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(scanned));
        c.getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, v);
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row for each call.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        // Returns the resource id the row's drawable was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.row_immagine)).getDrawable()).getCreatedFromResId();
    }

    static void popup(int item) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener of the latest popup directly with the item found by id.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
    }

    SearchView search() {
        return (SearchView) a.searchItem.getActionView();
    }

    @Before
    public void setUp() throws Exception {
        docs = new ArrayList<>();
        a = launch(docs);
        list = a.findViewById(android.R.id.list);
    }

    // A list reload still running when a test ends would reach the provider after Robolectric's
    // reset and leave that test's provider, with its database, to the next test.
    @After
    public void waitForListReload() throws Exception {
        waitFor(() -> !LoaderManager.getInstance(a.scanFragment).hasRunningLoaders());
    }

    @Test
    public void startShowsStoredDocumentsNewestFirst() throws Exception {
        // Newest first: row 0 is QR[2], row 1 is QR[1] and row 2 is QR[0].
        View person = row(list, 0), downloading = row(list, 1), company = row(list, 2);
        assertEquals("FERRARESI GIULIA", text(person, R.id.row_denominazione));
        assertEquals("TORREFAZIONE AURORA S.P.A.", text(downloading, R.id.row_denominazione));
        assertEquals("08315470966", text(company, R.id.row_codice_fiscale));
        assertEquals("Visura ordinaria società di capitale", text(company, R.id.row_tipo_documento));
        assertEquals("18/03/2024", text(company, R.id.row_data_documento));
        // Today's scans read "Oggi" and a time, with either ":" or "." as the separator.
        assertTrue(text(company, R.id.row_data_scansione).matches("Oggi \\d{1,2}[:.]\\d\\d.*"));
        // With no PDF path the row shows the download icon and hides the spinner; the
        // "downloading" row swaps the icon for the spinner, and a stored path shows the PDF icon.
        assertEquals(R.drawable.ic_action_download, icon(company));
        assertEquals(View.GONE, company.findViewById(R.id.row_loading).getVisibility());
        assertEquals(View.GONE, downloading.findViewById(R.id.row_immagine).getVisibility());
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.row_loading).getVisibility());
        assertEquals(R.drawable.ic_pdf_dark, icon(person));
        assertEquals(3, a.spaceNavigationView.getChildCount());
        // The saved JWT has three dot-separated parts.
        assertEquals(3, PrefsUtils.readPreferences(a, "IC_TOKEN_JWT", "").split("\\.").length);
        assertEquals(BackupService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        // Waits for the version check result, which arrives in the background after launch.
        waitFor(() -> a.checkVersionModelOut != null);
    }

    @Test
    public void scanLabelsYesterdayAndOlderDatesSortBelowToday() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Inserting the same document again adds a new row, so the count rises to 4 and then to 5.
        insert(a, docs.get(0), yesterday.getTime());
        waitFor(() -> list.getCount() == 4);
        insert(a, docs.get(0), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-05 10:00:00"));
        waitFor(() -> list.getCount() == 5);
        // Rows 2, 3 and 4 are today, yesterday and the fixed 2024 date, which shows as "Il
        // 05/01/2024".
        assertTrue(text(row(list, 2), R.id.row_data_scansione).startsWith("Oggi "));
        assertTrue(text(row(list, 3), R.id.row_data_scansione).startsWith("Ieri "));
        assertTrue(text(row(list, 4), R.id.row_data_scansione).startsWith("Il 05/01/2024 "));
    }

    @Test
    public void searchFiltersByNameOrTaxCodeAndSurvivesMenuRebuildAndTabs() throws Exception {
        // Bar child 1 expands the search action view.
        a.spaceNavigationView.getChildAt(1).performClick();
        assertTrue(a.searchItem.isActionViewExpanded());
        search().setQuery("brambilla", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals("OFFICINE MECCANICHE BRAMBILLA S.R.L.", text(row(list, 0), R.id.row_denominazione));
        // A tax code fragment matches as well as a name.
        search().setQuery("FRRGLI78", false);
        waitFor(() -> list.getCount() == 1 && text(row(list, 0), R.id.row_denominazione).equals("FERRARESI GIULIA"));
        search().setQuery("", false);
        waitFor(() -> list.getCount() == 3);
        search().setQuery("AURORA", false);
        waitFor(() -> list.getCount() == 1);
        // Rebuilding the options menu must keep both the query and the filtered list.
        a.invalidateOptionsMenu();
        waitFor(() -> list.getCount() == 1);
        assertEquals("AURORA", search().getQuery().toString());
        // Going to the credits tab and back to the list keeps the query.
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_credits);
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_lista_doc);
        waitFor(() -> list.getCount() == 1);
        assertEquals("AURORA", search().getQuery().toString());
        assertEquals("TORREFAZIONE AURORA S.P.A.", text(row(list, 0), R.id.row_denominazione));
        // a change to the stored documents keeps the list filtered
        int[] most = {0};
        // Records the highest count seen on each change, so a brief unfiltered reload, which would
        // show 4 rows, would push the maximum above 2.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { most[0] = Math.max(most[0], list.getAdapter().getCount()); }
        });
        insert(a, docs.get(1), new Date());
        waitFor(() -> list.getCount() == 2);
        // The pause leaves time for a late reload to fire before the final check.
        Thread.sleep(300);
        waitFor(() -> most[0] == 2 && list.getCount() == 2);
    }

    @Test
    public void popupSwitchesTabsTitlesAndClosesSearch() throws Exception {
        // Search is opened first so the tab switch can be checked for closing it.
        a.spaceNavigationView.getChildAt(1).performClick();
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_credits);
        assertEquals(View.VISIBLE, a.containerCredits.getVisibility());
        assertEquals(View.GONE, a.containerLista.getVisibility());
        assertEquals("Informazioni", a.getSupportActionBar().getTitle());
        assertFalse(a.searchItem.isActionViewExpanded());
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_backup);
        assertEquals(View.VISIBLE, a.containerBackup.getVisibility());
        assertEquals(View.GONE, a.containerCredits.getVisibility());
        assertEquals("Backup", a.getSupportActionBar().getTitle());
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_lista_doc);
        assertEquals(View.VISIBLE, a.containerLista.getVisibility());
        assertEquals(View.GONE, a.containerBackup.getVisibility());
        assertEquals("Documenti", a.getSupportActionBar().getTitle());
    }

    @Test
    public void rowTapOpensDetailActivityWithTheDocument() {
        // Position 2 is the oldest scan, QR[0], whose document is passed to DetailActivity.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        Documento d = (Documento) started.getSerializableExtra(DetailActivity.EXTRA_DOCUMENTO);
        assertEquals("OFFICINE MECCANICHE BRAMBILLA S.R.L.", d.getDenominazione());
    }
}
