package it.galtelio.mobile.android.riqrcode.util;

import android.content.Context;

/**
 * Lettura e scrittura delle preferenze di default dell'app (il file che RiBackupAgent salva).
 * An int value widens to the long overloads, so it is read back with a long default such as -1L.
 */
public class PrefsUtils {

    private PrefsUtils() {
    }

    public static boolean readPreferences(Context context, String key, boolean defValue) {
        return Utility.getPrefrences(context).getBoolean(key, defValue);
    }

    public static long readPreferences(Context context, String key, long defValue) {
        return Utility.getPrefrences(context).getLong(key, defValue);
    }

    public static String readPreferences(Context context, String key, String defValue) {
        return Utility.getPrefrences(context).getString(key, defValue);
    }

    public static void savePreferences(Context context, String key, boolean value) {
        Utility.getPrefrences(context).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(Context context, String key, long value) {
        Utility.getPrefrences(context).edit().putLong(key, value).apply();
    }

    public static void savePreferences(Context context, String key, String value) {
        Utility.getPrefrences(context).edit().putString(key, value).apply();
    }

    /**
     * Writes synchronously, so the value is stored even if the service stops right after.
     */
    public static void savePreferencesFromService(Context context, String key, String value) {
        Utility.getPrefrences(context).edit().putString(key, value).commit();
    }

    public static void removePreferences(Context context, String key) {
        Utility.getPrefrences(context).edit().remove(key).apply();
    }
}
