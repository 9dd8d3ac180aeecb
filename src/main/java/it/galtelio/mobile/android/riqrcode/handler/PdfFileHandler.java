package it.galtelio.mobile.android.riqrcode.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class PdfFileHandler implements ResponseHandler<byte[]> {
    private static final String TAG = PdfFileHandler.class.getSimpleName();

    private static final int BUFFER_SIZE = 1024;

    public static final String PDF_MEDIA_TYPE =  "application/pdf";

    @Override
    public byte[] handleResponse(HttpResponse httpResponse) throws IOException {
        // Read before the body so the media type can be checked after buffering. A response
        // without a Content-Type header is rejected like any other type.
        Header contentType = httpResponse.getFirstHeader("Content-Type");

        InputStream content = httpResponse.getEntity().getContent();
        byte[] buffer = new byte[BUFFER_SIZE];
        int dim = 0;
        //Effettuo il bufferin dello stream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Reads until end of stream and collects the whole body in memory.
        while ((dim = content.read(buffer)) != -1) {
            bos.write(buffer, 0, dim);
        }

        content.close();

        // Requires an exact match with "application/pdf". A value carrying parameters is rejected.
        // The body is already buffered, so the server's text can go into the exception message.
        if (contentType == null || !PDF_MEDIA_TYPE.equals(contentType.getValue())) {
            //Genero un eccezione
            throw new IOException("La risposta ricevuta non è un PDF: " + new String(bos.toByteArray()));
        }

        return bos.toByteArray();
    }
}
