/*
 * Models one document, built from a companyInfo or schedaPersona JSON block, or the error returned
 * in its place. It converts between three forms: server JSON, database cursor rows and
 * ContentValues. All three conversions share one reflection map from field name to Field, built by
 * getClassVariable. JsonMapping tells fromJSON which JSON key fills which field and which block to
 * read it from. DbMapping tells fromCursor and asValues which column matches which field and
 * whether it is read as text or as a number. The other methods format stored strings for display:
 * the document date, the file size and the variazioni flag.
 */
package it.galtelio.mobile.android.riqrcode.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Documento implements Serializable {


    /**
     * hasVariazioni compares mVariazioni against this value exactly, case included.
     */
    public static final String VARIAZIONI_TRUE = "si";

    private static final String TAG = Documento.class.getSimpleName();

    public static final String JSON_TAG_DATI_DOCUMENTO = "datiDocumento";
    public static final String JSON_TAG_SOCIETA = "companyInfo";
    public static final String JSON_TAG_SCHEDA_PERSONA = "schedaPersona";

    public static final String TYPE_VISURA = "visura";
    public static final String TYPE_SCHEDA_PERSONA = "scheda-persona";

    public static final String DOWNLOADING = "downloading";

    private String mEsito;
    private String mToken;
    private String mDimFile;
    private String mPathPdf;
    private String mVariazioni;

    private String mCciaa;
    private String mNrea;
    private String mCodiceFiscale;
    private String mDenominazione;
    private String mIndirizzo;
    private String mTipoDocumento;
    private String mDataDocumento;
    private String mCodiceAccount;

    private String mCodiceErrore;
    private String mMessaggioErrore;

    /**
     * Database row id; it is the only field that DbMapping reads and writes as a number rather
     * than as text.
     */
    private Long mId;
    private String mQRCode;
    private String mFormaGiuridica;
    private String mNumeroProtocollo;
    private String mPec;
    private String mPathPdfDevice;
    private String mType;
    private String mDataNascita;
    private String mComuneNascita;
    private String mProvNascita;
    private String mTipoIndirizzo;


    /**
     * Set only by fromJSON or setErrore. No DbMapping column holds it, so a Documento from
     * fromCursor always has isError false.
     */
    private Errore mErrore;

    /**
     * Istanzia l'oggetto documento dal JSON ritornato dal server.
     * Il JSON passato puo' contenere l'errore, la visura, o la  scheda persona
     *
     * @param jsonDocumento JSON ritornato dal server
     */
    public static Documento fromJSON(JSONObject jsonDocumento) {

        Documento documento = new Documento();

        // Verifica se c e' un errore
        JSONObject jsonPayloadDatiDocumento = jsonDocumento.optJSONObject(Documento.JSON_TAG_DATI_DOCUMENTO);
        // Without a datiDocumento object the whole reply is read as an Errore, and no other field
        // is filled.
        if (jsonPayloadDatiDocumento == null) {
            documento.setErrore(Errore.fromJSON(jsonDocumento));
        }
        // Verifica se c'e' un tag di visura o di scheda persona. Se non c'e' allora metto l'eccezione
        else {
            JSONObject jsonSocieta = jsonPayloadDatiDocumento.optJSONObject(Documento.JSON_TAG_SOCIETA);
            JSONObject jsonSchedaPersona = jsonPayloadDatiDocumento.optJSONObject(Documento.JSON_TAG_SCHEDA_PERSONA);
            // A datiDocumento block that lacks both companyInfo and schedaPersona is read as an
            // Errore from the block itself.
            if (jsonSocieta == null && jsonSchedaPersona == null) {
                documento.setErrore(Errore.fromJSON(jsonPayloadDatiDocumento));
            } else {
                // Il JSON contiene la visura o la scheda persona
                HashMap<String, Field> fields = getClassVariable();
                // Constants are handled in declaration order, so a later constant writing the same
                // field wins: nominativo follows denominazione and both target mDenominazione.
                for (JsonMapping m : JsonMapping.values()) {
                    String value = null;
                    boolean utilizzaChiave = false;
                    // A company field comes from companyInfo when that block exists. Otherwise a
                    // person field comes from schedaPersona when that block exists. Otherwise the
                    // key is read from datiDocumento itself. A field marked for both, such as
                    // codiceFiscale, takes companyInfo when both blocks exist. Each lookup uses
                    // the constant's name as the key and yields an empty string when the key is
                    // missing.
                    if (m.inCompany && (jsonSocieta != null)) {
                        value = jsonSocieta.optString(m.name(), "");
                        utilizzaChiave = true;
                    }
                    else if (m.inPerson && (jsonSchedaPersona != null)) {
                        value = jsonSchedaPersona.optString(m.name(), "");
                        utilizzaChiave = true;
                    }
                    else
                        value = jsonPayloadDatiDocumento.optString(m.name(), "");
                    // In every other case empty values are still written, so a company key missing
                    // from companyInfo sets its field to an empty string. Example: with only
                    // companyInfo, denominazione sets mDenominazione from it. nominativo then
                    // reads datiDocumento, and if that key is absent the empty result is skipped
                    // and the company name stays.
                    try {
                        // Un campo della persona letto dal payload generico non sovrascrive il campo se vuoto
                        if (!(m.inPerson || m.inPerson) || utilizzaChiave || (!"".equals(value)))
                            fields.get(m.field).set(documento, value);
                    } catch (IllegalAccessException e) {
                        // A failed write is logged and the loop goes on, leaving that field unset.
                        Log.e(TAG, "Errore nel parsing dell'oggetto JSON", e);
                    }
                }
            }
        }
        return documento;
    }

    /**
     * Istanzia l'oggetto Documento dal cursore
     *
     * @param cursor cursore
     */
    public static Documento fromCursor(Cursor cursor) {
        // Reads the cursor's current row, so the caller must already have moved the cursor onto a
        // row.
        Documento documento = new Documento();
        HashMap<String, Field> fields = getClassVariable();
        for (DbMapping m : DbMapping.values()) {
            try {
                // Columns without a Documento field, such as dataScansione, are skipped.
                if (m.getField() != null) {
                    // TEXT columns go through getString; any other type is read as a long, which
                    // here is only _id into the Long mId.
                    if ("TEXT".equals(m.getType()))
                        fields.get(m.getField()).set(documento, cursor.getString(m.getColumnId(cursor)));
                    else
                        fields.get(m.getField()).set(documento, cursor.getLong(m.getColumnId(cursor)));
                }
            } catch (IllegalAccessException e) {
                // Each failure is logged per column and the loop continues, so one unreadable
                // column leaves just that field null.
                Log.w(TAG, "Errore " + e.getMessage() + " nel parsing del cursore per il campo " + m);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Errore " + e.getMessage() + " nel parsing del cursore per il campo " + m);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Errore nella lettura della colonna nel cursore per il campo " + m, e);
            }
        }
        return documento;
    }

    /**
     * Restitusice i valori dei campi del Documento in un oggetto ContentValues.
     * Questo oggetto e' utilizzato per la insert nel DB
     *
     * @return oggettro ContentValues
     */
    public ContentValues asValues() {

        ContentValues contentValues = new ContentValues();


        HashMap<String, Field> fields = getClassVariable();
        for (DbMapping m : DbMapping.values()) {
            try {

                // dataScansione has no field, so it is left out of the values and never written
                // from here.
                if (m.getField() != null) {
                    // The cast follows the column type: TEXT fields are Strings, and the single
                    // INTEGER field is the Long mId. On a Documento never given an id, mId is put
                    // as null.
                    if ("TEXT".equals(m.getType()))
                        contentValues.put(m.name(), (String) fields.get(m.getField()).get(this));
                    else
                        contentValues.put(m.name(), (Long) fields.get(m.getField()).get(this));
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and omitted, while the rest are still
                // collected.
                Log.w(TAG, "Errore nel recupero del valore per il campo " + m, e);
            }
        }

        return contentValues;
    }


    /**
     * Indica se l'oggetto Documento contiene la visura o l'errore
     *
     * @return true = contiene l'errore
     */
    public boolean isError() {
        // True only when mErrore was set; fromJSON sets it when the reply lacks datiDocumento or
        // lacks both data blocks.
        return mErrore != null;
    }

    /**
     * Indica se c'e' stata una variazione della visura rispetto a quella precedente
     *
     * @return true = la visura contiene le variazioni
     */
    public boolean hasVariazioni() {
        // A null mVariazioni gives false rather than an exception, because the constant is the
        // receiver.
        return VARIAZIONI_TRUE.equals(mVariazioni);
    }


    /**
     * Converte la stringa in data
     *
     * @param data yyyy MM dd HH:mm:ss
     * @return instanza della classe Date
     * @throws ParseException
     */
    public static Date toDate(String data) throws ParseException {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
        // sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.ITALY);
        return sdf.parse(data);
    }

    /**
     * Restituisce la data
     *
     * @param df formatta la data
     */
    public String getDataDocumento(DateFormat df) {
        try {
            // Only ParseException is handled: an unparseable date falls back to the raw stored
            // string.
            return df.format(toDate(mDataDocumento));
        } catch (ParseException e) {
            Log.d(TAG, "Parse ex", e);
            return mDataDocumento;
        }

    }


    /**
     * Restituisce la dimensione del documento di visura, formattata a seconda del suo ordine di grandezza.
     * Il metodo presuppone che $dimFile sia in KB.
     */
    public String getDimFileFormatted() {
        // Multiplying by 1024 makes any positive size at least 1024 bytes, so only zero or
        // negative values return from the B branch. Null or non-numeric text makes parseLong throw
        // NumberFormatException.
        long bytes = Long.parseLong(mDimFile) * 1024;

        if (bytes < 1024) {
            return bytes + " B";
        }

        // exp is the largest power of 1024 not above the size, and it picks the unit letter, 1 for
        // K up to 6 for E. Example: 2048 gives 2097152 bytes, exp 2, letter M, and 2097152 /
        // 1048576 formats as 2.0 MB, using the default locale's decimal separator.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("" + "KMGTPE".charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    public String getEsito() {
        return mEsito;
    }

    public void setEsito(String mEsito) {
        this.mEsito = mEsito;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public String getCciaa() {
        return mCciaa;
    }

    public void setCciaa(String mCciaa) {
        this.mCciaa = mCciaa;
    }

    public String getNrea() {
        return mNrea;
    }

    public void setNrea(String mNrea) {
        this.mNrea = mNrea;
    }

    public String getCodiceFiscale() {
        return mCodiceFiscale;
    }

    public void setCodiceFiscale(String mCodiceFiscale) {
        this.mCodiceFiscale = mCodiceFiscale;
    }

    public String getDenominazione() {
        return mDenominazione;
    }

    public void setDenominazione(String mDenominazione) {
        this.mDenominazione = mDenominazione;
    }

    public String getIndirizzo() {
        return mIndirizzo;
    }

    public void setIndirizzo(String mIndirizzo) {
        this.mIndirizzo = mIndirizzo;
    }

    public String getTipoDocumento() {
        return mTipoDocumento;
    }

    public void setTipoDocumento(String mTipoDocumento) {
        this.mTipoDocumento = mTipoDocumento;
    }

    public String getDataDocumento() {
        return mDataDocumento;
    }

    public void setDataDocumento(String mDataDocumento) {
        this.mDataDocumento = mDataDocumento;
    }

    public String getCodiceAccount() {
        return mCodiceAccount;
    }

    public void setCodiceAccount(String mCodiceAccount) {
        this.mCodiceAccount = mCodiceAccount;
    }

    public String getDimFile() {
        return mDimFile;
    }

    public void setDimFile(String mDimFile) {
        this.mDimFile = mDimFile;
    }

    public String getPathPdf() {
        return mPathPdf;
    }

    public void setPathPdf(String mPathPdf) {
        this.mPathPdf = mPathPdf;
    }

    public String getPathPdfDevice() {
        return mPathPdfDevice;
    }

    public void setPathPdfDevice(String mPathPdfDevice) {
        this.mPathPdfDevice = mPathPdfDevice;
    }

    public String getVariazioni() {
        return mVariazioni;
    }

    public void setVariazioni(String mVariazioni) {
        this.mVariazioni = mVariazioni;
    }

    public String getCodiceErrore() {
        return mCodiceErrore;
    }

    public void setCodiceErrore(String mCodiceErrore) {
        this.mCodiceErrore = mCodiceErrore;
    }

    public String getMessaggioErrore() {
        return mMessaggioErrore;
    }

    public void setMessaggioErrore(String mMessaggioErrore) {
        this.mMessaggioErrore = mMessaggioErrore;
    }

    public Errore getErrore() {
        return mErrore;
    }

    public void setErrore(Errore mErrore) {
        this.mErrore = mErrore;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public void setQRCode(String mQRCode) {
        this.mQRCode = mQRCode;
    }

    public String getFormaGiuridica() {
        return mFormaGiuridica;
    }

    public void setFormaGiuridica(String mFormaGiuridica) {
        this.mFormaGiuridica = mFormaGiuridica;
    }

    public String getNumeroProtocollo() {
        return mNumeroProtocollo;
    }

    public void setNumeroProtocollo(String mNumeroProtocollo) {
        this.mNumeroProtocollo = mNumeroProtocollo;
    }

    public String getPec() {
        return mPec;
    }

    public void setPec(String mPec) {
        this.mPec = mPec;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getDataNascita() {
        return mDataNascita;
    }

    public void setDataNascita(String mDataNascita) {
        this.mDataNascita = mDataNascita;
    }

    public String getComuneNascita() {
        return mComuneNascita;
    }

    public void setComuneNascita(String mComuneNascita) {
        this.mComuneNascita = mComuneNascita;
    }

    public String getProvNascita() {
        return mProvNascita;
    }

    public void setProvNascita(String mProvNascita) {
        this.mProvNascita = mProvNascita;
    }

    public String getTipoIndirizzo() {
        return mTipoIndirizzo;
    }

    public void setTipoIndirizzo(String mTipoIndirizzo) {
        this.mTipoIndirizzo = mTipoIndirizzo;
    }

    /**
     * Utilizzato da fromJSON, fromCursor e asValues per recuperare l'elenco dei campi
     */
    private static HashMap<String, Field> getClassVariable() {
        // getDeclaredFields puts every field of this class in the map, static constants and
        // private members alike, keyed by name. The map is rebuilt on each call.
        Field[] fields = Documento.class.getDeclaredFields();
        HashMap<String, Field> map = new HashMap<>();
        for (Field f : fields) {
            map.put(f.getName(), f);
        }
        return map;
    }
}
