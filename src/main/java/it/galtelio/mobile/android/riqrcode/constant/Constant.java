/*
 * Holds app-wide values as static fields: the display name, a backup timer, backup-frequency
 * codes, a date pattern and integer tags.
 */
package it.galtelio.mobile.android.riqrcode.constant;

public class Constant {

    public static String galteLioString = "RI QR Code";

    public static String dataUltimoBackupGiornaliero;

    /**
     * Several tags share a value (tagBackup, tagInvisible and read_file are all 2), so each tag is
     * distinct only within its own group.
     */
    public static final int tagListaDocumenti = 0;

    /**
     * 25*1000 = 25000; the field is not final, so other code can change it at run time.
     */
    public static int timerControlBackup = 25*1000;

    public static final int tagBackup = 2;

    /**
     * Backup-frequency codes are day 2, month 1 and week 3; like the strings, they are not final.
     */
    public static int tagGiornoValue = 2;
    public static int tagMeseValue = 1;
    public static int tagSettimanaleValue = 3;

    public static String dateFormat = "dd-MM-yyyy";

    public static final int tagCredits = 1;

    public static final int tagInvisible = 2;

    public static final int tagGone = 3;
    public static final int tagVisible = 1;

    public static final int read_file = 2;
    public static final int posSearch = 1;

    public static final int intentBackupActivity = 7;

    public static String sharedBackupSelezionato = "sharedBackupSelezionato";

}
