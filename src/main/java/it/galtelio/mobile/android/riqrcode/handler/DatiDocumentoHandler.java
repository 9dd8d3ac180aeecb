/*
 * Turns an HTTP response into a Documento: the body is read into a string in 1024-byte chunks,
 * parsed as a JSON object and handed to Documento.fromJSON. A body that is not valid JSON is
 * logged and yields null, while read errors propagate as IOException to the caller.
 */
package it.galtelio.mobile.android.riqrcode.handler;

import android.util.Log;

import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.util.http.HttpSimpleClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Implementazione del HandlerResponse per i dati di un Documento. I dati ricevuti vengono parsati e restituite in forma di Oggetto model
 */

public class DatiDocumentoHandler implements ResponseHandler<Documento> {
    private static final String TAG = DatiDocumentoHandler.class.getSimpleName();

    private static final int BUFFER_SIZE_RESPONSE = 1024;

    @Override
    public Documento handleResponse(HttpResponse httpResponse) throws IOException {
        Documento documento = null;

        try{
            String bodyResponse = HttpSimpleClient.httpResponseToString(httpResponse, BUFFER_SIZE_RESPONSE);

            Log.d(TAG, "Letta risposta da servizio " + bodyResponse);
            JSONObject json = new JSONObject(bodyResponse);
            documento = Documento.fromJSON(json);
        } catch (JSONException e) {
            Log.e(TAG, "Errore nel parsing della risposta di Dati Documento", e);
        }

        // Null when JSON parsing failed, so callers must check before use.
        return documento;
    }
}
