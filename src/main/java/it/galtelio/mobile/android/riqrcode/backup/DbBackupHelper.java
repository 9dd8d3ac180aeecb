package it.galtelio.mobile.android.riqrcode.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class DbBackupHelper extends FileBackupHelper {

    public DbBackupHelper(final Context context, final String dbName) {
        // FileBackupHelper resolves names against getFilesDir(), so the database is named from
        // there, in the databases folder beside it.
        super(context, "../databases/" + dbName);
    }
}
