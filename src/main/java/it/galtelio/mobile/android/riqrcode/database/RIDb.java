package it.galtelio.mobile.android.riqrcode.database;

import it.galtelio.mobile.android.riqrcode.model.DbMapping;

/**
 * Schema del database: la tabella DOCUMENTI ha una colonna per ogni costante di DbMapping, nello
 * stesso ordine di dichiarazione.
 */
public class RIDb {

    private RIDb() {
    }

    /**
     * Builds e.g. "CREATE TABLE DOCUMENTI (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, esito
     * TEXT, ...)" from each column's name, type and options.
     */
    public static String getSqlCreate() {
        StringBuilder sb = new StringBuilder("CREATE TABLE DOCUMENTI (");
        DbMapping[] colonne = DbMapping.values();
        for (int i = 0; i < colonne.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(colonne[i].name()).append(' ').append(colonne[i].getType());
            if (colonne[i].getOptions() != null && !colonne[i].getOptions().isEmpty()) {
                sb.append(' ').append(colonne[i].getOptions());
            }
        }
        return sb.append(')').toString();
    }
}
