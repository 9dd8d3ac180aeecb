/*
 * Wraps a token reply from the server. fromJSON stores the value of the token key, or, when that
 * key is missing or empty, an Errore read from the same object instead.
 */
package it.galtelio.mobile.android.riqrcode.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Token implements Serializable {


    private Errore mErrore;

    public static final String JSON_TAG_TOKEN = "token";

    private String mToken;


    /**
     * Private, so instances come only from fromJSON.
     */
    private Token() {
    }

    public static Token fromJSON(JSONObject jsonTokenFromServer) {
        Token token = new Token();


        String tokenJSon = jsonTokenFromServer.optString(Token.JSON_TAG_TOKEN, "");
        // il token non e' stato ritornato
        if ("".equals(tokenJSon)) {
            token.setErrore(Errore.fromJSON(jsonTokenFromServer));
        }
        // il token e' presente
        else {
            token.setToken(tokenJSon);
        }
        return token;
    }


    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public Errore getErrore() {
        return mErrore;
    }

    private void setErrore(Errore errore) {
        this.mErrore = errore;
    }


}
