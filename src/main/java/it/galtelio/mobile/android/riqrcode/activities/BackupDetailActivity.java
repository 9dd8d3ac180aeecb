/*
 * Shows the backup detail screen. onCreate picks a dark or light theme from the night-mode check,
 * drops the title and action bar, inflates the layout and hands a new FragmentBackupDetail to a
 * Utility helper for the container. The back arrow and the system back both end in
 * onBackupSelected, which sets the result and finishes. Every activity result is passed on to a
 * Utility handler for choosing a backup file.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.fragment.FragmentBackupDetail;
import it.galtelio.mobile.android.riqrcode.util.Utility;

public class BackupDetailActivity extends AppCompatActivity {
    ImageView btn_back;
    LinearLayout container_backup_detail;
    FragmentBackupDetail detailFragmentBackup;
    public static String isEnableAutomatici;



    /**
     * Grants true only on API 23 (M) and later, and only when READ_EXTERNAL_STORAGE is granted; on
     * older versions it returns false without checking anything.
     */
    public boolean checkPermissionForReadExtertalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        if(Utility.isInNightMode(this)) {
            setTheme(R.style.darkTheme);
        }
        else {
            setTheme(R.style.light);
        }
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // getSupportActionBar returns null when the theme has no action bar; the
            // NullPointerException from that case is swallowed and the screen goes on.
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(onClickBack);


        container_backup_detail = (LinearLayout) findViewById(R.id.container_backup_detail);
        detailFragmentBackup = new FragmentBackupDetail();
        // Utility receives the fragment, the container's view id and the fragment manager, and
        // places the fragment in that container.
        Utility.eseguiTransactionFragment(detailFragmentBackup, container_backup_detail.getId(), getSupportFragmentManager());
    }


    View.OnClickListener onClickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackupSelected();
        }
    };

    /**
     * The result is set with an empty Intent before finish, so the caller gets
     * Constant.intentBackupActivity as its result code and no extras.
     */
    public void onBackupSelected() {
        Intent t = new Intent();
        setResult(Constant.intentBackupActivity, t);
        finish();
    }

    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        // Results are forwarded whatever their request or result code, together with this
        // activity, so Utility decides which ones it handles.
        Utility.onActResultFromChooseFileBackup(this, inRequestCode, inResultCode, inData);
    }

    @Override
    public void onBackPressed() {
        // Both back paths go through onBackupSelected, so either one reports result code 7 to the
        // caller; it runs first, as a result set after finish is not sent.
        onBackupSelected();
        super.onBackPressed();
    }
}
