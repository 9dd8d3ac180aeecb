/*
 * Checks Documento's JSON parsing and its round trip through DocumentiProvider. fromJSON receives
 * lenient JSON with unquoted keys and single quotes, which org.json accepts. It must find an error
 * either at the top level or inside datiDocumento, and map both companyInfo and schedaPersona onto
 * the same getters. The round-trip test inserts asValues, queries the returned URI and rebuilds
 * the document with fromCursor.
 */
package it.galtelio.mobile.android.riqrcode.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentoTest {

    private static Documento parse(String json) throws Exception {
        return Documento.fromJSON(new JSONObject(json));
    }

    @Test
    public void fromJsonTellsErrorsFromDocuments() throws Exception {
        // An error code at the top level, with no datiDocumento, marks the document as an error.
        Documento topLevel = parse("{codiceErrore:'E02',messaggioErrore:'Documento non trovato'}");
        assertTrue(topLevel.isError());
        assertEquals("E02", topLevel.getErrore().getCodiceErrore());
        assertEquals("Documento non trovato", topLevel.getErrore().getMessaggioErrore());

        // The same error fields nested inside datiDocumento are also recognised.
        Documento inPayload = parse("{datiDocumento:{codiceErrore:'E03',messaggioErrore:'Richiesta non valida'}}");
        assertTrue(inPayload.isError());
        assertEquals("E03", inPayload.getErrore().getCodiceErrore());

        // A payload without error fields is a document, not an error.
        assertFalse(parse("{datiDocumento:{companyInfo:{denominazione:'ACME'}}}").isError());
    }

    @Test
    public void fromJsonMapsCompanyAndPersonFields() throws Exception {
        // The document date comes from companyInfo.data. A dataNascita inside companyInfo is not
        // mapped, so it reads back as null.
        Documento company = parse("{datiDocumento:{dimFile:'2',type:'visura',companyInfo:{denominazione:'ACME S.P.A.',"
                + "cciaa:'MI',nrea:'123',pec:'acme@pec.it',data:'2024 03 18 10:42:05',dataNascita:'01/01/1970'}}}");
        assertEquals("ACME S.P.A.", company.getDenominazione());
        assertEquals("MI", company.getCciaa());
        assertEquals("acme@pec.it", company.getPec());
        assertEquals("2", company.getDimFile());
        assertEquals("visura", company.getType());
        assertEquals("2024 03 18 10:42:05", company.getDataDocumento());
        assertNull(company.getDataNascita());

        // For a person, nominativo is what getDenominazione returns.
        Documento person = parse("{datiDocumento:{type:'scheda-persona',schedaPersona:{nominativo:'ROSSI MARIO',"
                + "codiceFiscale:'RSSMRA70A01H501U',comuneNascita:'Roma',tipoIndirizzo:'Residenza',cciaa:'RM'}}}");
        assertEquals("ROSSI MARIO", person.getDenominazione());
        assertEquals("RSSMRA70A01H501U", person.getCodiceFiscale());
        assertEquals("Roma", person.getComuneNascita());
        assertEquals("Residenza", person.getTipoIndirizzo());
        // cciaa inside schedaPersona is not mapped, and this getter gives an empty string rather
        // than null.
        assertEquals("", person.getCciaa());
    }

    @Test
    public void valuesSurviveTheProviderRoundTrip() throws Exception {
        Documento doc = parse("{datiDocumento:{token:'T1',dimFile:'3',type:'visura',variazioni:'si',companyInfo:{"
                + "denominazione:'ACME',indirizzo:'Via Roma 1',cciaa:'MI',nrea:'9',codiceFiscale:'CF',pec:'a@b.it',"
                + "descFormaGiuridica:'S.R.L.',numeroProtocollo:'P1',data:'2024 03 18 10:42:05'}}}");
        // The QR code and device path are not in the JSON, so they are set by hand to include
        // those columns in the round trip.
        doc.setQRCode("QR-1");
        doc.setPathPdfDevice("/sdcard/Download/RIQRCode/MI-9-1.pdf");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The returned URI ends with the new row's id, which the query and the id check below rely
        // on.
        Uri uri = resolver.insert(DocumentiProvider.CONTENT_URI_INSERT, doc.asValues());
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            Documento back = Documento.fromCursor(c);
            assertEquals(Long.valueOf(uri.getLastPathSegment()), back.getId());
            assertFalse(back.isError());
            ContentValues expected = doc.asValues();
            ContentValues actual = back.asValues();
            // _id is dropped from both sides because the parsed document has no stored id; every
            // other column must match.
            expected.remove("_id");
            actual.remove("_id");
            assertEquals(expected, actual);
            // descFormaGiuridica from the JSON comes back through getFormaGiuridica.
            assertEquals("S.R.L.", back.getFormaGiuridica());
        }
    }
}
