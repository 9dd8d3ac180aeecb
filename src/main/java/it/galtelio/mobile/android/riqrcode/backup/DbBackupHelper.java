package it.galtelio.mobile.android.riqrcode.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class DbBackupHelper extends FileBackupHelper {

    public DbBackupHelper(final Context context, final String dbName) {
        // Registers the database file by absolute path for key/value backup.
        super(context, context.getDatabasePath(dbName).getAbsolutePath());
    }
}
