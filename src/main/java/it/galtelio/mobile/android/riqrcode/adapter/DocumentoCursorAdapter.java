/*
 * Binds rows of a documents cursor to the views of a list row, as the ViewBinder of a
 * SimpleCursorAdapter. setViewValue fills text views by their id from the matching DbMapping
 * column and formats the issue and scan dates. It also drives the row icon and the loading view
 * from the pathPdfDevice column, which is empty before a download, "downloading" while one runs,
 * and otherwise a path passed to OpenPdfListener. getHumanDate turns a scan date into a today,
 * yesterday or dated label, using strings and formats prepared once in the constructor.
 */
package it.galtelio.mobile.android.riqrcode.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.listener.OpenPdfListener;
import it.galtelio.mobile.android.riqrcode.model.DbMapping;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.util.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DocumentoCursorAdapter implements SimpleCursorAdapter.ViewBinder {
	
	private final DateFormat mDateFormat;
	private final String mLabelOggi, mLabelIeri, mLabelIl;
	private final DateFormat mTimeFormat;
	private final ScanListActivity mActivity;

	/**
	 * The activity must be a ScanListActivity, since the cast fails otherwise and the download
	 * click calls back into it. The time format follows the device's 12 or 24 hour setting.
	 */
	public DocumentoCursorAdapter(Activity activity) {
		mActivity = (ScanListActivity) activity;
		mLabelOggi = activity.getString(R.string.label_row_oggi);
		mLabelIeri = activity.getString(R.string.label_row_ieri);
		mLabelIl = activity.getString(R.string.label_row_il);
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(activity);
	}

    /**
     * Returns false only for text views with an unknown id, so the adapter applies its default
     * text binding to those. Every non-text view is reported as handled, even when its id is
     * neither the image nor the loading view.
     */
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String linkPdf;
        Documento documento ;
    	
        if (view instanceof TextView) {
            String value = "";
            TextView textView = ((TextView) view);
            switch (view.getId()) {
            	case R.id.row_codice_fiscale:
            		value = cursor.getString(cursor.getColumnIndex(DbMapping.codiceFiscale.name()));
            		textView.setText(value);
            		break;
            	case R.id.row_denominazione:
                	value = cursor.getString(cursor.getColumnIndex(DbMapping.denominazione.name()));
                	textView.setText(value);
                	break;
                case R.id.row_tipo_documento:
                	value = cursor.getString(cursor.getColumnIndex(DbMapping.tipoDocumento.name()));
                	textView.setText(value);
                	break;
                case R.id.row_data_documento:
                		value = cursor.getString(cursor.getColumnIndex(DbMapping.dataEmissione.name()));
	                	try {
	                		// A parsed issue date is shown again as dd/MM/yyyy, so any time part
	                		// in the stored value is dropped.
	                		Date dataEmissione = Documento.toDate(value);
	                		textView.setText(mDateFormat.format(dataEmissione));
	                	}
	                	catch (ParseException ex) {
	                		//se data non valida la visualizzo così
	                		textView.setText(value);
	                	}
		        		break;
                case R.id.row_data_scansione:
                	value = cursor.getString(cursor.getColumnIndex(DbMapping.dataScansione.name()));
                	try {
	                	// Hyphens become spaces before parsing, so the stored scan timestamp
	                	// reaches Documento.toDate in that form. The result is a relative day
	                	// label followed by the time in the device's format.
	                	Date dataScansione = Documento.toDate(value.replaceAll("\\-"," "));
	                	textView.setText(getHumanDate(dataScansione) + " " + mTimeFormat.format(dataScansione));
                	}
                	catch (ParseException ex) {
                		//se data non valida la visualizzo così
                		textView.setText(value);
                	}
                	break;
                default:
                    return false;
            }

        } else {
        	// The path column is read once and serves both the icon and the loading view, which
        	// together show one of three states.
        	linkPdf = cursor.getString(cursor.getColumnIndex(DbMapping.pathPdfDevice.name()));
            if (view.getId() == R.id.row_immagine) {
        		ImageView immagine = (ImageView) view;
        		// An empty path means the document is not downloaded yet: the icon becomes a
        		// download button whose tag holds the row's Documento for the activity's click
        		// handler.
        		if (Utility.isStringNullOrEmpty(linkPdf)) {
        			//Se il link al file pdf non c'è il documento va ancora scaricato
        			if (Utility.isInNightMode(mActivity)){
        				immagine.setImageResource(R.drawable.ic_action_download_white);
        			}else{
        				immagine.setImageResource(R.drawable.ic_action_download);
        			}

        			immagine.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity.imageClick(v);
						}
					});

        			documento = Documento.fromCursor(cursor);
        			immagine.setTag(documento);
        			immagine.setVisibility(View.VISIBLE);
        			
        		}
        		else {
        			// The marker must be checked before the path branch, or OpenPdfListener would
        			// receive it as a path.
        			if ("downloading".equals(linkPdf)) {
        				//Ho cliccato sul download ma l'operazione è ancora in corso :nascondo l'immagine
        				immagine.setVisibility(View.GONE);
        			}
        			else {
						String variazioni = cursor.getString(cursor.getColumnIndex(DbMapping.variazioni.name()));
						if (Utility.isInNightMode(this.mActivity)){
							immagine.setImageResource(R.drawable.ic_pdf_white);
						}else{
							immagine.setImageResource(R.drawable.ic_pdf_dark);
						}

						// List rows are reused and may still hold the download state, so icon,
						// listener and visibility are all set again on each bind.
						immagine.setEnabled(true);
						immagine.setOnClickListener(new OpenPdfListener(linkPdf));
						immagine.setVisibility(View.VISIBLE);
	    			}
	    		}
            } 
            else if (view.getId() == R.id.row_loading) {
            	// The spinner shows only while the marker is stored, which is the same state in
            	// which the image is hidden.
            	if (!"downloading".equals(linkPdf)) {
            		view.setVisibility(View.GONE);
            	}
            	else {
            		view.setVisibility(View.VISIBLE);
            		view.setEnabled(false);
            	}
            }
        }
        
        return true;
    }

	/**
	 * Compares year and day of year, not elapsed time, so any hour of the previous day counts as
	 * yesterday. Yesterday comes from Calendar.add, which crosses years: with today on 1 January,
	 * a scan on day 365 or 366 of the previous year matches and gets the yesterday label. Every
	 * other date, future ones included, becomes the "il" label plus dd/MM/yyyy.
	 */
	private String getHumanDate(Date dataScansione) {
		Calendar dataScansioneCal = Calendar.getInstance();
		dataScansioneCal.setTime(dataScansione);
		Calendar oggi = Calendar.getInstance();
		Calendar ieri = Calendar.getInstance();
		ieri.add(Calendar.DATE, -1);
		if (dataScansioneCal.get(Calendar.YEAR) == oggi.get(Calendar.YEAR) && dataScansioneCal.get(Calendar.DAY_OF_YEAR) == oggi.get(Calendar.DAY_OF_YEAR)) {
			return mLabelOggi;
		}
		if (dataScansioneCal.get(Calendar.YEAR) == ieri.get(Calendar.YEAR) && dataScansioneCal.get(Calendar.DAY_OF_YEAR) == ieri.get(Calendar.DAY_OF_YEAR)) {
			return mLabelIeri;
		}
		return mLabelIl + " " + mDateFormat.format(dataScansione);
	}
	
}
