/*
 * Single callback through which a selected Documento is handed to its receiver.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.Documento;

public interface DocumentoListener {
    void documentoSelected(Documento documento);
}
