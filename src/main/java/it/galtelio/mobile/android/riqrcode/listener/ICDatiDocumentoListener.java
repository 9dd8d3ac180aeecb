/*
 * Two callbacks for a document request: one takes the resulting Documento, the other an Errore.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.model.Errore;

public interface ICDatiDocumentoListener {

    void onRetrieveDatiVisura(Documento model);

    void onDatiVisuraException(Errore errore);
}
