/*
 * Runs ScanListActivity under Robolectric with resource qualifiers to check two things: the tablet
 * two-pane layout and the night theme. The two-pane test drives the list, the bottom-navigation
 * popup and the download service by hand. It polls with waitFor until asynchronous loading
 * settles, and reads each action's visibility from the activity's menuItemList. The night test
 * only inspects the resolved primary colour and the icons on two rows.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static it.galtelio.mobile.android.riqrcode.AppTestSupport.waitFor;
import static it.galtelio.mobile.android.riqrcode.activities.ScanListActivityTest.icon;
import static it.galtelio.mobile.android.riqrcode.activities.ScanListActivityTest.popup;
import static it.galtelio.mobile.android.riqrcode.activities.ScanListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.DetailFragment;
import it.galtelio.mobile.android.riqrcode.fragment.FragmentBackupDetail;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TwoPaneNightTest {

    /**
     * The activity under test; each test assigns it before any call to shown.
     */
    ScanListActivity a;

    /**
     * Menu.findItem returns null for an id that is not in the menu, so this throws
     * NullPointerException if called before the menu holds that item.
     */
    boolean shown(int item) {
        return a.menuItemList.findItem(item).isVisible();
    }

    /**
     * The sw600dp qualifier selects the smallest-width-600dp resources, which is what puts the
     * detail container beside the list.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneShowsDetailAndBackupPanesWithMenuByDownloadState() throws Exception {
        // Telephony, permissions and storage are set up before launch, so the activity sees them
        // from its first lifecycle callbacks.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppTestSupport.useDeviceStorage();
        a = ScanListActivityTest.launch(new ArrayList<>());
        ListView list = a.findViewById(android.R.id.list);
        // In two-pane mode a row click fills the side pane instead of starting a detail activity,
        // which the assertNull below checks.
        shadowOf(list).performItemClick(0);
        // Waits for three conditions together: the detail fragment, its loaded document and the
        // view menu item, since each is filled in asynchronously.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container_detail) instanceof DetailFragment
                && ((DetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.container_detail)).getDocumento() != null
                && a.menuItemList.findItem(R.id.action_view) != null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("FERRARESI GIULIA", ((DetailFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.container_detail)).getDocumento().getDenominazione());
        // Row 0 already has its PDF, so view and share are offered and download is not.
        assertTrue(shown(R.id.action_view) && !shown(R.id.action_download) && shown(R.id.action_share));
        // The first child of the bottom navigation opens the popup, and popup presses the given
        // entry.
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_backup);
        // Choosing backup swaps the panes: the backup container is shown, the detail container is
        // gone, and every document action is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_detail_backup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.container_detail).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container_detail_backup) instanceof FragmentBackupDetail);
        assertTrue(!shown(R.id.action_view) && !shown(R.id.action_download) && !shown(R.id.action_delete));
        // Returning to the document list shows the detail pane again, with delete now visible.
        a.spaceNavigationView.getChildAt(0).performClick();
        popup(R.id.menu_lista_doc);
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_detail).getVisibility());
        assertTrue(shown(R.id.action_view) && !shown(R.id.action_download) && shown(R.id.action_delete));
        // Row 2 has no PDF on the device yet, so download replaces view.
        shadowOf(list).performItemClick(2);
        waitFor(() -> "OFFICINE MECCANICHE BRAMBILLA S.R.L.".equals(((DetailFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.container_detail)).getDocumento().getDenominazione()));
        assertTrue(!shown(R.id.action_view) && shown(R.id.action_download));
        // the download its selection started finishes: the pane keeps the document and offers its PDF
        ScanListActivityTest.service.onStartCommand(shadowOf(a.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.hasExtra("it.galtelio.service.extra.documento")).findFirst().get(), 0, 1);
        // The big PDF button becomes visible only once the download has finished and the document
        // has a device path.
        waitFor(() -> a.findViewById(R.id.btnBigPdf) != null && a.findViewById(R.id.btnBigPdf).getVisibility() == View.VISIBLE);
        assertTrue(((DetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.container_detail))
                .getDocumento().getPathPdfDevice().endsWith(".pdf"));
    }

    /**
     * The night qualifier makes the activity resolve its night resources.
     */
    @Test
    @Config(qualifiers = "night")
    public void nightModeUsesDarkThemeAndWhiteIcons() throws Exception {
        a = ScanListActivityTest.launch(new ArrayList<>());
        TypedValue primary = new TypedValue();
        // With resolveRefs true, data holds the final colour value, so it can be compared directly
        // with primary_dark.
        a.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        assertEquals(a.getColor(R.color.primary_dark), primary.data);
        ListView list = a.findViewById(android.R.id.list);
        // The night list uses white icon variants: the PDF icon for row 0, which is downloaded,
        // and the download icon for row 2.
        assertEquals(R.drawable.ic_pdf_white, icon(row(list, 0)));
        assertEquals(R.drawable.ic_action_download_white, icon(row(list, 2)));
    }
}
