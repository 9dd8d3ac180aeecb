/*
 * Static helpers shared across the app, plus one instance HMAC method. Path helpers chain:
 * getEternalStorageForAllVersion picks the external root, getStringGalteLio appends the folder
 * named by Constant.galteLioString, and createFolderGalteLio makes sure that folder exists before
 * creaZipFiles and effettuaBackupGalteLio write into it. String and view-tag parsers fall back to
 * -1 or null instead of throwing. The dark-mode choice is shared through the "IC_DARKMODEON"
 * preference: settaDarkMode writes it and restarts into ScanListActivity, and configuraDarkMode
 * reads it when an activity starts. The public static fields are mutable state that every caller
 * sees.
 */
package it.galtelio.mobile.android.riqrcode.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.backup.BackupUtlity;
import it.galtelio.mobile.android.riqrcode.constant.Constant;
import it.galtelio.mobile.android.riqrcode.model.FileSelcted;
import it.galtelio.mobile.android.riqrcode.model.Playload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/***
 *
 *
 * Classe di utilittaà generale
 * con helper statici
 * in modo di poter accedere da qualsiasi classe
 * Fornisce utility vari es utility per operare con i file
 */

public class Utility {
  /**
   * Used as raw bytes (platform default charset) for the HS256 signature in both token builders,
   * so changing it changes every token they produce.
   */
  public static final String keyJwt = "YOUR_JWT_SECRET";
  /**
   * Not final: zip reads it on each call to size both its read buffer and the BufferedInputStream,
   * so any assignment elsewhere changes how zip buffers its reads.
   */
  public static  int BUFFER_SIZE = 128;
  /**
   * Preference key strings whose values equal their own field names.
   */
  public static String sharedBackupSelezionato = "sharedBackupSelezionato";
  public static String sharedGiornoUltimoBackup = "sharedGiornoUltimoBackup";
  /**
   * Passed as the request codes of the two permission requests below, so a result handler can tell
   * which request produced the result.
   */
  public static int READ_STORAGE_PERMISSION_REQUEST_CODE = 12;
  public static int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 13;
  /**
   * Three distinct positive codes; getIntFromView returns -1 for a missing or bad tag, so that
   * case matches none of them.
   */
  public static int tagGiornoValue =1;
  public static int tagSettimanaleValue =3;
  public static int  tagMeseValue =2;

  /**
   * Passes the application context, so the returned preferences object never keeps a reference to
   * an activity.
   */
  public static SharedPreferences getPrefrences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  /**
   * Parses the view's tag as text, so a String tag "3" and an Integer tag 3 both give 3. A null
   * view, a null tag or a tag like "abc" all give -1, which cannot be told apart from a real tag
   * of -1.
   */
  public static int getIntFromView(View view){
    if(view == null)
      return -1;
    int viewTag=-1;

    try {
      Object tag= view.getTag();
      if (tag!=null){
        viewTag=Integer.parseInt(tag.toString());
      }
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return viewTag;
  }

  /**
   * Zip del contenuto dei file specificati.
   *
   * @param files Gli indirizzi dei file da zippare
   * @param zipFile Il nome del file zip risultato
   * @throws IOException se la compressione fallisce
   */
  public static void zip(String[] files, String zipFile) throws IOException {
    // Kept outside the loop so the inner finally closes the stream opened for the current file.
    BufferedInputStream origin = null;
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
        new FileOutputStream(zipFile)));
    try {
      byte data[] = new byte[BUFFER_SIZE];

      for (int i = 0; i < files.length; i++) {
        FileInputStream fi = new FileInputStream(files[i]);
        origin = new BufferedInputStream(fi, BUFFER_SIZE);
        try {
          // Only the part after the last "/" becomes the entry name, so "/a/x.txt" is stored as
          // "x.txt". Two inputs with the same file name in different folders give a duplicate
          // entry name, which ZipOutputStream rejects with a ZipException.
          ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
          out.putNextEntry(entry);
          int count;

          while ((count = origin.read(data, 0, BUFFER_SIZE))
              != -1) {
            out.write(data, 0, count);
          }
        }
        finally {
          origin.close();
        }
      }
    }
    finally {
      // Closing the ZipOutputStream also writes the archive's central directory, so the file is
      // not a valid zip until this runs.
      out.close();
    }
  }

  /**
   * Precondition: _targetLocation must end with a separator. Entry paths are joined to it by plain
   * concatenation, so "/dir" plus "a.txt" becomes "/dirа.txt", which fails the containment check
   * and is skipped.
   */
  public static void unzip(String _zipFile, String _targetLocation) throws IOException {


    //Crea una directory su disco
    File unzipDirectory = new File(_targetLocation);
    if (!unzipDirectory.isDirectory())
      unzipDirectory.mkdirs();

    //apri lo zip file per la lettura dello stream
    ZipInputStream zipStream = new ZipInputStream(new FileInputStream(_zipFile));
    try {
      ZipEntry entry = null;
      //cilca per tutti i files e le cartelle nello zip file
      while ((entry = zipStream.getNextEntry()) != null)
      {
        String entryName = entry.getName();
        // Example: target "/data/out/" and entry "sub/a.txt" give "/data/out/sub/a.txt".
        String outputPath = _targetLocation+  entryName;

        //salta le voci che finirebbero fuori dalla directory di destinazione
        if (!new File(outputPath).getCanonicalPath().startsWith(new File(_targetLocation).getCanonicalPath() + File.separator))
          continue;

        //abbiamo a che fare o con direcotry folder o con files
        if (entry.isDirectory())
        { //crea la directory al disco
          File unzipEntryDirectory = new File(outputPath);
          if (!unzipEntryDirectory.isDirectory())
            unzipEntryDirectory.mkdirs();
        } else
        { //crea il file al disco e scrive il contenuto del file su disco
          // Opened with append=false, so an existing file with the same name is overwritten. It is
          // written one byte at a time straight from the zip stream.
          FileOutputStream fileOutputStream = new FileOutputStream(outputPath, false);
          try
          {
            int x;
            while ((x = zipStream.read()) != -1)
              fileOutputStream.write(x);
          } finally
          {
            fileOutputStream.close();
          }

          //chiudi l'entry del file su zip
          zipStream.closeEntry();
        }
      }
    }
    finally {
      zipStream.close();
    }
  }

  /**
   * Equivalent to value == null || value.isEmpty(); whitespace-only strings count as non-empty.
   */
  public static boolean isStringNullOrEmpty(String value){
   if(value==null)
     return true;
   else if (value.length()==0)
     return true;

   return false;

  }

  /*** Controlla  se la stringa corrente = a Non disponibile
  **/

  public static boolean isStringNonDisiponibile(String value,Context contenxt){
     // Null or empty input is treated as "not available" too.
     if ( isStringNullOrEmpty(value) == true)
       return true;

     final String nonDisponibileStr="Non disponibile";
    if (value.toLowerCase().equals(nonDisponibileStr.toLowerCase()) == true)
      return true;

    // Also matches the localized resource text, case-insensitively, so the check works in whatever
    // language the device uses.
    if (value.toLowerCase().equals(contenxt.getResources().getString(R.string.non_disponibile).toLowerCase()) ==true)
      return true;


    return false;

  }

  /*** Ritorna il path delle directory dove poer salvare i dati per tutte le versioni di Android **/

  public static String getEternalStorageForAllVersion(Context context){
    String path = "";

    if(context==null)
      return path;
    try {
      // From API 30 the app-specific external files directory is used; older versions use the
      // shared external storage root. Where files land therefore depends on the OS version.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

        path=String.format("%s", context.getExternalFilesDir(null)
            .toString());
      }else{
        path=String.format("%s", Environment.
            getExternalStorageDirectory().toString());
      }
    }catch (Exception e){
      // If no external directory is available the exception is swallowed and "" is returned, so
      // getStringGalteLio then yields "/" followed by the folder name.
      e.printStackTrace();
    }
    return path;
  }

  public static String getStringGalteLio(Context context){
    // Example: with the root "/storage/emulated/0" this gives "/storage/emulated/0/" followed by
    // the value of Constant.galteLioString.
    String directory = String.format("%s/%s",
        getEternalStorageForAllVersion(context),
        Constant.galteLioString);

    return directory;
  }

  public static void createFolderGalteLio(Context context){
    String directory = getStringGalteLio(context);
    File myfolder= new File(directory);

    // mkdirs also creates any missing parent folders. Its boolean result is ignored, so a failure
    // only shows up when a later write fails.
    if (!myfolder.exists())
      myfolder.mkdirs();
  }

  /***
   *
   * Metodo generico per navigare tra i vari fragments
   * @param fragment
   * @param container
   * @param fragmentManager
   */
  public static void eseguiTransactionFragment(
      Fragment fragment, int container,FragmentManager fragmentManager) {
    FragmentTransaction ft = fragmentManager.beginTransaction();

    // replace removes every fragment currently in the container before adding the new one. commit
    // schedules the change asynchronously and does not run it at once.
    ft.replace(container, fragment);
    ft.commit();
  }

  /**
   * Request write Storage permission.
   *
   */
  public static void requestPermissionForWriteExtertalStorage(Activity activity)throws Exception {
    try {
      ActivityCompat.requestPermissions(activity,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          WRITE_STORAGE_PERMISSION_REQUEST_CODE);
    } catch (Exception e) {
      e.printStackTrace();
      // The exception is logged and then rethrown, so callers still have to handle it.
      throw e;
    }
  }

  /**
   * Request read storage permission.
   *
   */
  public static void requestPermissionForReadExtertalStorage(Activity activity)throws Exception {
    try {
      ActivityCompat.requestPermissions(activity,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          READ_STORAGE_PERMISSION_REQUEST_CODE);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  public static void onActResultFromChooseFileBackup(AppCompatActivity activity,int request_code,int result_code,Intent returnData){
    // Acts only on the file-chooser request code with RESULT_OK and non-null data; any other
    // result is ignored silently.
    if (request_code==ChooseFile.const_chooser_file && result_code == Activity.RESULT_OK && null != returnData) {
      // ATTENZIONE il questo caso il fileSelcedRstoreBackup rappresenta il path completo del file da utilzzare per effettuare il restore del db nn solo il nome del file
      String fileSelcedRstoreBackup=returnData.getStringExtra(ChooseFile.data_fileSelect);
      if(Utility.isStringNullOrEmpty(fileSelcedRstoreBackup)==false){

        // Restore runs before the restart, so the relaunched activity starts after the database
        // has been replaced.
        BackupUtlity.restoreDatabase(activity,fileSelcedRstoreBackup);

        restartActivity(activity);
      }
    }
  }

  /**
   * Relaunches the same activity by reusing its own starting intent, extras included.
   */
  public static void restartActivity(AppCompatActivity activity) {
    Intent intent = activity.getIntent();
    // overridePendingTransition(0, 0) around finish and start, plus FLAG_ACTIVITY_NO_ANIMATION,
    // make the finish and the relaunch show no transition animation.
    activity.overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.finish();

    activity.overridePendingTransition(0, 0);
    activity.startActivity(intent);
  }

  public static String getCurrentDateString(String format) {
     // Uses the default locale, so month or day names in the pattern follow the device language.
     // An invalid pattern throws IllegalArgumentException, which is not caught here.
     SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
     String strDate = sdf.format(new Date());
     return strDate;
  }

  /**
   * Returns -1 for null, empty or non-numeric text. For example "12a" and " 5" (leading space)
   * both give -1.
   */
  public static int getIntFromString(String value){
     int intValue=-1;
     if (isStringNullOrEmpty(value))
       return intValue;

    try {
      intValue=Integer.parseInt(value);
    }catch (Exception e){
      e.printStackTrace();
    }

    return intValue;
  }

  /**
   * Same -1 fallback as getIntFromString. Float.parseFloat trims surrounding whitespace, so " 2.5
   * " gives 2.5.
   */
  public static float getFlotFromString(String value){
    if (isStringNullOrEmpty(value))
      return -1;
    float floatValue=-1;

    try{
      floatValue= Float.parseFloat(value);
    } catch (NumberFormatException e){
      e.printStackTrace();
      floatValue=-1;
    }

    return floatValue;
  }

  /**
   * Returns the token at the 1-based position start. StringTokenizer merges runs of separators, so
   * "a;;b;c" with ";" and start 2 gives "b". A start below 1 or beyond the token count gives null,
   * and so does empty input.
   */
  public static String tokenizerStringIntSelctor(String input,String sep,int start){
     if (Utility.isStringNullOrEmpty(input))
       return null;

    StringTokenizer token=new StringTokenizer(input,sep);
    int index=1;

    while (token.hasMoreTokens()){
      String value =token.nextToken();
      if (  value!=null  &&  value.length() > 0 ){
        if (index == start){
          return value;
        }

      }
      index++;
    }

    return null;

  }


  /****
   *
   *
   * Metodo per popolare una lsite di file
   * Arraylist con file
   * Arraylist<FileSelcetd>
   * Impopola il l'arraylist di File selected partendo da un array di file semplici
   */


  public static void popolaListaFileSelected(ArrayList<FileSelcted> fileSelcteds,ArrayList<File> listaFile){

    // The target list is emptied first, so a null or empty source leaves it empty rather than
    // stale.
    fileSelcteds.clear();

    if(listaFile==null)
      return ;

    if(listaFile.size()==0)
      return;

    for (int i=0; i<listaFile.size();i++ ){
      FileSelcted item=new FileSelcted();
      item.setFile(listaFile.get(i));
      // Every new entry starts unselected; creaZipFiles later uses the selected flag to choose
      // what goes into the zip.
      item.setSelected(false);

      fileSelcteds.add(item);

    }
  }


  /**
   * Lists only regular files directly in the external root, not in the folder from
   * getStringGalteLio. Subdirectories are skipped and nothing is recursed into.
   */
  public static ArrayList<File> getListaFileInDirectory(Context context){

      ArrayList<File> lstFile=new ArrayList<File>();
      String strFile=Utility.getEternalStorageForAllVersion(context);

      File f = new File(strFile);
      // listFiles returns null when the path is not a directory or cannot be read (including the
      // "" path on failure), and that case yields an empty list.
      File file[] = f.listFiles();

    if(file!=null) {

      for (int i = 0; i < file.length; i++) {

        if (file[i].isFile())
          lstFile.add(file[i]);
      }

    }

     return lstFile;

  }


  /**
   * Zips only the selected entries into info.zip in the GalteLio folder, replacing any previous
   * archive; with nothing selected zip is still called with an empty array.
   */
  public static void creaZipFiles(ArrayList<FileSelcted> fileSelcteds,Context context) throws Exception{

      ArrayList<String> tmpFile=new ArrayList<String>();

      if(fileSelcteds!=null )
        if(fileSelcteds.size()>0) {
          for (int i = 0; i < fileSelcteds.size(); i++) {
            if(fileSelcteds.get(i).isSelected()==true)
                    tmpFile.add(fileSelcteds.get(i).getFile().getAbsolutePath());
          }

        }


    Object[] zipper= tmpFile.toArray();
    // Sized to the number of selected files, so with nothing selected an empty array is passed to
    // zip.
    String[] content= new String[tmpFile.size()];
    // The folder must exist before zip opens its FileOutputStream there, or the stream cannot be
    // created.
    createFolderGalteLio(context);
    String pathZip=Utility.getStringGalteLio(context) +"/info.zip";
    if(tmpFile.size()>0 )
    for(int i=0;i<zipper.length;i++){
      content[i]=zipper[i].toString();
    }

    Utility.zip( content, pathZip);

  }

  public static void settaDarkMode(Activity activity,boolean isDarkMode){
    // The preference is saved before the restart, so configuraDarkMode in the new ScanListActivity
    // reads the new value.
    PrefsUtils.savePreferences(activity,"IC_DARKMODEON",isDarkMode);
    Intent i= new Intent(activity,ScanListActivity.class);
    activity.startActivity(i);

    // Finishing the current activity means the new theme takes effect only through the freshly
    // started activity.
    activity.finish();


  }

  /**
   * setTheme only affects views created after the call, so this has to run before the activity
   * inflates its layout.
   */
  public static void configuraDarkMode(Activity activity){

    boolean isEnableDarkTheme= PrefsUtils.readPreferences(activity,"IC_DARKMODEON",false);

    if (isEnableDarkTheme==true)
              activity.setTheme(R.style.darkTheme);
    else
        activity.setTheme(R.style.light);

  }

  public static void setVisiblityItemMenu(Menu menu,String titolo, boolean isVisible){
     if (menu==null)
       return;
     if (menu.size() ==0)
       return;

     for (int i=0;i<menu.size();i++){
        // Matches on exact title text and keeps going, so every item with that title is changed,
        // not only the first.
        if(menu.getItem(i).getTitle().equals(titolo))
          menu.getItem(i).setVisible(isVisible);
     }

  }

  public static void sendEmailBackupAutomaticFile(String emailTo, String pathFile,Activity activity) {

    try{

      String dateBackup=Utility.getCurrentDateString(Constant.dateFormat);
      File fileZip= new File(pathFile);
      Uri uri=Uri.fromFile(fileZip);

      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("vnd.android.cursor.dir/email");

      emailIntent.putExtra(Intent.EXTRA_EMAIL,
          new String[] {emailTo});
      emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT,  "Backup "+dateBackup);

      activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

    }
    catch(Exception ex) {
      // Any failure, including no app able to handle the chooser, is only printed and the method
      // returns normally.
      System.out.println("is exception raises during sending mail"+ex);
    }
  }


  /*** Ritorna la data dal nome del file
   * SelezioneBackup.sqlite-2022-05-30  nel caso come ritornata data 2022-05-30
   */

  public static String getDateFromFile(String filePath) {
     String dataFile="";
    if (Utility.isStringNullOrEmpty(filePath))
      return dataFile;

    // Paths of 11 characters or fewer return "". Otherwise, if any "-" appears anywhere, the last
    // 10 characters are returned without checking they form a date. Example:
    // "SelezioneBackup.sqlite-2022-05-30" gives "2022-05-30".
    if(filePath.length() <=11)
      return dataFile;

    int indexStart=filePath.length() - 10;

    if (filePath.contains("-")){
      dataFile= filePath.substring(indexStart,filePath.length());
    }

    return dataFile;
  }


  public static void sendEmailTo(String text, Activity activity, String titoloApertura){

    try{
      String dateBackup=Utility.getCurrentDateString(Constant.dateFormat);

      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("vnd.android.cursor.dir/email");

      // The text argument is used as the recipient address, not as the message body.
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {text});
      emailIntent.putExtra(Intent.EXTRA_SUBJECT,  "");

      activity.startActivity(Intent.createChooser(emailIntent, titoloApertura));

    }
    catch(Exception ex) {
      System.out.println("is exception raises during sending mail"+ex);
    }

   }

  public static void sendEmailByAddress(String emailAddress, Activity activity){
    Intent email = new Intent(Intent.ACTION_SEND);
    email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    email.putExtra(Intent.EXTRA_SUBJECT, "Sunject Text Here..");
    email.putExtra(Intent.EXTRA_TEXT, "");

//need this to prompts email client only
    email.setType("message/rfc822");

    // Only ActivityNotFoundException is caught here; it is ignored without logging.
    try {
      activity.startActivity(Intent.createChooser(email, "Send Mail Using :"));
    }
    catch (ActivityNotFoundException ex) {
    }

  }


  public static void sendEmailBackpChooseFile(String emailTo, String pathFile,Activity activity) {
    try {

      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("*/*");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});

      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Info Camere Backup");

      emailIntent.putExtra(Intent.EXTRA_TEXT, "Backup");
      // The authority must match a FileProvider declared for the app and the file must sit under
      // one of its configured paths; otherwise getUriForFile throws IllegalArgumentException,
      // which lands in the catch below.
      emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "it.galtelio.mobile.android.riqrcode.provider", new File(pathFile)));
      // Grants the receiving app read access to the content URI, which it could not open
      // otherwise.
      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(emailIntent, "Backup Info Camere"));

    }
    catch(Exception ex) {
      System.out.println("is exception raises during sending mail"+ex);
    }
  }

  public static String effettuaBackupGalteLio(Activity activity){
    BackupUtlity b= new BackupUtlity();
    // Makes sure the target folder exists before BackupUtlity.Backup runs; the returned path is
    // whatever Backup returns.
    createFolderGalteLio(activity);

    String pathFile=   b.Backup(activity);

    return pathFile;

  }



  /**
   * Reads the system UI mode from the current configuration, independent of the app's own
   * IC_DARKMODEON preference.
   */
  public static boolean isInNightMode(Context c) {
    switch (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
      case Configuration.UI_MODE_NIGHT_YES:
        return true;
      case Configuration.UI_MODE_NIGHT_NO:
      case Configuration.UI_MODE_NIGHT_UNDEFINED:
      default :
        return false;
    }
  }

  public static boolean isTablet(Activity activityCtx) {
    TelephonyManager manager = (TelephonyManager) activityCtx.getSystemService(Context.TELEPHONY_SERVICE);
    // Treats any device with no telephony radio as a tablet, so a phone-sized device without a
    // radio also returns true.
    if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Unlike the other helpers this is an instance method. Key and data are encoded as UTF-8, and
   * the 32-byte MAC becomes 64 lowercase hex characters; each checked exception is printed and
   * gives null.
   */
  public String encodeHmacSHA256(String key, String data) {

    try {

      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

      // Create a new secret key
      SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
      sha256_HMAC.init(secret_key);

      byte[] mac_data = (sha256_HMAC.doFinal(data.getBytes("UTF-8")));

      // Lowercase hexits
      return new String(Hex.encodeHex(mac_data));

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String generateTokenJWTANDROID() {
    // The header is set explicitly so it carries exactly typ and alg.
    Map<String, Object> header = new HashMap<String, Object>();
    header.put("typ", "JWT");
    header.put("alg", "HS256");

    Map<String, Object> claims = new HashMap<String, Object>();

    claims.put("app", "RIQRCODE");
    claims.put("version", "4.0");
    claims.put("arc", "ANDROID");

    // The claims come from a HashMap, so their order in the JSON follows the map's ordering, not
    // the order of the puts above.
    String jwts = Jwts.builder()
        .setClaims(claims)
        .setHeader(header)
        .signWith(SignatureAlgorithm.HS256, keyJwt.getBytes())
        .compact();


    return jwts;
  }

  public static String generateToken(){

    Playload playload= new Playload();
    playload.setApp("RIQRCODE");
    playload.setVersion("4.0");
    playload.setArc("ANDROID");
    Gson gson = new Gson();
    // Gson turns the Playload object into the JSON body. Field names come from the class, and Gson
    // leaves out null fields by default.
    String jwtPayload = gson.toJson(playload);

    Map<String, Object> header = new HashMap<String, Object>();
    header.put("typ", "JWT");
    header.put("alg", "HS256");
    // Uses a ready-made JSON payload instead of claims. Compared with generateTokenJWTANDROID, the
    // field order and names come from Gson rather than a map, so the two tokens can differ even
    // with the same key.
    String token = Jwts.builder()
        .setPayload(jwtPayload)
        .setHeader(header)
        .signWith(SignatureAlgorithm.HS256, keyJwt.getBytes())
        .compact();


    return token;

  }

  public static String stringToBase64(String text){
    // Sending side
    byte[] data = text.getBytes();
    // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, so the result is
    // not a single-line string.
    String base64 = Base64.encodeToString(data, Base64.DEFAULT);

    return base64;
  }

  public static String getCurrentVersionApplication(Activity activity){
    String version="";
    final PackageManager packageManager = activity.getPackageManager();
    try {
      // Looks up the app's own package, so NameNotFoundException is not expected here; if it does
      // happen, the method returns "".
      PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }
}
