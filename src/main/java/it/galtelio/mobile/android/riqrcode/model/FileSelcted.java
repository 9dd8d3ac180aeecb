package it.galtelio.mobile.android.riqrcode.model;

import java.io.File;

/**
 * Un file della lista backup con il flag di selezione.
 */
public class FileSelcted {

    private File file;
    private boolean selected;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
