package it.galtelio.mobile.android.riqrcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import it.galtelio.mobile.android.riqrcode.listener.ICDatiDocumentoListener;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.model.Errore;
import it.galtelio.mobile.android.riqrcode.service.DownloadService;
import it.galtelio.mobile.android.riqrcode.task.RetrieveDatiDocumento;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the document service stand-in, the download service binding, waiting. */
public final class AppTestSupport {

    public static final int PORT = 8089;

    private AppTestSupport() {
    }

    /** Starts stubs/server/DocumentServer.java on PORT once, unless something already answers there. */
    public static synchronized void startServer() throws Exception {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return;
        } catch (java.io.IOException notRunning) {
            // start it below
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "stubs/server/DocumentServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("listening")) return;
        }
        throw new IllegalStateException("the document service stand-in did not start");
    }

    /** Creates DownloadService and hands its binder to every bindService, as the system would. */
    public static DownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(new Intent(app, DownloadService.class)));
        return service;
    }

    /**
     * Fetches the stand-in's documents as a scan does, with RetrieveDatiDocumento, in the order
     * given. Tests store them before the list starts: an insert while CursorLoader is loading can
     * fall before it observes the cursor, and the list would miss it.
     */
    public static List<Documento> fetch(final String... qr) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.savePreferences(app, "IC_TOKEN_JWT", Utility.generateTokenJWTANDROID());
        final List<Documento> docs = new ArrayList<>(Collections.nCopies(qr.length, (Documento) null));
        for (int i = 0; i < qr.length; i++) {
            final int n = i;
            new RetrieveDatiDocumento(app, null, new ICDatiDocumentoListener() {
                public void onRetrieveDatiVisura(Documento d) {
                    d.setQRCode(qr[n]);
                    docs.set(n, d);
                }

                public void onDatiVisuraException(Errore e) {
                    throw new AssertionError(qr[n] + ": " + e.getCodiceErrore());
                }
            }).execute(qr[i]);
        }
        waitFor(() -> !docs.contains(null));
        PrefsUtils.removePreferences(app, "IC_TOKEN_JWT");
        return docs;
    }

    /**
     * Puts Downloads under the external storage root, as on a device, so the FileProvider serves
     * Downloads/RIQRCode; and forgets the roots FileProvider cached for an earlier test's folders.
     */
    public static void useDeviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }
}
