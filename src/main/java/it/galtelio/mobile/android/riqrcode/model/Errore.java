/*
 * Holds an error's code and message, readable only through getters; create fills them from
 * arguments and fromJSON from the codiceErrore and messaggioErrore keys.
 */
package it.galtelio.mobile.android.riqrcode.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Errore implements Serializable {

    public static final String JSON_TAG_MSG_ERRORE = "messaggioErrore";
    public static final String JSON_TAG_COD_ERRORE = "codiceErrore";


    private String messaggioErrore;
    private String codiceErrore;

    public static Errore create(String codiceErrore, String messaggioErrore) {
        Errore errore = new Errore();
        errore.messaggioErrore = messaggioErrore;
        errore.codiceErrore = codiceErrore;
        return errore;
    }

    public static Errore fromJSON(JSONObject jsonPayloadErrore) {
        Errore errore = new Errore();
        // Missing keys give empty strings, so an Errore built from JSON never has a null code or
        // message.
        errore.messaggioErrore = jsonPayloadErrore.optString(JSON_TAG_MSG_ERRORE, "");
        errore.codiceErrore = jsonPayloadErrore.optString(JSON_TAG_COD_ERRORE, "");
        return errore;
    }

    public String getMessaggioErrore() {
        return messaggioErrore;
    }

    public String getCodiceErrore() {
        return codiceErrore;
    }


}
