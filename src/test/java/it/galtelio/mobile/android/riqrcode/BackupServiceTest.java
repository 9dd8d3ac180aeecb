/*
 * Robolectric tests for BackupService. Each test saves a backup frequency, then builds and starts
 * the service, and checks whether today's backup file appeared in the app folder. The service's
 * timed recheck is triggered by idling the main looper for Constant.timerControlBackup. The saved
 * last-daily-backup date is shared state across starts: while it holds today, repeated starts make
 * no new file.
 */
package it.galtelio.mobile.android.riqrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;

import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.backup.BackupUtlity;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs on Robolectric, so files, preferences, the content provider and notifications are simulated
 * on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private Application app;
    /**
     * The name joins BackupUtlity.nameBackup to today's date in Constant.dateFormat, so only a
     * backup made today matches it.
     */
    private File todayBackup;
    /**
     * The inserted row's Uri, kept so the empty-database case can delete the row by its id.
     */
    private Uri stored;

    // As at launch: the app folder exists, auto-backup is on and one document is stored.
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utility.createFolderGalteLio(app);
        todayBackup = new File(Utility.getStringGalteLio(app), BackupUtlity.nameBackup + Utility.getCurrentDateString(Constant.dateFormat));
        PrefsUtils.savePreferences(app, "IC_AUTO_BACKUP_ON", true);
        Documento d = new Documento();
        d.setDenominazione("ALFA SRL");
        d.setToken("T1");
        d.setIndirizzo("Via Roma 1");
        // This insert gives the database something to back up; with no rows, the service skips the
        // backup.
        stored = app.getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, d.asValues());
    }

    /**
     * The frequency is saved before the service is created so the start reads it. Each call builds
     * a new service instance and delivers one start with flags 0 and startId 1.
     */
    private BackupService start(long frequency) {
        PrefsUtils.savePreferences(app, Utility.sharedBackupSelezionato, frequency);
        return Robolectric.buildService(BackupService.class).create().startCommand(0, 1).get();
    }

    // The daily backup copies the database, notifies, and runs once a day.
    @Test
    public void dailyBackupRunsOnceADayWithNotification() throws Exception {
        start(Utility.tagGiornoValue);
        // The backup must equal the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("REIM_APP_QR_CODE_DB").toPath()), Files.readAllBytes(todayBackup.toPath()));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.backup_effettuato), shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("Android 8+ shows no notification without a channel", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));

        assertTrue(todayBackup.delete());
        // Same day, date already saved: a second start must make no file.
        start(Utility.tagGiornoValue);
        assertFalse(todayBackup.exists());
        // A new day for the running service: its timed check backs up again.
        PrefsUtils.removePreferences(app, Constant.dataUltimoBackupGiornaliero);
        // Advancing the looper by one check interval runs the service's scheduled check, which now
        // finds no date and backs up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constant.timerControlBackup));
        assertTrue(todayBackup.exists());
    }

    // A failed copy (no app folder) saves no date and shows no notification; the next check retries.
    @Test
    public void failedBackupIsRetriedAtTheNextCheck() {
        // Deleting the app folder, which must succeed, makes the copy fail.
        assertTrue(todayBackup.getParentFile().delete());
        start(Utility.tagGiornoValue);
        // The empty default coming back means no date was saved after the failed copy.
        assertEquals("", PrefsUtils.readPreferences(app, Constant.dataUltimoBackupGiornaliero, ""));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Utility.createFolderGalteLio(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constant.timerControlBackup));
        assertTrue(todayBackup.exists());
    }

    // Weekly backs up only on Sunday, monthly only on day 1: checked against today's date.
    @Test
    public void weeklyAndMonthlyRunOnlyOnTheirDay() {
        Calendar now = Calendar.getInstance();
        start(Utility.tagSettimanaleValue);
        // delete returns true only if the file existed, so this asserts that a weekly backup
        // exists exactly when today is Sunday; deleting it also clears the way for the monthly
        // check.
        assertEquals(now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY, todayBackup.delete());
        start(Utility.tagMeseValue);
        assertEquals(now.get(Calendar.DAY_OF_MONTH) == 1, todayBackup.delete());
    }

    // Auto-backup off stops the service; an empty database skips even a due daily backup.
    @Test
    public void switchedOffOrEmptyMakesNoBackup() {
        PrefsUtils.savePreferences(app, "IC_AUTO_BACKUP_ON", false);
        // With auto-backup off, the service stops itself before copying anything.
        assertTrue(shadowOf(start(Utility.tagGiornoValue)).isStoppedBySelf());
        assertFalse(todayBackup.exists());
        PrefsUtils.savePreferences(app, "IC_AUTO_BACKUP_ON", true);
        // The row's id, the last path segment of its insert Uri, is the selection argument for the
        // delete.
        app.getContentResolver().delete(DocumentiProvider.CONTENT_URI_DELETE, null, new String[] {stored.getLastPathSegment()});
        start(Utility.tagGiornoValue);
        assertFalse(todayBackup.exists());
    }

    // The saved date counts as done only when day, month and year are today's.
    @Test
    public void dailyBackupDoneOnlyForToday() {
        // The service is built but never created, because only the date check is exercised.
        BackupService service = Robolectric.buildService(BackupService.class).get();
        SimpleDateFormat format = new SimpleDateFormat(Constant.dateFormat, Locale.getDefault());
        Calendar day = Calendar.getInstance();
        assertTrue(service.isBackupGiornalieroEffettuato(format.format(day.getTime())));
        int[] fields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR};
        for (int field : fields) {
            // Each field is moved back by one, checked, then restored: one day earlier, then one
            // month earlier, then one year earlier must each count as not done.
            day.add(field, -1);
            assertFalse(service.isBackupGiornalieroEffettuato(format.format(day.getTime())));
            day.add(field, 1);
        }
        // Empty and null dates both count as not done.
        assertFalse(service.isBackupGiornalieroEffettuato(""));
        assertFalse(service.isBackupGiornalieroEffettuato(null));
    }

    // "Already backed up today" survives a new process, i.e. preferences reloaded from their file.
    @Test
    public void dailyBackupDateSurvivesPreferencesReload() throws Exception {
        start(Utility.tagGiornoValue);
        assertTrue(todayBackup.delete());
        // Clearing this cache makes the next preferences read load from the file, as in a new
        // process.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        start(Utility.tagGiornoValue);
        // The date reloaded from the file still blocks a second backup today.
        assertFalse(todayBackup.exists());
        PrefsUtils.removePreferences(app, Constant.dataUltimoBackupGiornaliero);
        start(Utility.tagGiornoValue);
        // Once the date is removed, a start backs up again, so the earlier missing file came from
        // the saved date and not from some other failure.
        assertTrue(todayBackup.exists());
    }
}
