package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.Documento;

/**
 * Interfaccia utilizzata per gestire l'inizio di un download
 */

public interface DownloadListener {
    /**
     * Starts downloading the document; what the returned Long means depends on the implementation.
     */
    Long startDownload(Documento documento);
}
