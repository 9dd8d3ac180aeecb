/*
 * Checks the Android backup wiring. Inserts and deletes through DocumentiProvider must each notify
 * BackupManager. RiBackupAgent, named in the manifest, must hand both the default
 * shared-preferences file and the database to the framework's file helpers. A shadow of the hidden
 * FileBackupHelperBase replaces its native writer and records every file path it receives, so no
 * backup transport is needed.
 */
package it.galtelio.mobile.android.riqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import it.galtelio.mobile.android.riqrcode.backup.RiBackupAgent;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RiBackupAgentTest.ShadowFileBackupHelperBase.class)
public class RiBackupAgentTest {

    /** Records the files the framework's file helpers hand to their native backup writer. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        /**
         * Static and shared by all tests in the class, so setUp clears it before each one.
         */
        static final List<String> FILES = new ArrayList<>();

        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState, String[] files, String[] keys) {
            // Returns 0 without writing anything; only the recorded file list matters to the
            // assertions.
            FILES.addAll(Arrays.asList(files));
            return 0;
        }
    }

    private Application app;
    private Uri stored;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowFileBackupHelperBase.FILES.clear();
        Documento d = new Documento();
        d.setDenominazione("ALFA SRL");
        d.setToken("T1");
        d.setIndirizzo("Via Roma 1");
        // The URI is kept so the delete test can pass its last path segment as the selection
        // argument.
        stored = app.getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, d.asValues());
    }

    // Inserting and deleting a document through DocumentiProvider each ask BackupManager for a backup.
    @Test
    public void providerChangesRequestBackup() {
        BackupManager manager = new BackupManager(app);
        // The count is already 1 before the test acts, because the insert in setUp is counted too.
        assertEquals(1, shadowOf(manager).getDataChangedCount());
        app.getContentResolver().delete(DocumentiProvider.CONTENT_URI_DELETE, null, new String[] {stored.getLastPathSegment()});
        assertEquals(2, shadowOf(manager).getDataChangedCount());
    }

    // The manifest's agent hands the default preferences file and the database to its helpers.
    @Test
    public void agentBacksUpPreferencesAndDatabase() throws Exception {
        assertEquals(RiBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        // Saving a value makes sure the default preferences file exists on disk, which the isFile
        // check below requires.
        PrefsUtils.savePreferencesFromService(app, "IC_TOKEN_JWT", "token");
        RiBackupAgent agent = Robolectric.buildBackupAgent(RiBackupAgent.class).create().get();
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);

        List<String> files = new ArrayList<>();
        // Canonical paths are used on both sides, so relative or symlinked forms in the helper's
        // arguments don't break contains.
        for (String file : ShadowFileBackupHelperBase.FILES) files.add(new File(file).getCanonicalPath());
        File prefs = new File(app.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(app) + ".xml");
        // The recorded list is the failure message, showing what the helpers received when a check
        // fails.
        assertTrue(files.toString(), prefs.isFile() && files.contains(prefs.getCanonicalPath()));
        assertTrue(files.toString(), files.contains(app.getDatabasePath("REIM_APP_QR_CODE_DB").getCanonicalPath()));
    }
}
