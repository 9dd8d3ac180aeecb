/*
 * Lists the JSON keys that Documento.fromJSON reads. Each constant's name is the key, and field
 * names the Documento member it fills. inCompany and inPerson say whether the key is looked up in
 * the companyInfo or the schedaPersona block. A constant with neither flag is read from
 * datiDocumento itself, and DbMapping reuses these field names for its columns.
 */
package it.galtelio.mobile.android.riqrcode.model;

enum JsonMapping {


    esito("mEsito", false, false),
    token("mToken", false, false),
    dimFile("mDimFile", false, false),
    pathPdf("mPathPdf", false, false),
    variazioni("mVariazioni", false, false),

    cciaa("mCciaa", true, false),
    nrea("mNrea", true, false),

    codiceFiscale("mCodiceFiscale", true, true),
    denominazione("mDenominazione", true, false),


    indirizzo("mIndirizzo", true, true),

    tipoDocumento("mTipoDocumento", true, true),
    data("mDataDocumento", true, true),
    codiceAccount("mCodiceAccount", true, false),

    codiceErrore("mCodiceErrore", false, false),
    messaggioErrore("mMessaggioErrore", false, false),

    descFormaGiuridica("mFormaGiuridica", true, false),
    numeroProtocollo("mNumeroProtocollo", true, true),
    pec("mPec", true, false),

    type("mType", false, false),

    /**
     * Also fills mDenominazione; being declared after denominazione, it overwrites that value
     * whenever it is written.
     */
    nominativo("mDenominazione", false, true),
    dataNascita("mDataNascita", false, true),
    comuneNascita("mComuneNascita", false, true),
    provNascita("mProvNascita", false, true),
    tipoIndirizzo("mTipoIndirizzo", false, true);



    final public String field;
    final public boolean inCompany;
    final public boolean inPerson;

    JsonMapping(String field, boolean inCompany, boolean inPerson) {
        this.field = field;
        this.inCompany = inCompany;
        this.inPerson = inPerson;
    }

}
