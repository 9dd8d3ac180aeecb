package it.galtelio.mobile.android.riqrcode.util;

import android.util.Log;

import java.io.File;

/**
 * Operazioni sui file salvati dall'app.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * Deletes the file at path; a missing file is left as it is.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "File non cancellato: " + path);
        }
    }
}
