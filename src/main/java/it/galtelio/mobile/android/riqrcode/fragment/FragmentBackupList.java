/*
 * Backup screen fragment that loads the auto-backup setting and the chosen backup period, then
 * wires buttons to create, restore or email a backup. Creating a backup checks that the host's
 * scan list has entries and that write permission is granted. It then asks BackupUtlity for a
 * file, stores the current date as the last backup, and offers the file through a share chooser.
 * Restoring passes through a confirmation dialog and a read-permission check before a file chooser
 * opens. The host activity is stored in onAttach and used by most methods, so it must be attached
 * before onCreateView runs.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.BackupDetailActivity;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.backup.BackupUtlity;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

import java.io.File;

public class FragmentBackupList extends Fragment {
	public View view;
	SwitchCompat switchCompatAutomatico;
	TextView text_periodo_selezionato_backup;
	Button btn_esegui_backup, btn_ripristina_Backup;
	EditText editEmail;
	/**
	 * Host stored in onAttach; it stays null until then, and the preference, toast and dialog
	 * calls here all read it.
	 */
	AppCompatActivity activity;
	/**
	 * Path returned by the latest BackupUtlity.Backup call; it is read only inside saveBackup.
	 */
	String fileName;
	/**
	 * Phone-only entry to the backup frequency screen; on tablets it gets no click listener.
	 */
	LinearLayout linear_frequenza_backup;
	ImageView arrow_detail;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure while binding views is printed, and the view, possibly only partly wired, is
		// still returned.
		try {
			view = inflater.inflate(R.layout.fragment_backup, container, false);
			linear_frequenza_backup = (LinearLayout) view.findViewById(R.id.linear_frequenza_backup);
			switchCompatAutomatico = (SwitchCompat) view.findViewById(R.id.switchAutomatico);
			switchCompatAutomatico.setOnClickListener(onClickListener);
			text_periodo_selezionato_backup = (TextView) view.findViewById(R.id.text_periodo_selezionato_backup);
			// Must run after text_periodo_selezionato_backup is looked up, because it writes into
			// that TextView.
			settaPeriodoSelezionatoBackup();
			arrow_detail = (ImageView) view.findViewById(R.id.arrow_detail);
			btn_esegui_backup = (Button) view.findViewById(R.id.btn_esegui_backup);
			btn_esegui_backup.setOnClickListener(onClickBackup);
			btn_ripristina_Backup = (Button) view.findViewById(R.id.btn_ripristina_Backup);
			btn_ripristina_Backup.setOnClickListener(onClickRipristinaBackup);
			view.findViewById(R.id.btn_send_backup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(activity);
				}
			});
			// On tablets the row is not clickable, and its arrow is hidden with INVISIBLE, which
			// keeps the arrow's space in the layout.
			if (!Utility.isTablet(activity))
				linear_frequenza_backup.setOnClickListener(onClickFrequenzaGiornaliera);
			else
				arrow_detail.setVisibility(View.INVISIBLE);


               // The switch mirrors IC_AUTO_BACKUP_ON, default false, each time the view is built;
               // onClickListener writes it back on each tap.
               if(PrefsUtils.readPreferences(activity, "IC_AUTO_BACKUP_ON", false)){
	               switchCompatAutomatico.setChecked(true);
               }else{
	               switchCompatAutomatico.setChecked(false);
               }

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return view;
	}
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only switchCompatAutomatico uses this listener, so the cast holds, and a
			// CompoundButton has already toggled when its click fires, so isChecked is the new
			// state.
			SwitchCompat view = (SwitchCompat)v;
			if(view != null){
				PrefsUtils.savePreferences(activity, "IC_AUTO_BACKUP_ON", view.isChecked());
			}
		}
	};
	public View.OnClickListener onClickRipristinaBackup = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopAlertBackup();

		}
	};
	public View.OnClickListener onClickFrequenzaGiornaliera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openActivityDetailBackup();
		}
	};
	/**
	 * The detail screen opens only while auto backup is on, and its result returns to this
	 * fragment under Constant.intentBackupActivity; otherwise a centred toast asks the user to
	 * enable it.
	 */
	public void openActivityDetailBackup(){
		if (switchCompatAutomatico.isChecked()) {
			Intent intentDetailBackup = new Intent(activity, BackupDetailActivity.class);
			startActivityForResult(intentDetailBackup, Constant.intentBackupActivity);
		} else {
			Toast toast = Toast.makeText(activity, getResources().getString(R.string.backup_automatico_enable), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	/**
	 * When read permission is missing it is requested and the method returns, so the user must tap
	 * restore again after granting it; both branches open the chooser through the same static
	 * ScanListActivity helper.
	 */
	public void startActivityPermissionChooserFile(){
		try{
			if(activity instanceof ScanListActivity){
				if(!((ScanListActivity)activity).checkPermissionForReadExtertalStorage()) {
					Utility.requestPermissionForReadExtertalStorage(activity);
					return;
				}else {
					ScanListActivity.startActivityPermissionChooserFile(activity);
				}
			}else{
				if(!((BackupDetailActivity)activity).checkPermissionForReadExtertalStorage()) {
					Utility.requestPermissionForReadExtertalStorage(activity);
					return;
				}else {
					ScanListActivity.startActivityPermissionChooserFile(activity);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * With a ScanListActivity host, the three checks run in order so none dereferences null: no
	 * scan fragment, no adapter, or an adapter whose getCount() is 0 each end with the
	 * backup_empty toast and no file.
	 */
	public void saveBackup(){
		if(activity instanceof ScanListActivity){
			if(((ScanListActivity)activity).scanFragment == null){
				Toast.makeText(activity, getResources().getString(R.string.backup_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			if(((ScanListActivity)activity).scanFragment.getListAdapter()== null){
				Toast.makeText(activity, getResources().getString(R.string.backup_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			if(((ScanListActivity)activity).scanFragment.getListAdapter().getCount()== 0){
				Toast.makeText(activity, getResources().getString(R.string.backup_empty), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// isVerificaPermessiInScrittura is true only for a ScanListActivity host that already
		// holds write permission, so with any other host Backup is never reached.
		if(!isVerificaPermessiInScrittura()){
			// permesso di scrittura richiesto: il backup verrà rieseguito dall'utente
			return;
		}

		// The last-backup date is saved only when Backup made a file, before it is shared.
			BackupUtlity backupUtlity = new BackupUtlity();
			fileName = backupUtlity.Backup(activity);
			// A failure while formatting or saving the date, or while sharing, is shown as a toast
			// with the exception text.
			try {
				if(!Utility.isStringNullOrEmpty(fileName)){
					// The date is formatted with Constant.dateFormat and stored under the key
					// Constant.dataUltimoBackupGiornaliero.
					String currnetDateServer =  Utility.getCurrentDateString(Constant.dateFormat);
					PrefsUtils.savePreferencesFromService(activity, Constant.dataUltimoBackupGiornaliero, currnetDateServer);
					onShareFile(new File(fileName),activity);
				}
			}catch(Exception e){
				Toast.makeText(activity, e.toString(),Toast.LENGTH_SHORT).show();
			}

	}
	public View.OnClickListener onClickBackup = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveBackup();
		}
	};
	/**
	 * The dialog's only action is OK, because the second label is R.string.empty_string; OK starts
	 * the permission check and the chooser, then dismisses.
	 */
	public void showPopAlertBackup() {
        CommonsDialog.createConfirmDialog(activity, R.string.backup, R.string.alert_backup,
                R.string.confirm_ok, R.string.empty_string, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        startActivityPermissionChooserFile();
                        dialog.dismiss();
                    }
                }).show();
    }
	/**
	 * When write permission is missing it is requested and false is returned, so the caller stops
	 * and the user has to start the backup again.
	 */
	public boolean isVerificaPermessiInScrittura(){
			if(activity instanceof ScanListActivity){
				ScanListActivity scanListActivity = (ScanListActivity)activity;
				if(scanListActivity != null){
					if(scanListActivity.checkPermissionForWriteExtertalStorage()){
						return true;
					}else{
							try {
								Utility.requestPermissionForWriteExtertalStorage(activity);
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				}
			}
			return false;
	}

	/**
	 * The authority must match a FileProvider declared for the app, otherwise getUriForFile throws
	 * IllegalArgumentException, which saveBackup shows as a toast; the flag lets the receiving app
	 * read the URI, and the MIME type decides which apps the chooser lists.
	 */
	private void onShareFile(File backupFile, Activity activity) {
		Uri uri = FileProvider.getUriForFile(activity, "it.galtelio.mobile.android.riqrcode.provider", backupFile);
		Intent intentShareFile = new Intent();
		intentShareFile.setAction(Intent.ACTION_SEND);
		intentShareFile.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.descrizione_send_backup_email));
		intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
		intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intentShareFile.setType("image/*");

		startActivity(Intent.createChooser(intentShareFile, "Share..."));
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a ScanListActivity; with any other host this cast throws
		// ClassCastException.
		this.activity = (ScanListActivity) context;
	}

	/**
	 * The dialog is untitled and cannot be cancelled, so only the back icon closes it; the send
	 * button calls inviaBackupToEmail and leaves the dialog open.
	 */
	public void showDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.alert_send_email);
		editEmail = (EditText) dialog.findViewById(R.id.edit_email);
		ImageView btnBack = (ImageView) dialog.findViewById(R.id.btn_back);
		Button btnSendEmail = (Button) dialog.findViewById(R.id.btn_send_backup);
		btnSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviaBackupToEmail();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();



	}
	public void settaPeriodoSelezionatoBackup(){
		// The default of -1, like any value other than the three tags, leaves the label text from
		// the layout unchanged.
		long backupSelezionato = PrefsUtils.readPreferences(activity, Utility.sharedBackupSelezionato, -1L);
		if (backupSelezionato == Utility.tagGiornoValue) {
			text_periodo_selezionato_backup.setText(activity.getResources().getString(R.string.radio_giorno));
		} else if (backupSelezionato == Utility.tagSettimanaleValue) {
			text_periodo_selezionato_backup.setText(activity.getResources().getString(R.string.radio_settimanale));
		} else if (backupSelezionato == Utility.tagMeseValue) {
			text_periodo_selezionato_backup.setText(activity.getResources().getString(R.string.radio_mese));
		}
	}
	/**
	 * Nothing happens while the address field is empty. Otherwise a backup string is built with
	 * Utility.effettuaBackupGalteLio, and only a non-empty result is passed with the address to
	 * Utility.sendEmailBackpChooseFile.
	 */
	public void inviaBackupToEmail(){
		if (editEmail != null && !Utility.isStringNullOrEmpty(editEmail.getText().toString())) {
			String backup = Utility.effettuaBackupGalteLio(activity);
			if (!Utility.isStringNullOrEmpty(backup)) {
				Utility.sendEmailBackpChooseFile(editEmail.getText().toString(), backup, activity);
			}
		}
	}
}
