package it.galtelio.mobile.android.riqrcode.handler;

import android.util.Log;

import it.galtelio.mobile.android.riqrcode.model.Token;
import it.galtelio.mobile.android.riqrcode.util.http.HttpSimpleClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler per la registrazione del device da la risposta JSON per la recupero del ReturnURL
 */
public class RegisterDeviceHandler implements ResponseHandler<Token> {
    private static final String TAG = RegisterDeviceHandler.class.getSimpleName();

    private static final int BUFFER_SIZE_RESPONSE = 1024;

    public RegisterDeviceHandler() {

    }

    /**
     * Returns null when the body is not valid JSON. Read errors are thrown as IOException.
     */
    @Override
    public Token handleResponse(HttpResponse httpResponse) throws IOException {
        Token token = null;

        try{
            String bodyResponse = HttpSimpleClient.httpResponseToString(httpResponse, BUFFER_SIZE_RESPONSE);

            // Il corpo contiene il token: non viene scritto nel log
            Log.d(TAG, "Letta risposta da servizio");
            JSONObject json = new JSONObject(bodyResponse);
            token = Token.fromJSON(json);
        } catch (JSONException e) {
            Log.e(TAG, "Errore nel parsing della risposta a Register Device", e);
        }

        return token;
    }
}
