package it.galtelio.mobile.android.riqrcode.util;

import it.galtelio.mobile.android.riqrcode.model.RssEntry;

import java.util.Comparator;
import java.util.Date;

/**
 * Ordina le notizie dalla piu' recente; quelle senza data valida vanno in fondo.
 */
public class RssEntryComparator implements Comparator<RssEntry> {

    @Override
    public int compare(RssEntry a, RssEntry b) {
        Date dataA = a.getDatePub();
        Date dataB = b.getDatePub();
        if (dataA == null) {
            return dataB == null ? 0 : 1;
        }
        if (dataB == null) {
            return -1;
        }
        return dataB.compareTo(dataA);
    }
}
