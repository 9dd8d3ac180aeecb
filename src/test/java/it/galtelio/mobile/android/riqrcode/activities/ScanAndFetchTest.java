/*
 * End-to-end Robolectric tests from a camera frame to a shown document, along with fetch failures,
 * offline scans, the scan-at-start setting and a waiting dialog closed mid-fetch. setUp starts the
 * local server, grants camera and storage permissions and registers camera 0 so the scanner has a
 * camera to open. fetch() saves a fresh JWT and builds a FirstDetailActivity intent carrying it as
 * the session; show() launches that intent and blocks until either a fragment fills R.id.container
 * or an AlertDialog appears. nv21() builds the raw preview frames that the camera callback
 * receives.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.service.DownloadService;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.activity.DownloadServiceActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanAndFetchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is reported with a 90-degree orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void centreButtonScanFetchesStoresShowsAndStartsDownload() throws Exception {
        AppTestSupport.bindDownloadService();
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        // Clears activities started during launch so the next read returns the scan intent from
        // the bar click.
        shadowOf(app).clearNextStartedActivities();
        ViewGroup bar = list.findViewById(R.id.space);
        // The bar's last child is clicked, and it has to start ScanActivityNew.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(ScanActivityNew.class.getName(), scan.getComponent().getClassName());

        ScanActivityNew scanner = Robolectric.buildActivity(ScanActivityNew.class, scan).setup().get();
        // The scanner's camera is private, so reflection reads the mCamera field to drive its
        // preview callback.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        // Frames must match the preview size, because nv21 lays them out from the width and height
        // given.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-white frame holds no code, so nothing may start.
        shadowOf(camera).invokePreviewCallback(nv21(null, size.width, size.height));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // The frame with a code has to start the detail screen carrying the decoded text and the
        // same session the scan intent carried.
        shadowOf(camera).invokePreviewCallback(nv21("RIQR-VIS-7F3A9C21", size.width, size.height));
        Intent detail = shadowOf(scanner).getNextStartedActivity();
        assertEquals("RIQR-VIS-7F3A9C21", detail.getStringExtra(FirstDetailActivity.EXTRA_BARCODE));
        assertNotNull(detail.getStringExtra(DownloadServiceActivity.EXTRA_SESSION));
        assertEquals(scan.getStringExtra(DownloadServiceActivity.EXTRA_SESSION),
                detail.getStringExtra(DownloadServiceActivity.EXTRA_SESSION));

        FirstDetailActivity activity = show(detail);
        assertEquals("OFFICINE MECCANICHE BRAMBILLA S.R.L.", text(activity, R.id.text_denominazione));
        assertEquals("MI-2034518", text(activity, R.id.text_rea));
        assertEquals(app.getString(R.string.label_forma_giuridica), text(activity, R.id.label_forma_giuridica));
        // The stored row is looked up by the id of the activity's document, proving the fetched
        // document was inserted with its QR and tax code.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DocumentiProvider.CONTENT_URI,
                activity.mDocumento.getId().toString()), null, null, null, null)) {
            c.moveToFirst();
            Documento stored = Documento.fromCursor(c);
            assertEquals("RIQR-VIS-7F3A9C21", stored.getQRCode());
            assertEquals("08315470966", stored.getCodiceFiscale());
        }
        // Picks the first started service carrying a document extra; get() throws
        // NoSuchElementException when no download was started.
        Intent download = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.hasExtra("it.galtelio.service.extra.documento")).findFirst().get();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(activity.mDocumento.getId(),
                ((Documento) download.getSerializableExtra("it.galtelio.service.extra.documento")).getId());
        bar = activity.findViewById(R.id.space);
        bar.getChildAt(FirstDetailActivity.tag_share_document).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Back on the waiting dialog while the fetch runs: the document still shows when it arrives.
    @Test
    public void documentShowsAfterWaitingDialogIsClosed() throws Exception {
        // A paused executor holds AsyncTask work until runAll, so the back press below happens
        // before the fetch can finish.
        PausedExecutorService net = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(net);
        AppTestSupport.bindDownloadService();
        FirstDetailActivity a = Robolectric.buildActivity(FirstDetailActivity.class, fetch("RIQR-VIS-7F3A9C21")).setup().get();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("it.galtelio.tag.waiting")).getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the queued fetch run, after the dialog is gone.
        net.runAll();
        AppTestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        assertEquals("OFFICINE MECCANICHE BRAMBILLA S.R.L.", text(a, R.id.text_denominazione));
    }

    // With the scan-at-start setting on, the first start opens the scan.
    @Test
    public void scanAtStartSettingOpensTheScan() {
        AppTestSupport.bindDownloadService();
        // The setting is saved before the activity is built, so it is in place at first start.
        PrefsUtils.savePreferences(app, "IC_avvio_scansione", true);
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        shadowOf(list).getNextStartedActivity(); // the storage permission request, asked after
        assertEquals(ScanActivityNew.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personDocumentShowsPersonLayout() throws Exception {
        FirstDetailActivity activity = show(fetch("RIQR-PER-5C1E7A93"));
        assertEquals("FERRARESI GIULIA", text(activity, R.id.text_denominazione));
        assertEquals("Bologna", text(activity, R.id.text_comune_nascita));
        assertEquals(activity.getString(R.string.adr_residenza), text(activity, R.id.label_indirizzo_custom));
        // The person layout has no REA view, so the lookup returns null.
        assertNull(activity.findViewById(R.id.text_rea));
    }

    @Test
    public void serviceErrorsShowTheirDialogAndExpiredSessionDropsToken() throws Exception {
        // A session token is saved first to check which errors keep it.
        PrefsUtils.savePreferences(app, "IC_Token_memory", "session");
        show(fetch("RIQR-UNKNOWN")); // Robolectric's locale is en: the stand-in answers in English
        // An unknown code shows the server's own message and leaves the saved session token
        // unchanged.
        assertEquals("Document not found", dialogMessage());
        assertEquals("session", PrefsUtils.readPreferences(app, "IC_Token_memory", (String) null));

        show(fetch(""));
        // An empty code shows the app's generic data-retrieval error.
        assertEquals(app.getString(R.string.error_message_recupero_dati), dialogMessage());

        // With no saved JWT and no session extra in the intent, the session-expired message is
        // expected and the saved session token is removed.
        PrefsUtils.removePreferences(app, "IC_TOKEN_JWT");
        show(new Intent(app, FirstDetailActivity.class).putExtra(FirstDetailActivity.EXTRA_BARCODE, "RIQR-VIS-7F3A9C21"));
        assertEquals("Session expired: please try again", dialogMessage());
        assertNull(PrefsUtils.readPreferences(app, "IC_Token_memory", (String) null));
    }

    @Test
    public void offlineScanShowsNetworkDialog() {
        AppTestSupport.bindDownloadService();
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        // A null active network makes the device look offline, so the scan button starts nothing
        // and shows the connection error.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.findViewById(R.id.fab_scan).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_message_connessione_internet), dialogMessage());
    }

    private Intent fetch(String qr) {
        // The same JWT is both saved under IC_TOKEN_JWT and passed as the session extra.
        String jwt = Utility.generateTokenJWTANDROID();
        PrefsUtils.savePreferences(app, "IC_TOKEN_JWT", jwt);
        return new Intent(app, FirstDetailActivity.class)
                .putExtra(FirstDetailActivity.EXTRA_BARCODE, qr).putExtra(DownloadServiceActivity.EXTRA_SESSION, jwt);
    }

    private FirstDetailActivity show(Intent intent) throws Exception {
        AppTestSupport.bindDownloadService();
        // Resetting dialogs keeps an AlertDialog from an earlier show() call from ending the wait
        // early or being read by dialogMessage().
        ShadowDialog.reset();
        FirstDetailActivity a = Robolectric.buildActivity(FirstDetailActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return a;
    }

    private static String text(FirstDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the AlertDialog message from the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** NV21 frame: white Y plane with the QR code centred (none for null), neutral UV plane. */
    private static byte[] nv21(String text, int w, int h) throws Exception {
        // NV21 stores w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // Luma 255 makes every pixel white, and chroma 128 makes the colour neutral.
        Arrays.fill(frame, 0, w * h, (byte) 255);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        if (text == null) return frame;
        // The code is requested at three quarters of the frame height, for example 360 at h = 480.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h * 3 / 4, h * 3 / 4);
        // The offsets centre the matrix: with w = 640, h = 480 and a 360-wide matrix, x0 = 140 and
        // y0 = 60.
        int x0 = (w - m.getWidth()) / 2, y0 = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) frame[(y0 + y) * w + x0 + x] = 0;
        return frame;
    }
}
