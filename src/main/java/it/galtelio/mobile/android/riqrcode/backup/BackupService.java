/*
 * Runs an automatic database backup on a daily, weekly or monthly schedule chosen in preferences.
 * Each start checks at once and then through a CountDownTimer that restarts itself from onFinish,
 * so a check repeats every Constant.timerControlBackup milliseconds while the service lives.
 * verificaBackup stops the service when automatic backup is off, returns when the documents table
 * is empty, and otherwise calls effettuaBackup when today fits the schedule. effettuaBackup copies
 * the database through BackupUtlity, saves today's date and posts a notification.
 */
package it.galtelio.mobile.android.riqrcode.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.database.DbHelper;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.util.PrefsUtils;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class BackupService extends Service implements Handler.Callback {
	
	/**
	 * Used by onStartCommand, onFinish, effettuaBackup and onDestroy; null until the first start
	 * command.
	 */
	CountDownTimer controllaDate;

	public static void startBackupService(Context context) {
		context.startService(new Intent(context, BackupService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		verificaBackup();
		// A new start replaces the running timer, so only one repeating check runs.
		if (controllaDate != null) controllaDate.cancel();
		// Duration equals interval, so onTick does no useful work. onFinish checks again and
		// restarts the same timer, which turns it into a repeating check.
		controllaDate = new CountDownTimer(Constant.timerControlBackup, Constant.timerControlBackup) {
					public void onTick(long millisUntilFinished) {
						// Non utilizzato
					}
	
					public void onFinish() {
						verificaBackup();
						controllaDate.start();
					}
				}.start();

		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void createNotification(String messageNotification) {
		Intent intent = new Intent(BackupService.this, BackupService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification starts this service again, which runs a new check through
		// onStartCommand.
		PendingIntent pendingIntent = PendingIntent.getService(BackupService.this, 0, intent, 0);	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "backup")
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getResources().getString(R.string.backup_effettuato))
					.setContentText(messageNotification)
					.setAutoCancel(true).setOngoing(true)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingIntent);
			
	    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    // From Android 8 a notification is shown only on an existing channel.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(new NotificationChannel("backup", getString(R.string.backup), NotificationManager.IMPORTANCE_DEFAULT));
	    // The fixed id makes each new backup notification replace the previous one instead of
	    // stacking.
	    notificationManager.notify(112, builder.build());
	}

	public void verificaBackup() {
		try {
			// The preference is read on every check, so switching it off stops the service at the
			// next tick.
			boolean backupAttivo = PrefsUtils.readPreferences(this, "IC_AUTO_BACKUP_ON", false);			
			if (!backupAttivo) {
				stopService();
				return;
			}
			// Controllo numero documenti in db
			DbHelper dbHelper = new DbHelper(this);
			ArrayList<Documento> documenti = BackupUtlity.readAllDocument(dbHelper.getReadableDatabase());
			// An empty documents table ends the check without a backup.
			if (documenti != null && documenti.size() == 0) return;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached when reading the preference or the database above threw, since that error
		// is only logged.
		long selectedTag = PrefsUtils.readPreferences(this, Utility.sharedBackupSelezionato, -1L);
		if (selectedTag == Utility.tagGiornoValue){
			// Controllo data ultimo backup
			String dataUltimoBackup = PrefsUtils.readPreferences(this, Constant.dataUltimoBackupGiornaliero, "");
			// The daily schedule compares the saved date with today, so once a backup has been
			// saved for today, later ticks that day do nothing.
			boolean isBackupEffettuato = isBackupGiornalieroEffettuato(dataUltimoBackup);					
			if (!isBackupEffettuato) effettuaBackup();
			return;
		}		
		Calendar cal = Calendar.getInstance();
		// Se siamo a domenica effettuiamo il backup
		int day = cal.get(Calendar.DAY_OF_WEEK);

		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		// Monthly and weekly schedules consult no saved date, so every check that falls on the
		// first of the month, or on a Sunday, runs effettuaBackup.
		if (dayOfMonth == 1 && selectedTag == Utility.tagMeseValue) {
			effettuaBackup();
			return;
		}		
		// The weekly case needs the selection to equal both the Utility and the Constant weekly
		// tag.
		if (Utility.tagSettimanaleValue == selectedTag && day == Calendar.SUNDAY && selectedTag == Constant.tagSettimanaleValue) {
				effettuaBackup();			
		}	
	}

	public void effettuaBackup() {
		try {
			// The date is taken before copying, so the saved value is the day the backup started.
			String dataBackupGiornaliero = Utility.getCurrentDateString(Constant.dateFormat);
			BackupUtlity backupUtil = new BackupUtlity();
			// Backup returns "" when the copy fails: then no date is saved and no notification is
			// shown, so the next check tries again.
			if (backupUtil.Backup(this).isEmpty()) return;
			PrefsUtils.savePreferencesFromService(getBaseContext(), Constant.dataUltimoBackupGiornaliero, dataBackupGiornaliero);
		}
		catch (Exception e) {
			// On an error the timer is cancelled and started again, so the next check comes a full
			// interval later; the notification below is still posted.
			controllaDate.cancel();
			controllaDate.start();
			e.printStackTrace();
		}
		createNotification(getResources().getString(R.string.backup_effettuato));
	}

	/**
	 * Splits both strings on "-" and compares their first three fields as integers, returning true
	 * only when all three are equal. Because every field must match, their order in
	 * Constant.dateFormat does not change the result.
	 */
	public boolean isBackupGiornalieroEffettuato(String dataBackup) {
		if (Utility.isStringNullOrEmpty(dataBackup)) return false;
		String dataNow = Utility.getCurrentDateString(Constant.dateFormat);
		String dateBackupGiornoStr = Utility.tokenizerStringIntSelctor(dataBackup, "-", 1);
		String dateBackupMeseStr = Utility.tokenizerStringIntSelctor(dataBackup, "-", 2);
		String dateBackupAnnoStr = Utility.tokenizerStringIntSelctor(dataBackup, "-", 3);

		int giornoBk = Utility.getIntFromString(dateBackupGiornoStr);
		int meseBk = Utility.getIntFromString(dateBackupMeseStr);
		int annoBk = Utility.getIntFromString(dateBackupAnnoStr);

		String dateNowGiornoStr = Utility.tokenizerStringIntSelctor(dataNow, "-", 1);
		String dateNowMeseStr = Utility.tokenizerStringIntSelctor(dataNow, "-", 2);
		String dateNowAnnoStr = Utility.tokenizerStringIntSelctor(dataNow, "-", 3);

		int giornoNow = Utility.getIntFromString(dateNowGiornoStr);
		int meseNow = Utility.getIntFromString(dateNowMeseStr);
		int annoNow = Utility.getIntFromString(dateNowAnnoStr);

		int diffGiorno = giornoBk - giornoNow;
		int diffMese = meseBk - meseNow;
		int diffAnno = annoBk - annoNow;
		if (diffAnno != 0) return false;
		if (diffMese != 0) return false;
		if (diffGiorno != 0) return false;
		return true;
	}

	public void stopService() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Cancelling keeps onFinish from restarting the timer after the service is gone.
		if (controllaDate != null) controllaDate.cancel();
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message arg0) {
		return false;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding, so the service runs only when started.
		return null;
	}
}
