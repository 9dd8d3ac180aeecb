/*
 * Static factory for AlertDialogs, each themed dark or light according to night mode. buildError
 * turns a service error into a dialog, falling back to a generic message when the code is unknown
 * or not meant to be shown. The network, fatal and plain error dialogs all go through
 * createAlertDialog and differ only in whether they can be cancelled and in what their single
 * button does. The confirm dialogs use one listener for both buttons, and createInfiniteLoading
 * wraps WaitingDialog.
 */
package it.galtelio.mobile.android.riqrcode.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.model.Errore;
import it.galtelio.mobile.android.riqrcode.util.ErrorCode;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

public class CommonsDialog {

    /**
     * Private constructor: the class only offers static methods.
     */
    private CommonsDialog() {

    }

    /**
     * Looks up the service code in ErrorCode; a known, showable code gives a dialog with the
     * service's own message, anything else gives the generic dialog. Either way the dialog cannot
     * be cancelled.
     */
    public static AlertDialog buildError(final Activity act, Errore errore, DialogInterface.OnClickListener listenerOnClick) {
        // Recuperiamo il codice di errore dal servizio
        ErrorCode codError = ErrorCode.getError(errore.getCodiceErrore());

        // A null result means the code is not known, so control falls through to the generic
        // dialog.
        if (codError != null) {
            // Rimuovo il token di sessione se la sessione è scaduta
            if (codError == ErrorCode.SESSION_EXPIRED) {
                // An expired session also drops the stored session token before the dialog is
                // built.
                PrefsUtils.removePreferences(act, "IC_Token_memory");
            }

            // Se l'errore va mostrato (codice, messaggio, bottone), costruisco il dialog di errore partendo dal messaggio passatomi
            if (codError.isShow()) {
                AlertDialog.Builder alertDialogBuilder;
                if (Utility.isInNightMode(act)) {
                    alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(act, R.style.AlertDialogCustom));
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(act, R.style.AlertDialogCustomWhite));
                }
                alertDialogBuilder.setMessage(errore.getMessaggioErrore())
                        .setCancelable(false).setNeutralButton(R.string.error_button_recupero_dati, listenerOnClick);
                return alertDialogBuilder.create();
            }
        }
        Log.d("", "Errore imprevisto: impossibile creare popup di errore specifico, creo generico");
        AlertDialog.Builder alertDialogBuilder;
        if (Utility.isInNightMode(act)) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(act, R.style.AlertDialogCustom));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(act, R.style.AlertDialogCustomWhite));
        }
        // The second setMessage replaces the first, so the generic dialog shows the resource text,
        // not the service message.
        alertDialogBuilder.setMessage(errore.getMessaggioErrore()).setMessage(act.getString(R.string.error_message_recupero_dati))
                .setCancelable(false).setNeutralButton(R.string.error_button_recupero_dati, listenerOnClick);
        return alertDialogBuilder.create();
    }


    /**
     * Cancelable dialog whose button opens the system wireless settings.
     */
    public static Dialog createNetworkErrorDialog(final Context context, int title, int message, int button) {
        return createAlertDialog(context, title, message, button, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(i);
            }
        });
    }


    /**
     * Non-cancelable dialog whose button closes the given activity.
     */
    public static Dialog createFatalErrorDialog(final Activity activity, int title, int message, int button) {
        return createAlertDialog(activity, title, message, button, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
    }

    /**
     * Cancelable dialog with no listener, so its button only dismisses the dialog.
     */
    public static Dialog createErrorDialog(final Context ctx, int title, int message, int button) {
        return createAlertDialog(ctx, title, message, button, true, null);
    }

    /**
     * A null title leaves the dialog without a title; callers passing an int always set one.
     */
    public static AlertDialog createAlertDialog(Context con, Integer title, int message, int buttonTitle, boolean isCancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder;
        if (Utility.isInNightMode(con)) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustom));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustomWhite));
        }
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.setMessage(message)
                .setCancelable(isCancelable).setNeutralButton(buttonTitle, listener);

        return alertDialogBuilder.create();
    }

    public static final String TAG_DIALOG_WAITING = "it.galtelio.tag.waiting";

    /**
     * Resolves both strings now and passes the text to WaitingDialog, which restores it after
     * recreation.
     */
    public static DialogFragment createInfiniteLoading(Context ctx, int title, int message) {
        return new WaitingDialog(ctx.getString(title), ctx.getString(message));
    }

    /**
     * Passing -1 as the title tells the full overload to leave the title out.
     */
    public static AlertDialog createConfirmDialog(Activity con, int message, int buttonOk, int buttonCancel, DialogInterface.OnClickListener listener) {
        return createConfirmDialog(con, -1, message, buttonOk, buttonCancel, listener);
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument; a
     * title of -1 is skipped.
     */
    public static AlertDialog createConfirmDialog(Activity con, int title, int message, int buttonOk, int buttonCancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder;
        if (Utility.isInNightMode(con)) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustom));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustomWhite));
        }
        alertDialogBuilder.setMessage(con.getString(message))
                .setPositiveButton(con.getString(buttonOk), listener).setNegativeButton(con.getString(buttonCancel), listener);
        if (title != -1) {
            alertDialogBuilder.setTitle(title);
        }
        return alertDialogBuilder.create();
    }

    /**
     * Same as createConfirmDialog, but the message is a ready string instead of a resource id.
     */
    public static AlertDialog createConfirmDialogMessageString(Activity con, int title, String message, int buttonOk, int buttonCancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder;
        if (Utility.isInNightMode(con)) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustom));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(con, R.style.AlertDialogCustomWhite));
        }
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(con.getString(buttonOk), listener).setNegativeButton(con.getString(buttonCancel), listener);
        if (title != -1) {
            alertDialogBuilder.setTitle(title);
        }
        return alertDialogBuilder.create();
    }
}
