package it.galtelio.mobile.android.riqrcode.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ricava un file locale dall'Uri restituito dal selettore di file.
 */
public class UtilReadUri {

    private static final String TAG = UtilReadUri.class.getSimpleName();

    /**
     * file:// gives its path; content:// gives the provider's _data column when it has one.
     * Otherwise null.
     */
    public String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        }
        return null;
    }

    /**
     * Copies the content behind the Uri into the app's cache folder, named after the display name
     * or the last path segment, and returns the copy's path; null if the content cannot be read.
     */
    public String getFilePathForUriNew(Uri uri, Context context) {
        String nome = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (Utility.isStringNullOrEmpty(nome)) {
            nome = uri.getLastPathSegment();
        }
        if (Utility.isStringNullOrEmpty(nome)) {
            nome = "backup_selezionato";
        }
        // Only the name part is kept, so the copy stays inside the cache folder.
        File copia = new File(context.getCacheDir(), new File(nome).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copia)) {
                byte[] buffer = new byte[8192];
                int letti;
                while ((letti = in.read(buffer)) != -1) {
                    out.write(buffer, 0, letti);
                }
            }
            return copia.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Errore nella copia del file " + uri, e);
            return null;
        }
    }

    private String queryColumn(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Colonna " + column + " non leggibile per " + uri, e);
        }
        return null;
    }
}
