/*
 * Handles a dialog button press: on the positive button it deletes one stored document through the
 * content resolver, then closes the dialog whichever button was pressed.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import android.content.Context;
import android.content.DialogInterface;

import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;

/**
 * Listener per la cancellazione del documento
 */
public class DeleteDocumentoDialog implements DialogInterface.OnClickListener {

    private final Long mDocumentoId;
    private final Context mContext;

    public DeleteDocumentoDialog(Long idDocumento, Context context) {
        mDocumentoId = idDocumento;
        mContext = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            // The id is passed only as the single selection argument, with a null where clause;
            // any other button skips the delete.
            mContext.getContentResolver().delete(
                    DocumentiProvider.CONTENT_URI_DELETE,
                    null,
                    new String[]{mDocumentoId.toString()});

        }
        dialog.dismiss();
    }

}
