/*
 * Exercises DocumentiProvider through the app's ContentResolver. Insert, update and delete each
 * have their own URI, query reads at CONTENT_URI plus an id, and any other pairing must be refused
 * with IllegalArgumentException. Rows are created with DetailActionsTest.store from a QR token and
 * a boolean, which the tests use to get documents with or without a PDF path. The last test builds
 * a version-1 database by hand and lets DbHelper upgrade it.
 */
package it.galtelio.mobile.android.riqrcode.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import it.galtelio.mobile.android.riqrcode.activities.DetailActionsTest;
import it.galtelio.mobile.android.riqrcode.database.DbHelper;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentiProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Returns null when the cursor is empty, meaning no row has that id; try-with-resources closes
     * the cursor either way.
     */
    private Documento read(long id) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(DocumentiProvider.CONTENT_URI, "" + id), null, null, null, null)) {
            return c.moveToFirst() ? Documento.fromCursor(c) : null;
        }
    }

    @Test
    public void insertAnswersAtItsIdAndAFailedInsertGivesEmptyUri() throws Exception {
        Documento doc = DetailActionsTest.store("RIQR-PER-5C1E7A93", false);
        Documento back = read(doc.getId());
        assertEquals("FERRARESI GIULIA", back.getDenominazione());
        assertEquals("scheda-persona", back.getType());
        assertEquals("RIQR-PER-5C1E7A93", back.getQRCode());
        // Without _id and with denominazione null the insert fails, and the provider reports this
        // as Uri.EMPTY instead of throwing.
        ContentValues noName = doc.asValues();
        noName.remove(DbMapping._id.name());
        noName.putNull(DbMapping.denominazione.name());
        assertEquals(Uri.EMPTY, resolver.insert(DocumentiProvider.CONTENT_URI_INSERT, noName));
    }

    @Test
    public void updateChangesOnlyTheRowWithThatId() throws Exception {
        Documento doc = DetailActionsTest.store("RIQR-VIS-7F3A9C21", true);
        Documento other = DetailActionsTest.store("RIQR-VIS-2B8D4E60", true);
        ContentValues values = new ContentValues();
        values.putNull(DbMapping.pathPdfDevice.name());
        // Update takes the row id from the first selection argument, with a null selection, and
        // returns the count changed.
        assertEquals(1, resolver.update(DocumentiProvider.CONTENT_URI_UPDATE, values, null, new String[] {"" + doc.getId()}));
        assertNull(read(doc.getId()).getPathPdfDevice());
        // The other row keeps its path, so the update was limited to one id.
        assertEquals(other.getPathPdfDevice(), read(other.getId()).getPathPdfDevice());
        // An unknown id changes no rows and returns 0.
        assertEquals(0, resolver.update(DocumentiProvider.CONTENT_URI_UPDATE, values, null, new String[] {"999"}));
    }

    @Test
    public void deleteRemovesRowsWithoutOrWithMissingFiles() throws Exception {
        Documento noPdf = DetailActionsTest.store("RIQR-PER-5C1E7A93", false);
        Documento gone = DetailActionsTest.store("RIQR-VIS-7F3A9C21", true);
        // The PDF file is removed first, to show that delete still removes a row whose file is
        // already missing.
        new File(gone.getPathPdfDevice()).delete();
        // Every selection argument is an id to delete; two ids give a count of 2.
        assertEquals(2, resolver.delete(DocumentiProvider.CONTENT_URI_DELETE, null, new String[] {"" + noPdf.getId(), "" + gone.getId()}));
        assertNull(read(noPdf.getId()));
        assertNull(read(gone.getId()));
        // Deleting an id that is already gone returns 0.
        assertEquals(0, resolver.delete(DocumentiProvider.CONTENT_URI_DELETE, null, new String[] {"" + gone.getId()}));
    }

    @Test
    public void eachActionRejectsTheOtherUris() throws Exception {
        Documento doc = DetailActionsTest.store("RIQR-VIS-7F3A9C21", true);
        String[] id = {"" + doc.getId()};
        List<Runnable> wrong = new ArrayList<>();
        // Each entry pairs an operation with a URI meant for another one.
        wrong.add(() -> resolver.query(DocumentiProvider.CONTENT_URI_DELETE, null, null, null, null));
        wrong.add(() -> resolver.insert(DocumentiProvider.CONTENT_URI, doc.asValues()));
        wrong.add(() -> resolver.update(DocumentiProvider.CONTENT_URI_DELETE, new ContentValues(), null, id));
        wrong.add(() -> resolver.delete(DocumentiProvider.CONTENT_URI_UPDATE, null, id));
        // An extra path segment after CONTENT_URI matches no pattern, so getType refuses it too.
        wrong.add(() -> resolver.getType(Uri.withAppendedPath(DocumentiProvider.CONTENT_URI, "x/y")));
        for (Runnable r : wrong) {
            try {
                r.run();
                fail("accepted a wrong URI");
            } catch (IllegalArgumentException expected) {
                // the provider's answer
            }
        }
        // The refused calls left both the row and its file unchanged.
        assertEquals(doc.getPathPdfDevice(), read(doc.getId()).getPathPdfDevice());
        assertEquals(true, new File(doc.getPathPdfDevice()).exists());
    }

    @Test
    public void upgradeFromVersionOneAddsPersonColumnsAndTagsOldRowsVisura() throws Exception {
        // This is the database file name DbHelper opens, so DbHelper finds this version-1 file in
        // place.
        File path = context.getDatabasePath("REIM_APP_QR_CODE_DB");
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version-1 schema has no type column and no person columns.
        v1.execSQL("CREATE TABLE DOCUMENTI (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, esito TEXT, token TEXT NOT NULL,"
                + " dimFile TEXT, pathPdf TEXT, variazioni TEXT, cciaa TEXT, nrea TEXT, codiceFiscale TEXT,"
                + " denominazione TEXT NOT NULL, indirizzo TEXT NOT NULL, tipoDocumento TEXT, dataEmissione TEXT,"
                + " codiceAccount TEXT, qrCode TEXT, formaGiuridica TEXT, numeroProtocollo TEXT, pec TEXT,"
                + " dataScansione DATETIME DEFAULT (DATETIME('now', 'localtime')), pathPdfDevice TEXT)");
        ContentValues row = new ContentValues();
        row.put("token", "RIQR-VIS-7F3A9C21");
        row.put("denominazione", "OFFICINE MECCANICHE BRAMBILLA S.R.L.");
        row.put("indirizzo", "Via dei Tessitori 14");
        // Only the NOT NULL columns are filled in.
        long id = v1.insert("DOCUMENTI", null, row);
        // Setting the version to 1 makes DbHelper upgrade from 1 to 2 when it opens the file.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
        assertEquals(2, db.getVersion());
        Documento old = read(id);
        // The upgrade tags existing rows as visura.
        assertEquals("visura", old.getType());
        assertEquals("OFFICINE MECCANICHE BRAMBILLA S.R.L.", old.getDenominazione());
        // A person stored after the upgrade keeps its birthplace, which shows the new columns
        // exist.
        Documento person = DetailActionsTest.store("RIQR-PER-5C1E7A93", false);
        assertEquals("Bologna", read(person.getId()).getComuneNascita());
    }
}
