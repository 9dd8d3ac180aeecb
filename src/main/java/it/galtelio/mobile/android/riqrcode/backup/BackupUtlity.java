/*
 * Copies the app's SQLite database file to and from backup files. Backup streams the live database
 * into a file named nameBackup plus the current date, inside the folder from
 * Utility.getStringGalteLio, and returns that path, or an empty string on any error.
 * restoreDatabase shuts down the documents content provider, overwrites the database file with the
 * chosen backup, and then clears the stored PDF path of every document through
 * updateTableDocument. readAllDocument loads every row of DOCUMENTI and closes the database it
 * receives.
 */
package it.galtelio.mobile.android.riqrcode.backup;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.database.DbHelper;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class BackupUtlity {

	public static String nameBackup = "db_bakcup_date_";

	/**
	 * The path is returned only after both streams are closed, so callers can treat an empty
	 * string as the only failure signal.
	 */
	public String Backup(Context context) {
		try {
			String originalPathDb = context.getDatabasePath("REIM_APP_QR_CODE_DB").getAbsolutePath();
			File originalFile = new File(originalPathDb);
			FileInputStream in = new FileInputStream(originalFile);
			String dataNow = Utility.getCurrentDateString(Constant.dateFormat);			
			String newPath = Utility.getStringGalteLio(context)+"/"+nameBackup+dataNow;

			// Open the empty db as the output stream
			OutputStream out = new FileOutputStream(newPath);

			// Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			// Close the streams
			out.flush();
			out.close();
			in.close();

			return newPath;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * FileOutputStream truncates the destination on open, so a shorter backup leaves no trailing
	 * bytes of the old database; both channels are closed even when the transfer throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			source.transferTo(0, source.size(), destination);
		}
		finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	public static void restoreDatabase(Activity act, String backupDb) {
		String originalPathDb = act.getDatabasePath("REIM_APP_QR_CODE_DB").getAbsolutePath();
		try {
			File originalFile = new File(originalPathDb);  // db attuale
			File backupFile= new File(backupDb);   	  // db di backup da ripristinare
			// The order matters: the provider is shut down and released before the file is
			// overwritten, and the table update runs only after the copy.
			ContentProviderClient client = act.getContentResolver().acquireContentProviderClient(DocumentiProvider.AUTHORITY);
			client.getLocalContentProvider().shutdown();
			client.release();
 			copyFile(backupFile, originalFile);
 			updateTableDocument(act);
 			
		}
		catch (IOException ex){
			// Only IOException is caught here, and its text is shown to the user.
			Toast.makeText(act.getBaseContext(), ex.toString(), Toast.LENGTH_LONG).show();
		 }
	}
	
	/**
	 * Clears pathPdfDevice on every restored row, so DocumentoCursorAdapter shows each restored
	 * document as not yet downloaded.
	 */
	public static void updateTableDocument(Activity activity) {
		try {
			DbHelper dbHelper = new DbHelper(activity);
			ArrayList<Documento> documenti = readAllDocument(dbHelper.getReadableDatabase());
			if(documenti!=null){
				if(documenti.size()>0){
					for (int i = 0; i < documenti.size(); i++) {
						ContentValues values = documenti.get(i).asValues();
						values.put(DbMapping.pathPdfDevice.name(), "");
						// readAllDocument closed the database it read from, so the handle is
						// requested again for each update.
						dbHelper.getReadableDatabase().update("DOCUMENTI", values, "_id = ?", new String[] { documenti.get(i).getId() + "" });
					}
				}
			}
			dbHelper.getReadableDatabase().close();
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Rows for which Documento.fromCursor returns null are skipped. The given database is closed
	 * before returning, so callers must not use it afterwards.
	 */
	public static ArrayList<Documento> readAllDocument(SQLiteDatabase db) {
		Cursor cursor = null;
		ArrayList<Documento> resultDb = new ArrayList<Documento>();

		String query = "select * from DOCUMENTI";
		cursor = db.rawQuery(query, null);
		while (cursor.moveToNext()) {
			Documento d = Documento.fromCursor(cursor);
			if (d != null) {
				resultDb.add(d);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return resultDb;
	}
}
