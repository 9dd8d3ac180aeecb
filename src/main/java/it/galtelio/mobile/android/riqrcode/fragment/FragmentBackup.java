/*
 * Shows the backup screen: a button that opens a file chooser to restore a backup, a button that
 * opens a dialog to email a backup, and a radio group that picks a daily, weekly or monthly backup
 * frequency. onCreateView inflates the layout, wires the buttons, installs the radio listener and
 * then checks the button that matches the stored preference. A frequency change stores the new
 * code under Utility.sharedBackupSelezionato and starts BackupService. Every handler uses the
 * ScanListActivity host that onAttach stores.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

public class FragmentBackup extends Fragment {


    public View view;

    Button btn_select_file,btn_send_backup;

    RadioButton radioGiorno,radioMese,radioSettimana;

    RadioGroup radioBackup;
    /**
     * Host stored by onAttach; it is null until the fragment is attached.
     */
    ScanListActivity activity;
    EditText editEmail;


    /**
     * Passes the restore-from-file action, with the host activity, to a static method of
     * ScanListActivity.
     */
    public View.OnClickListener onClickBacupFromFile = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ScanListActivity.startActivityPermissionChooserFile(activity);
        }
    };


    public View.OnClickListener onClickSendBackup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDialog(activity);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.backup_layout_fragment, container, false);
        // The listener is installed before setRadiButton checks the stored choice, so restoring
        // that choice fires the listener, which saves the same code again and starts
        // BackupService.
        getLayout(view);

        getLayoutRadioButton();

        setRadiButton();

        return view;

    }


    public void getLayout(View view) {

        btn_select_file = view.findViewById(R.id.btn_select_file);
        btn_send_backup = view.findViewById(R.id.btn_send_backup);

        btn_select_file.setOnClickListener(onClickBacupFromFile);
        btn_send_backup.setOnClickListener(onClickSendBackup);

    }

    public void showDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so back presses and outside taps don't close it. Only
        // btn_back dismisses it, and sending does not.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_send_email);

        // editEmail is kept in a field so inviaBackupToEmail can read it; it stays null until the
        // dialog has been shown once.
        editEmail = dialog.findViewById(R.id.edit_email);

        ImageView btn_back = dialog.findViewById(R.id.btn_back);

        Button btn_send_backup = dialog.findViewById(R.id.btn_send_backup);

        btn_send_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviaBackupToEmail();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();

    }


    /**
     * Does nothing unless the dialog's email field exists and holds non-empty text. It then builds
     * a backup through Utility.effettuaBackupGalteLio and emails the returned path only if that
     * path is non-empty.
     */
    public void inviaBackupToEmail() {

        if(editEmail!=null && !Utility.isStringNullOrEmpty(editEmail.getText().toString())) {

            String p12Path = Utility.effettuaBackupGalteLio(activity);

            if(!Utility.isStringNullOrEmpty(p12Path))
                Utility.sendEmailBackpChooseFile(editEmail.getText().toString(),p12Path,activity);

        }

    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a ScanListActivity.
        this.activity = (ScanListActivity) context;
    }

    private void getLayoutRadioButton() {

        radioBackup = (RadioGroup) view.findViewById(R.id.radio_backup);

        radioBackup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // radioGiorno, radioSettimana and radioMese are assigned in setRadiButton. The
                // listener fires only through setChecked calls made after they are assigned, or
                // later through user taps.
                if (i == radioGiorno.getId()) {

                    savePreferenceBackupAndRestartService(radioGiorno);

                } else if (i == radioSettimana.getId()) {

                    savePreferenceBackupAndRestartService(radioSettimana);

                } else if (i == radioMese.getId()) {

                    savePreferenceBackupAndRestartService(radioMese);

                }

            }
        });
    }

    /**
     * Picks the stored frequency code by comparing the button's displayed text with the string
     * resources. If the text matches none of them, nothing is stored, but BackupService is still
     * started.
     */
    public void savePreferenceBackupAndRestartService(RadioButton radioButton) {

        if (radioButton.getText().toString().equals(getResources().getString(R.string.radio_giorno)))
            PrefsUtils.savePreferences(activity, Utility.sharedBackupSelezionato, Utility.tagGiornoValue);
        else if (radioButton.getText().toString().equals(getResources().getString(R.string.radio_mese)))
            PrefsUtils.savePreferences(activity, Utility.sharedBackupSelezionato, Utility.tagMeseValue);
        else if (radioButton.getText().toString().equals(getResources().getString(R.string.radio_settimanale)))
            PrefsUtils.savePreferences(activity, Utility.sharedBackupSelezionato, Utility.tagSettimanaleValue);

        startServiceBackup();

    }
    public void startServiceBackup() {

        // Calling startService on a service that is already running delivers the intent again
        // instead of creating a second instance, so BackupService is told about each change.
        Intent serviceIntent = new Intent(activity, BackupService.class);
        activity.startService(serviceIntent);

    }

    public void setRadiButton() {

        radioGiorno = (RadioButton) view.findViewById(R.id.radioGiorno);
        radioSettimana = (RadioButton) view.findViewById(R.id.radioSettimana);
        radioMese = (RadioButton) view.findViewById(R.id.radioMese);

        // The stored code is read with -1 as the default, so when no preference is saved none of
        // the three buttons is checked. Each branch also unchecks the other two buttons
        // explicitly.
        long valoreSharedSelezionato = PrefsUtils.readPreferences(activity, Utility.sharedBackupSelezionato, -1L);

        if (valoreSharedSelezionato == Utility.tagGiornoValue) {
            radioGiorno.setChecked(true);
            radioMese.setChecked(false);
            radioSettimana.setChecked(false);
        } else if (valoreSharedSelezionato == Utility.tagSettimanaleValue) {
            radioGiorno.setChecked(false);
            radioMese.setChecked(false);
            radioSettimana.setChecked(true);
        } else if (valoreSharedSelezionato == Utility.tagMeseValue) {
            radioGiorno.setChecked(false);
            radioMese.setChecked(true);
            radioSettimana.setChecked(false);
        }

    }

}
