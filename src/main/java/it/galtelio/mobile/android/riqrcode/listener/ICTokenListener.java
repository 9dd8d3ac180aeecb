/*
 * Receives either a token string or an error message with its identifier.
 */
package it.galtelio.mobile.android.riqrcode.listener;

public interface ICTokenListener {
    void onRetrieveICToken(String icToken);

    void onICTokenException(String errore, String identificativoErrore);
}
