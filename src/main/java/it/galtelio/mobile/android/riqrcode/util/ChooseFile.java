package it.galtelio.mobile.android.riqrcode.util;

/**
 * Request code and result extra of the backup file chooser.
 */
public class ChooseFile {

    /**
     * Request code passed to startActivityForResult; distinct from the other codes of
     * ScanListActivity.
     */
    public static final int const_chooser_file = 0x0301;

    /**
     * Extra holding the full path of the chosen backup file.
     */
    public static final String data_fileSelect = "it.galtelio.extra.file_select";

    private ChooseFile() {
    }
}
