package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.Documento;

/**
 * Interfaccia per notificare gli aggiornamenti dello stato di un download
 */

public interface DownloadStatusListener {

    /**
     * Status codes passed as status to notifyChanged; the values must stay distinct.
     */
    int STATUS_DOWNLOADING = 2;
    int STATUS_DOWNLOADED = 3;
    int STATUS_ERROR = 4;

    void notifyChanged(int startId, int clientId, int status, int progress, Documento documento);
}
