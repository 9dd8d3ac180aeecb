/*
 * Shows only the backup-frequency radio group. Each change stores the chosen code under
 * Utility.sharedBackupSelezionato and starts BackupService. On tablets it then asks the hosting
 * ScanListActivity's fragBackup to run settaPeriodoSelezionatoBackup. onCreateView inflates the
 * layout, installs the listener and then checks the stored choice. The host only has to be an
 * AppCompatActivity, except on the tablet path, which casts it to ScanListActivity.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.backup.BackupService;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

public class FragmentBackupDetail extends Fragment {


    public View view;

    RadioButton radioGiorno,radioMese,radioSettimana;

    RadioGroup radioBackup;
    /**
     * Stored by onAttach; the cast there requires an AppCompatActivity host.
     */
    AppCompatActivity activity;





    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Any failure while inflating or wiring is printed and swallowed. If inflation itself
        // fails, view keeps its previous value, which is null on first creation, and that value is
        // returned.
        try {
            view = inflater.inflate(R.layout.fragment_backup_detail, container, false);

            getLayoutRadioButton();

            setRadiButton();

        }catch (Exception e){
            e.printStackTrace();
        }

        return view;

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (AppCompatActivity) context;
    }

    /**
     * Chooses the code by matching the button text against the string resources. If the text
     * matches none of them, nothing is stored, but BackupService still starts.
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
    /**
     * Repeated calls redeliver the intent to a running BackupService rather than starting a second
     * instance.
     */
    public void startServiceBackup() {

        Intent serviceIntent = new Intent(activity, BackupService.class);
        activity.startService(serviceIntent);

    }


    /**
     * Does nothing unless Utility.isTablet returns true. On tablets it casts the host to
     * ScanListActivity, and any exception from the cast or the call is printed and ignored.
     */
    public void changeValoreTextFrequenzaBacupLocaleFragmentList() {
        try {
            if (Utility.isTablet(activity)) {
                ((ScanListActivity) activity).fragBackup.settaPeriodoSelezionatoBackup();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void getLayoutRadioButton() {

        radioBackup = (RadioGroup) view.findViewById(R.id.radio_backup);

        radioBackup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Saving runs before the refresh, so by the time fragBackup is asked to update,
                // the new code is already stored.
                if (i == radioGiorno.getId()) {

                    savePreferenceBackupAndRestartService(radioGiorno);

                    changeValoreTextFrequenzaBacupLocaleFragmentList();

                } else if (i == radioSettimana.getId()) {

                    savePreferenceBackupAndRestartService(radioSettimana);

                    changeValoreTextFrequenzaBacupLocaleFragmentList();

                } else if (i == radioMese.getId()) {

                    savePreferenceBackupAndRestartService(radioMese);

                    changeValoreTextFrequenzaBacupLocaleFragmentList();

                }

            }
        });
    }

    public void setRadiButton() {

        radioGiorno = (RadioButton) view.findViewById(R.id.radioGiorno);
        radioSettimana = (RadioButton) view.findViewById(R.id.radioSettimana);
        radioMese = (RadioButton) view.findViewById(R.id.radioMese);

        // The default of -1 leaves all three buttons unchecked when nothing is stored. The
        // listener is already installed, so checking the stored button here also saves it again,
        // starts BackupService and, on tablets, triggers the refresh.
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
