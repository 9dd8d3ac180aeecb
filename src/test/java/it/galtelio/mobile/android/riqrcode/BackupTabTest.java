/*
 * Robolectric tests that drive the backup tab of ScanListActivity end to end. Each test starts the
 * shared test server, grants storage permissions, binds the download service and switches to
 * device storage. It then seeds rows through DocumentiProvider and reaches the tab through the
 * navigation popup menu. The tests click the tab's controls and check the saved preferences, the
 * started services and activities, the toasts and the bytes of the database copy.
 * assertSharesDatabase is the shared check for both "run backup" and "send by mail", and the
 * restore test rebuilds the list activity from the restart intent it captures.
 */
package it.galtelio.mobile.android.riqrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import it.galtelio.mobile.android.riqrcode.activities.BackupDetailActivity;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.backup.BackupUtlity;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.ChooseFile;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTabTest {

    /**
     * Must equal the authority the app's FileProvider is declared with, otherwise the URIs the
     * tests build for the backup file would not match the ones the app produces or accepts.
     */
    private static final String AUTHORITY = "it.galtelio.mobile.android.riqrcode.provider";
    private Application app;
    private ScanListActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application before any activity is built, so permission
        // checks made while the backup tab copies or reads files see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppTestSupport.bindDownloadService();
        AppTestSupport.useDeviceStorage();
    }

    /**
     * Inserts one row through the provider's insert URI. The token is derived from the name ("ALFA
     * SRL" gives "T-ALFA SRL"), and pdf may be null for a row without a downloaded file.
     */
    private void store(String name, String pdf) {
        Documento d = new Documento();
        d.setDenominazione(name);
        d.setToken("T-" + name);
        d.setIndirizzo("Via Roma 1");
        d.setDataDocumento("2024 03 15 10:00:00");
        d.setPathPdfDevice(pdf);
        app.getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, d.asValues());
    }

    private void openBackupTab(int rows) throws Exception {
        activity = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        // The list loads asynchronously, so this polls until the adapter holds exactly the number
        // of rows the test stored before opening the tab.
        AppTestSupport.waitFor(() -> activity.scanFragment.getListAdapter().getCount() == rows);
        ((ViewGroup) activity.findViewById(R.id.space)).getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_backup));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_backup).getVisibility());
        // Clearing the queue leaves later getNextStartedActivity calls seeing only what the tab's
        // buttons start, not what opening the activity started.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Checks that the chooser wraps an ACTION_SEND with read-URI permission whose stream is the
     * FileProvider URI of the dated backup file in the app folder, and that this file is
     * byte-identical to the live database.
     */
    private void assertSharesDatabase(Intent chooser) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The expected file name is BackupUtlity.nameBackup plus today's date in
        // Constant.dateFormat, so the check assumes the copy and the assertion happen on the same
        // day.
        File copy = new File(Utility.getStringGalteLio(app), BackupUtlity.nameBackup + Utility.getCurrentDateString(Constant.dateFormat));
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("REIM_APP_QR_CODE_DB").toPath()), Files.readAllBytes(copy.toPath()));
    }

    // Frequency needs the switch; switch saved; frequency screen saves the radio, restarts BackupService, returns 7 and the label follows.
    @Test
    public void switchAndFrequencyAreSavedAndShown() throws Exception {
        openBackupTab(0);
        activity.findViewById(R.id.linear_frequenza_backup).performClick();
        // While the automatic switch is off, clicking the frequency row only shows this toast and
        // starts nothing.
        assertEquals(app.getString(R.string.backup_automatico_enable), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.switchAutomatico).performClick();
        assertTrue(PrefsUtils.readPreferences(app, "IC_AUTO_BACKUP_ON", false));
        activity.findViewById(R.id.linear_frequenza_backup).performClick();
        // With the switch saved as on, the same click now starts BackupDetailActivity for a
        // result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BackupDetailActivity.class.getName(), request.intent.getComponent().getClassName());

        // Robolectric does not launch the started activity, so it is built here from the captured
        // intent.
        BackupDetailActivity detail = Robolectric.buildActivity(BackupDetailActivity.class, request.intent).setup().get();
        // Clearing started services ensures the service read below is the one started by the radio
        // click.
        shadowOf(app).clearStartedServices();
        detail.findViewById(R.id.radioSettimana).performClick();
        assertEquals(Utility.tagSettimanaleValue, PrefsUtils.readPreferences(app, Utility.sharedBackupSelezionato, -1L));
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        detail.findViewById(R.id.btn_back).performClick();
        // The detail screen finishes with result code 7, which ScanListActivity reads when the
        // result comes back.
        assertEquals(7, shadowOf(detail).getResultCode());

        // Feeding the detail's result and data back runs the list activity's result handling,
        // which updates the period label.
        shadowOf(activity).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(app.getString(R.string.radio_settimanale),
                ((TextView) activity.findViewById(R.id.text_periodo_selezionato_backup)).getText().toString());
    }

    // "run backup" copies the database into the app folder and shares it through the FileProvider.
    @Test
    public void runBackupSharesTheDatabaseCopy() throws Exception {
        store("ALFA SRL", null);
        openBackupTab(1);
        // With one stored row, the button both writes the dated copy and starts the share chooser.
        activity.findViewById(R.id.btn_esegui_backup).performClick();
        assertSharesDatabase(shadowOf(activity).getNextStartedActivity());
    }

    // With no documents "run backup" only shows the empty-backup toast.
    @Test
    public void runBackupWithEmptyListShowsToast() throws Exception {
        openBackupTab(0);
        activity.findViewById(R.id.btn_esegui_backup).performClick();
        assertEquals(app.getString(R.string.backup_empty), ShadowToast.getTextOfLatestToast());
        // Null proves the empty list stops before any chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The send dialog mails the backup to the typed address.
    @Test
    public void sendBackupByMail() throws Exception {
        store("ALFA SRL", null);
        openBackupTab(1);
        activity.findViewById(R.id.btn_send_backup).performClick();
        // The send button opens a dialog, and the button with the same id is looked up inside that
        // dialog, not in the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_email)).setText("socio@mail.example");
        dialog.findViewById(R.id.btn_send_backup).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertSharesDatabase(chooser);
        // The typed address must be the only EXTRA_EMAIL entry of the inner send intent.
        assertArrayEquals(new String[] {"socio@mail.example"},
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // Restore, confirm, pick a backup (content URI): database replaced, PDF paths cleared, list restarted.
    @Test
    public void restoreReplacesDatabaseAndRestarts() throws Exception {
        store("ALFA SRL", "/sdcard/Download/RIQRCode/alfa.pdf");
        Utility.createFolderGalteLio(app);
        // The backup is taken while only ALFA exists, and BETA is added afterwards. The live
        // database then has two rows, but the backup holds one, so a one-row list after restore
        // proves the file replaced the database.
        File backup = new File(new BackupUtlity().Backup(app));
        store("BETA SPA", null);
        openBackupTab(2);

        activity.findViewById(R.id.btn_ripristina_Backup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, which launches the
        // file chooser.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseFile.const_chooser_file, chooser.requestCode);
        // A FileProvider content URI is returned, not a file path, so the restore has to read the
        // backup through the content resolver.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, AUTHORITY, backup)));

        // After restoring, the activity finishes and starts a fresh ScanListActivity, which is
        // built from that intent to check the data.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanListActivity.class.getName(), restart.getComponent().getClassName());
        activity = Robolectric.buildActivity(ScanListActivity.class, restart).setup().get();
        AppTestSupport.waitFor(() -> activity.scanFragment.getListAdapter().getCount() == 1);
        try (Cursor c = app.getContentResolver().query(DocumentiProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ALFA SRL", Documento.fromCursor(c).getDenominazione());
            // The restored row keeps its name, but its PDF path comes back as an empty string, not
            // the stored device path.
            assertEquals("", Documento.fromCursor(c).getPathPdfDevice());
        }
    }
}
