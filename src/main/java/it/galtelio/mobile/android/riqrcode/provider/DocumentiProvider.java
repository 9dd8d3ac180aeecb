package it.galtelio.mobile.android.riqrcode.provider;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.database.DbHelper;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.util.FileUtils;

import java.util.HashMap;
import java.util.Set;

/**
 * ContentProvider che fornisce l'accesso ai dati della tabella DOCUMENTI
 */

public class DocumentiProvider extends ContentProvider {

	/**
	 * E' il LOG di classe.
	 */
	private static final String TAG = "DocumentiProvider";

	/**
	 * Il percorso
	 */
	private static final String BASE_PATH = "riqrcode";

	/**
	 * L'autority è il simbolico nome della classe "provider"
	 */
	public static final String AUTHORITY = "it.galtelio.mobile.android.riqrcode";

	/**
	 * Content URI del provider
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY+ "/" + BASE_PATH);

	/**
	 * URI per la cancellazione del documento
	 */
	public static final Uri CONTENT_URI_DELETE = Uri.parse("content://"+ AUTHORITY + "/" + BASE_PATH + "/delete");
	
	/**
	 * URI per l'aggiornamento del documento.
	 */
	public static final Uri CONTENT_URI_UPDATE = Uri.parse("content://"+ AUTHORITY + "/" + BASE_PATH + "/update");
	
	/**
	 * E' l'URI per l'inserimento di un documento
	 */
	public static final Uri CONTENT_URI_INSERT = Uri.parse("content://"+ AUTHORITY + "/" + BASE_PATH + "/insert");

	/**
	 * MIME type that is realtive to all rows
	 */
	public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.documentos";

	/**
	 * MIME type that is relative to a single row
	 */
	public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.documento";

	/**
	 * E' il loader id utilizzato per interrogare il provider degli attributi
	 */
	public static final int LOADER_ID = 958821193;

	// UriMatching code
	private static final int INDICATOR_SELECT_DOCUMENTI = 20;
	private static final int INDICATOR_DOCUMENTO            = 10;
	private static final int INDICATOR_UPDATE_DOCUMENTO      = 55;
	private static final int INDICATOR_DELETE_DOCUMENTO      = 77;
	private static final int INDICATOR_INSERT_DOCUMENTO      = 33;

	/**
	 * Lo UriMatcher pattern
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Istanza del gestore del DB
	 */
	private DbHelper mDbHelper;


	static {
		// The bare path lists documents and "/#" matches only a numeric last segment, so
		// "/delete", "/update" and "/insert" never reach the single-document query. Insert, update
		// and delete each accept only their own path and reject the base URI.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, INDICATOR_SELECT_DOCUMENTI);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", INDICATOR_DOCUMENTO);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/delete", INDICATOR_DELETE_DOCUMENTO);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/update", INDICATOR_UPDATE_DOCUMENTO);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/insert", INDICATOR_INSERT_DOCUMENTO);
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new DbHelper(getContext());
		return true;
	}

	/**
	 * SELECT
	 * 
	 * Columns        : in base al tipo di utilizzo potremmo interessarci solo di alcuni dati e non di tutte le colonne
	 * Selection      : è il vero e proprio WHERE della nostra clausola, critero di estrazione ad es. COLONNA1 = ? 
	 * SelectionArgs  : gli argomenti della selection.
	 * SortOrder      : permette di specificare l'ordine in cui vengono recuperati i dati ASC / DESC
	 **/
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor queryCursor = null;

		// Verification of uri
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDbHelper.getReadableDatabase();

		switch (uriType) {
		case INDICATOR_SELECT_DOCUMENTI:
			// The caller's selection and sort order are passed to SQL as given; only selectionArgs
			// are bound as parameters.
			queryCursor = sqlDB.query("DOCUMENTI", projection,selection, selectionArgs, null, null, sortOrder);
			Log.d(TAG, "Trovati i documenti "+queryCursor.getCount());

			break;

		case INDICATOR_DOCUMENTO:
			// Selects the document by the ID in the last path segment
			String lastId = uri.getLastPathSegment();
			
			Log.d(TAG, "Seleziono il documento "+lastId);

			// The single-row query ignores the caller's projection, selection and sort order. The
			// id from the path is bound as an argument, e.g. ".../riqrcode/42" selects the row
			// with _id 42.
			queryCursor = sqlDB.query(
					"DOCUMENTI",
					DbMapping.getColumns(),
					DbMapping._id.name()+"= ?",
					new String[] {
						lastId
					},
					null,
					null,
					null
					);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Make sure that potential listeners are getting notified
		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return queryCursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The ids to remove come only from selectionArgs, and the selection argument is ignored.
		// selectionArgs must be non-null because its length is read at once.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		int rowsDeleted = 0;
		HashMap<Integer,String> fileToDelete=new HashMap<Integer,String>();
		String idList="";

		if (selectionArgs.length>0){
			// Builds one placeholder per id, e.g. three ids give "?,?,?". The multi-row delete
			// below reuses the same list.
			for (int i=0; i < selectionArgs.length; i++) 
				idList+=idList==""?"?":",?";
			// The file paths are read before the rows are deleted, because afterwards the rows
			// holding them are gone.
			Cursor c=sqlDB.query(
					"DOCUMENTI",
					DbMapping.getColumns(),
					DbMapping._id.name()+" IN ("+idList+")",
					selectionArgs,
					null,
					null,
					null);
			while(c.moveToNext()){
				fileToDelete.put(c.getInt(c.getColumnIndex(DbMapping._id.name())),
						c.getString(c.getColumnIndex(DbMapping.pathPdfDevice.name())));
			}
			c.close();
		}
		
		String uriId=null;
		switch (uriType) {

		//DELETE
		case INDICATOR_DELETE_DOCUMENTO:
			// A single id uses "= ?" and several ids use the IN list built above.
			if (selectionArgs.length==1){
				Log.i(TAG,"Richiesta DELETE "+selectionArgs[0]);
				rowsDeleted = sqlDB.delete("DOCUMENTI",
						DbMapping._id.name()+ "= ?",
						selectionArgs);
			}else{
				uriId=TextUtils.join(",", selectionArgs);
				Log.i(TAG,"Richiesta DELETE multipla di "+uriId);
				rowsDeleted = sqlDB.delete("DOCUMENTI",
						DbMapping._id.name()+ " IN ("+idList+")",
						selectionArgs);
			}
			break;
			//ERROR
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Files, change notification and the backup request are handled only when at least one row
		// was removed. Null paths are skipped, and file errors are swallowed, so the row count is
		// still returned and listeners are still notified.
		if (rowsDeleted>0){
			
			try{
				for(Integer key : fileToDelete.keySet()){
					if (fileToDelete.get(key)!=null) 
						FileUtils.deleteFile(fileToDelete.get(key));
				}
			}catch (Exception e) {
				
			}
			// The notification goes to the "/delete" URI. Observers of CONTENT_URI receive it only
			// if they registered for descendants.
			getContext().getContentResolver().notifyChange(uri, null);
			dataChanged();
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsUpdate=0;

		// Rows are always matched by _id, and the selection argument is ignored. selectionArgs
		// must hold exactly one id: the first is logged and "= ?" binds only one.
		Log.d(TAG,"Richiesto UPDATE "+selectionArgs[0]);

		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		switch (uriType) {
			case INDICATOR_UPDATE_DOCUMENTO:
				rowsUpdate = sqlDB.update(
					"DOCUMENTI", 
					values,
					DbMapping._id.name()+ "= ?",
					selectionArgs
				);
				break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The update count is never negative, so listeners are notified even when no row matched.
		// Unlike insert and delete, no backup is requested here.
		if(rowsUpdate>=0)getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdate;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		Long id = 0L;
		Log.d(TAG,"Richiesta INSERT");

		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		switch (uriType) {
			case INDICATOR_INSERT_DOCUMENTO:
				id = sqlDB.insert("DOCUMENTI", null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure, and callers then get Uri.EMPTY rather than
		// null. On success the URI is the base path plus the id, e.g. ".../riqrcode/17", which the
		// "/#" query pattern answers.
		if(id>=0){
			getContext().getContentResolver().notifyChange(uri, null);
			dataChanged();
			return Uri.withAppendedPath(CONTENT_URI, id.toString());
		}else{
			return Uri.EMPTY;
		}
	}

	@Override
	public String getType(Uri uri) {
		int indicator = sURIMatcher.match(uri);
		switch (indicator) {
		case INDICATOR_SELECT_DOCUMENTI:
			return MIME_TYPE_DIR;
		case INDICATOR_DOCUMENTO:
		// The action URIs report the single-item type.
		case INDICATOR_INSERT_DOCUMENTO:
		case INDICATOR_UPDATE_DOCUMENTO:
		case INDICATOR_DELETE_DOCUMENTO:

			return MIME_TYPE_ITEM;
		default:
			throw new IllegalArgumentException("L'Uri "+uri+" non è riconosciuta");
		}
	}

	/**
	 * Closes the database; the next call reopens it. BackupUtlity.restoreDatabase calls this
	 * before it overwrites the file, so no connection keeps pages of the replaced database.
	 */
	@Override
	public void shutdown() {
		mDbHelper.close();
	}

	/**
	 * Notifica al sistema per il backup dei dati..
	 */
	private void dataChanged() {
        // This only asks the system to schedule a backup. It runs after insert and delete.
        BackupManager bm = new BackupManager(getContext());
        bm.dataChanged();
    }
}
