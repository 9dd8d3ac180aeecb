package it.galtelio.mobile.android.riqrcode.listener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import it.galtelio.mobile.android.riqrcode.R;

import java.io.File;

/**
 * Opens the local PDF given at construction with a viewer app, through a content URI of the app's
 * FileProvider, as DetailFragment.visualizzaDocumento does. It knows no document to update, so a
 * missing file only shows the not-found message.
 */
public class OpenPdfListener implements View.OnClickListener {

    private static final String TAG = OpenPdfListener.class.getSimpleName();

    private final String mPathPdf;

    public OpenPdfListener(String pathPdf) {
        this.mPathPdf = pathPdf;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        File file = new File(mPathPdf);
        if (!file.exists()) {
            Toast.makeText(context, R.string.error_message_file_non_trovato, Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match the FileProvider declared for the app.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Nessuna app per aprire il pdf " + mPathPdf, e);
        }
    }
}
