/*
 * Robolectric tests for the detail screen's bottom-bar actions: share, mail, map and delete. Each
 * test first builds a document with store(), which fills it from the JSON fixture, can write a
 * small PDF under Downloads/RIQRCode and inserts the document through DocumentiProvider. It then
 * opens DetailActivity on it with open() and taps bar items with tapBar(). The intents started by
 * the activity, unwrapped from their chooser by chosen(), are checked, along with toasts,
 * confirmation dialogs driven by press() and the provider's row count from rows().
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.luseen.spacenavigation.SpaceNavigationView;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActionsTest {

    private Application app;

    @Before
    public void setUp() {
        // The shared Robolectric application, used both to build intents and to reach the content
        // resolver that rows() queries.
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.bindDownloadService();
        AppTestSupport.useDeviceStorage();
    }

    /** Stores the stand-in server's document qr, wrapped as /datiDocumento answers, with a PDF file when pdf. */
    public static Documento store(String qr, boolean pdf) throws Exception {
        // The fixture path is relative to the working directory, so the tests must run from the
        // module root.
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/documenti.json")), UTF_8));
        JSONObject d = null;
        // The loop has no upper bound and stops on the first match; an unknown qr runs past the
        // array end, where getJSONObject throws JSONException.
        for (int i = 0; d == null; i++) {
            if (qr.equals(all.getJSONObject(i).getString("qrcodeToken"))) d = all.getJSONObject(i);
        }
        // Wraps the fixture entry as a datiDocumento answer with esito "OK", dimFile "2" and
        // pathPdf qr + ".pdf". The details go under schedaPersona when type is "scheda-persona"
        // and under companyInfo otherwise, so "X" with a company type gives pathPdf "X.pdf" and a
        // companyInfo key.
        JSONObject out = new JSONObject().put("esito", "OK").put("token", qr).put("dimFile", "2")
                .put("pathPdf", qr + ".pdf").put("variazioni", d.get("variazioni")).put("type", d.get("type"))
                .put("scheda-persona".equals(d.get("type")) ? "schedaPersona" : "companyInfo", d.get("dati"));
        Documento doc = Documento.fromJSON(new JSONObject().put("datiDocumento", out));
        doc.setQRCode(qr);
        if (pdf) {
            // The file is Downloads/RIQRCode/<qr>.pdf; mkdirs creates the folder on first use, and
            // the content is only the header "%PDF-1.4", which shareCompanyWithPdf reads back
            // through the shared Uri.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIQRCode/" + qr + ".pdf");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), "%PDF-1.4".getBytes(UTF_8));
            // The device path is set only when pdf is true, which is why sharePersonWithoutPdf
            // expects no EXTRA_STREAM.
            doc.setPathPdfDevice(f.getPath());
        }
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, doc.asValues());
        // The insert Uri ends with the new row id; storing it lets rows() find the row and the
        // delete test check its removal.
        doc.setId(Long.parseLong(uri.getLastPathSegment()));
        return doc;
    }

    private DetailActivity open(Documento doc) {
        Intent i = new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_DOCUMENTO, doc)
                .putExtra("it.galtelio.extra.session.token", "session");
        // setup() takes the activity through create, start and resume, so its views exist before
        // tapBar clicks them.
        return Robolectric.buildActivity(DetailActivity.class, i).setup().get();
    }

    /**
     * The FirstDetailActivity tag constants serve as child indices in the SpaceNavigationView, so
     * item is a position in the bar.
     */
    private static void tapBar(DetailActivity a, int item) {
        ((SpaceNavigationView) a.findViewById(R.id.space)).getChildAt(item).performClick();
    }

    /**
     * Each call consumes one started activity, asserts that it is a chooser and returns the intent
     * wrapped in EXTRA_INTENT.
     */
    private Intent chosen(DetailActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Static and package-visible so other tests can use it; it always acts on the most recently
     * shown dialog.
     */
    static void press(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        // Idling the main looper runs the posted dismissal, without which the isShowing check
        // below would still see the dialog open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    private int rows(long id) {
        // Queries the single-document Uri, so the count is 1 while the row exists and 0 after
        // deletion; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DocumentiProvider.CONTENT_URI, "" + id), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void shareCompanyWithPdf() throws Exception {
        DetailActivity a = open(store("RIQR-VIS-7F3A9C21", true));
        tapBar(a, FirstDetailActivity.tag_share_document);
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the company name and continues with the legal form label on
        // the next line.
        assertTrue(text, text.startsWith("OFFICINE MECCANICHE BRAMBILLA S.R.L.\nForma giuridica"));
        assertTrue(text, text.contains("officinebrambilla@pec.mail.example") && text.contains("MI-2034518") && text.contains("18/03/2024"));
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", pdf.getScheme());
        // Reading the content Uri back must yield exactly the bytes store() wrote.
        assertEquals("%PDF-1.4", new String(app.getContentResolver().openInputStream(pdf).readAllBytes(), UTF_8));
    }

    @Test
    public void sharePersonWithoutPdf() throws Exception {
        DetailActivity a = open(store("RIQR-PER-5C1E7A93", false));
        tapBar(a, FirstDetailActivity.tag_share_document);
        Intent send = chosen(a);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("FERRARESI GIULIA\n") && text.contains("12/05/1978") && text.contains("Bologna"));
        // The person text has no legal form label, and without a stored PDF there is no stream.
        assertFalse(text, text.contains("Forma giuridica"));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mailPec() throws Exception {
        DetailActivity a = open(store("RIQR-VIS-7F3A9C21", true));
        tapBar(a, FirstDetailActivity.tag_sned_email);
        Intent mail = chosen(a);
        assertEquals("officinebrambilla@pec.mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void mailWithoutPecShowsToast() throws Exception {
        // person: no PEC at all; company with an empty PEC: the screen's "Non disponibile", no @
        for (String qr : new String[] {"RIQR-PER-5C1E7A93", "RIQR-VIS-2B8D4E60"}) {
            // Resetting on each pass makes the toast assertion see only this iteration's toast.
            ShadowToast.reset();
            DetailActivity a = open(store(qr, true));
            tapBar(a, FirstDetailActivity.tag_sned_email);
            // A null means no mail intent was started for either document.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals("Indirizzo email non presente nel documento", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mapFromAddressAndBar() throws Exception {
        DetailActivity a = open(store("RIQR-VIS-7F3A9C21", true));
        // The address is passed as a geo query with spaces as "+", and both the address view and
        // the bar item must produce this same Uri.
        String geo = "geo:0,0?q=Via+dei+Tessitori+14,+20156+Milano+(MI)";
        a.findViewById(R.id.text_indirizzo).performClick();
        assertEquals(Uri.parse(geo), shadowOf(a).getNextStartedActivity().getData());
        tapBar(a, FirstDetailActivity.tag_open_map);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(Uri.parse(geo), map.getData());
    }

    @Test
    public void mapWithoutMapAppShowsToast() throws Exception {
        DetailActivity a = open(store("RIQR-VIS-7F3A9C21", true));
        // With activity checks on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, and the screen answers with the toast asserted below.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.text_indirizzo).performClick();
        assertEquals("Impossibile aprire la mappa", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion cannot pass on the toast left by the address tap.
        ShadowToast.reset();
        tapBar(a, FirstDetailActivity.tag_open_map);
        assertEquals("Impossibile aprire la mappa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        Documento doc = store("RIQR-VIS-7F3A9C21", true);
        DetailActivity a = open(doc);
        tapBar(a, FirstDetailActivity.tag_delete_coument);
        // Cancelling keeps the row and the activity; the same button is then tapped again to
        // confirm.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows(doc.getId()));
        assertFalse(a.isFinishing());
        tapBar(a, FirstDetailActivity.tag_delete_coument);
        // Confirming removes the row and the PDF file, shows a toast and finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(doc.getId()));
        assertFalse(new File(doc.getPathPdfDevice()).exists());
        assertEquals("Documento eliminato", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
