/*
 * Describes each column of the document table. The constant's name is the column name, the stored
 * field names the Documento member it maps to, and type and options hold the SQL type and
 * constraints. getColumns returns every column name in declaration order, and getColumnId looks a
 * column up by name in a cursor.
 */
package it.galtelio.mobile.android.riqrcode.model;

import android.database.Cursor;

public enum DbMapping {

    _id("mId", "INTEGER", "PRIMARY KEY AUTOINCREMENT UNIQUE"),
    esito(JsonMapping.esito, "TEXT", ""),
    token(JsonMapping.token, "TEXT", "NOT NULL"),
    dimFile(JsonMapping.dimFile, "TEXT", ""),
    pathPdf(JsonMapping.pathPdf, "TEXT", ""),
    variazioni(JsonMapping.variazioni, "TEXT", ""),
    cciaa(JsonMapping.cciaa, "TEXT", ""),
    nrea(JsonMapping.nrea, "TEXT", ""),
    codiceFiscale(JsonMapping.codiceFiscale, "TEXT", ""),
    denominazione(JsonMapping.denominazione, "TEXT", "NOT NULL"),
    indirizzo(JsonMapping.indirizzo, "TEXT", "NOT NULL"),
    tipoDocumento(JsonMapping.tipoDocumento, "TEXT", ""),
    dataEmissione(JsonMapping.data, "TEXT", ""),
    codiceAccount(JsonMapping.codiceAccount, "TEXT", ""),
    qrCode("mQRCode", "TEXT", ""),
    formaGiuridica("mFormaGiuridica", "TEXT", ""),
    numeroProtocollo("mNumeroProtocollo", "TEXT", ""),
    pec("mPec", "TEXT", ""),
    /**
     * The cast picks the String constructor, because a bare null would fit both constructors. A
     * null field makes fromCursor and asValues skip this column.
     */
    dataScansione((String) null, "DATETIME", "DEFAULT (DATETIME('now', 'localtime'))"),
    pathPdfDevice("mPathPdfDevice", "TEXT", ""),
    type(JsonMapping.type, "TEXT", ""),
    dataNascita(JsonMapping.dataNascita, "TEXT", ""),
    comuneNascita(JsonMapping.comuneNascita, "TEXT", ""),
    provNascita(JsonMapping.provNascita, "TEXT", ""),
    tipoIndirizzo(JsonMapping.tipoIndirizzo, "TEXT", "");

    private final String mField;
    private final String mType;
    private final String mOptions;

    /**
     * Copies the Documento field name from the JSON mapping, so both enums point the column at the
     * same member.
     */
    DbMapping(JsonMapping source, String type, String options) {
        this.mField = source.field;
        this.mType = type;
        this.mOptions = options;
    }

    DbMapping(String field, String type, String options) {
        this.mField = field;
        this.mType = type;
        this.mOptions = options;
    }

    public int getColumnId(Cursor cursor) {
        // Returns -1 when the cursor has no column of that name.
        return cursor.getColumnIndex(name());
    }

    public String getField() {
        return mField;
    }

    public String getOptions() {
        return mOptions;
    }

    public String getType() {
        return mType;
    }

    public static String[] getColumns() {
        DbMapping[] values = DbMapping.values();
        String[] columns = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            columns[i] = values[i].name();
        }
        return columns;
    }

}
