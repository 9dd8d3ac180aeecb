/*
 * Opens the app's SQLite database through SQLiteOpenHelper at schema version 2. A fresh install
 * runs onCreate, which executes the statement from RIDb.getSqlCreate(). An existing database at a
 * lower version runs onUpgrade, which adds the version-2 columns to DOCUMENTI.
 */
package it.galtelio.mobile.android.riqrcode.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = DbHelper.class.getSimpleName();

    public DbHelper(final Context c) {
        // Passing version 2 here is what makes SQLiteOpenHelper call onUpgrade for databases
        // stored at version 1.
        super(c, "REIM_APP_QR_CODE_DB", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {

            // If execSQL throws, setTransactionSuccessful is never reached and endTransaction
            // rolls back, so a failing create leaves nothing behind and only logs an error.
            db.beginTransaction();
            Log.i(TAG, "CREATEDB: " + RIDb.getSqlCreate());
            db.execSQL(RIDb.getSqlCreate());

            db.setTransactionSuccessful();
        } catch (final Exception e) {
            Log.e(TAG, "Errore nell'installazione del database REIM_APP_QR_CODE_DB");
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "Database v2 creato");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }

        try {
            db.beginTransaction();

            // Adds five nullable TEXT columns, then sets type to 'visura' on every existing row,
            // since rows stored before version 2 have no type value.
            if (newVersion >= 2) {
                db.execSQL("ALTER TABLE DOCUMENTI ADD COLUMN type TEXT");
                db.execSQL("ALTER TABLE DOCUMENTI ADD COLUMN dataNascita TEXT");
                db.execSQL("ALTER TABLE DOCUMENTI ADD COLUMN comuneNascita TEXT");
                db.execSQL("ALTER TABLE DOCUMENTI ADD COLUMN provNascita TEXT");
                db.execSQL("ALTER TABLE DOCUMENTI ADD COLUMN tipoIndirizzo TEXT");
                db.execSQL("UPDATE DOCUMENTI SET type = 'visura'");

                Log.i(TAG, "Update Database v2 installate");
            }

            // All ALTER and UPDATE statements share one transaction, so if any of them throws,
            // none stays applied; the exception is logged, not rethrown.
            db.setTransactionSuccessful();
            Log.i(TAG, "Database v2 aggiornato");
        } catch (Exception e) {
            Log.e(TAG, "Errore nell'aggiornamento del database!!", e);
        } finally {
            db.endTransaction();
        }
    }

}
