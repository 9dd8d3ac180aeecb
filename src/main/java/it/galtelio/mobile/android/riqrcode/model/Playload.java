package it.galtelio.mobile.android.riqrcode.model;

/**
 * Payload del token JWT; Gson serializza i campi con i loro nomi: app, version, arc.
 */
public class Playload {

    private String app;
    private String version;
    private String arc;

    public void setApp(String app) {
        this.app = app;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setArc(String arc) {
        this.arc = arc;
    }
}
