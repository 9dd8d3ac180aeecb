/*
 * Registers the app with Android's key-value backup: the default shared preferences file and the
 * REIM_APP_QR_CODE_DB database file are each backed up and restored by a helper under its own key.
 * onBackup and onRestore delegate to BackupAgentHelper and only log failures, so an error ends
 * that run without reaching the backup framework.
 */
package it.galtelio.mobile.android.riqrcode.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class RiBackupAgent extends BackupAgentHelper {

    private static final String TAG = RiBackupAgent.class.getSimpleName();

    static final String PREFS_BACKUP_KEY = "riqr_prefs";
    /**
     * These keys name each helper's data in the backup set, so renaming one means earlier backups
     * no longer restore into that helper.
     */
    static final String FILES_BACKUP_KEY = "riqr_database";

    private static final String PREFS = "it.galtelio.mobile.android.riqrcode_preferences";

    @Override
    public void onCreate() {
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, PREFS));
        addHelper(FILES_BACKUP_KEY, new DbBackupHelper(this, "REIM_APP_QR_CODE_DB"));
    }

    @Override
    public void onBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data, final ParcelFileDescriptor newState) throws IOException {
        try {
            Log.i(TAG, "Backup in corso di RI QR CODE");
            super.onBackup(oldState, data, newState);
        }
        catch (final Exception ex) {
            Log.e(TAG, "Errore nella creazione del backup", ex);
        }
    }

    @Override
    public void onRestore(final BackupDataInput data, final int appVersionCode, final ParcelFileDescriptor newState) throws IOException {
        try {
            Log.i(TAG, "Restore in corso di RI QR CODE");
            super.onRestore(data, appVersionCode, newState);
        }
        catch (final Exception ex) {
            Log.e(TAG, "Errore nel restore del backup", ex);
        }
    }

	
}
