/*
 * Robolectric tests for deleting documents from ScanListActivity and for the credits screens. The
 * delete tests seed documents with PDF files through DetailActionsTest.store and run on an sw600dp
 * tablet configuration, so a DetailFragment sits in container_detail beside the list. They then
 * check the remaining rows, the PDF files, the toast and that the pane is emptied. The credits
 * tests open the info tab through the navigation popup, check which logo drawables are used by day
 * and at night, and check that CreditsActivity's links are clickable.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.luseen.spacenavigation.SpaceNavigationView;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.DetailFragment;
import it.galtelio.mobile.android.riqrcode.model.Documento;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeleteAndCreditsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.bindDownloadService();
    }

    private static ScanListActivity launchTablet() {
        // PHONE_TYPE_NONE is set before the activity is built, so any phone-type check it makes
        // sees a device without telephony.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        return launch();
    }

    private static ScanListActivity launch() {
        return Robolectric.buildActivity(ScanListActivity.class).setup().get();
    }

    private static int logo(ScanListActivity a, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was loaded from,
        // comparable with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static DetailFragment detail(ScanListActivity a) {
        return (DetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.container_detail);
    }

    private static void openCredits(ScanListActivity a) {
        ((SpaceNavigationView) a.findViewById(R.id.space)).getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_credits));
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_info).getVisibility());
        // Opening credits shows container_info and hides the list container.
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void listMultiSelectDeletesRowsAndFilesAndEmptiesDetail() throws Exception {
        // Maps each row id to its PDF so that deletion can be checked row by row at the end.
        Map<Long, File> pdf = new HashMap<>();
        for (String qr : new String[] {"RIQR-VIS-2B8D4E60", "RIQR-VIS-7F3A9C21", "RIQR-PER-5C1E7A93"}) {
            Documento d = DetailActionsTest.store(qr, true);
            pdf.put(d.getId(), new File(d.getPathPdfDevice()));
        }
        ScanListActivity a = launchTablet();
        ListView list = a.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        // Position 2 is never checked, so its id is the one row that must survive.
        long kept = list.getItemIdAtPosition(2);
        shadowOf(list).performItemClick(0);
        // Row 0 is opened in the detail pane first, so deleting it must also empty the pane.
        AppTestSupport.waitFor(() -> detail(a).mDocumento != null);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // ListView keeps its contextual action mode in the private field mChoiceActionMode; it is
        // read by reflection to fire delete as the action bar would.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        AppTestSupport.waitFor(() -> detail(a).mDocumento == null && list.getAdapter().getCount() == 1);
        // The toast counts the deleted rows: two checked rows give "2 documenti eliminati".
        assertEquals("2 documenti eliminati", ShadowToast.getTextOfLatestToast());
        assertEquals(kept, list.getItemIdAtPosition(0));
        // Each PDF must exist exactly when its row id is the kept one: the deleted rows lose their
        // files and the survivor keeps its own.
        for (Map.Entry<Long, File> e : pdf.entrySet()) assertEquals(e.getKey() == kept, e.getValue().exists());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void detailPaneDeleteEmptiesThePane() throws Exception {
        Documento doc = DetailActionsTest.store("RIQR-VIS-7F3A9C21", true);
        ScanListActivity a = launchTablet();
        ListView list = a.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        AppTestSupport.waitFor(() -> detail(a).mDocumento != null);
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // The delete menu item asks for confirmation, and DetailActionsTest.press clicks the
        // dialog's positive button.
        DetailActionsTest.press(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> detail(a).mDocumento == null && list.getAdapter().getCount() == 0);
        assertEquals("Documento eliminato", ShadowToast.getTextOfLatestToast());
        // Both must be false: the PDF is gone, and on a tablet the delete only empties the pane
        // instead of finishing the activity.
        assertFalse(new File(doc.getPathPdfDevice()).exists() || a.isFinishing());
    }

    @Test
    public void creditsTabShowsLogos() {
        ScanListActivity a = launch();
        openCredits(a);
        assertEquals("Informazioni", a.getSupportActionBar().getTitle());
        assertEquals(R.drawable.logo_ri, logo(a, R.id.draw_reg_imprese));
        assertEquals(R.drawable.logo_galtelio, logo(a, R.id.draw_realizzato_da));
    }

    @Test
    @Config(qualifiers = "night")
    public void creditsTabShowsWhiteLogosAtNight() {
        ScanListActivity a = launch();
        openCredits(a);
        assertEquals(R.drawable.logo_ri_white, logo(a, R.id.draw_reg_imprese));
        assertEquals(R.drawable.logo_galtelio_white, logo(a, R.id.draw_realizzato_da));
    }

    @Test
    public void creditsActivityLinksAreClickable() {
        CreditsActivity a = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        for (int id : new int[] {R.id.link_gpl, R.id.link_pdf}) {
            assertTrue(((TextView) a.findViewById(id)).getMovementMethod() instanceof LinkMovementMethod);
        }
        Spanned gpl = (Spanned) ((TextView) a.findViewById(R.id.link_gpl)).getText();
        // The first URLSpan in link_gpl's text must carry the GPL 3.0 license address.
        assertEquals("https://www.gnu.org/licenses/gpl-3.0.html", gpl.getSpans(0, gpl.length(), URLSpan.class)[0].getURL());
    }
}
