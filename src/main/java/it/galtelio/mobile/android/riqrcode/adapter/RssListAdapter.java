/*
 * Fills list rows with RSS entries. getView inflates the row layout only when no recycled view is
 * passed, keeps its three text views in a ViewHolder stored as the row's tag, and then sets title,
 * date and description from the entry at that position. A parsed publication date is shown as
 * dd/MM/yyyy; when the entry has none, its raw date string is shown unchanged.
 */
package it.galtelio.mobile.android.riqrcode.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.model.RssEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RssListAdapter extends ArrayAdapter<RssEntry> {
	
	public RssListAdapter(Activity activityContext, List<RssEntry> rssList) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// adapter's default text view.
		super(activityContext, 0, rssList);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater infalInflater = ((Activity )getContext()).getLayoutInflater();
            convertView = infalInflater.inflate(R.layout.layout_row_rss, null);
            
            // Aggiunge ad un holder ogni view della riga per evitare
            // di dover fare una findViewById ogni volta che vogliamo
            // modificare la vista
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.article_listing_smallprint);
            holder.title = (TextView) convertView.findViewById(R.id.article_title_text);
            holder.description = (TextView) convertView.findViewById(R.id.article_desc_text);
            
            convertView.setTag(holder); 
        }   
        
        // Recycled rows already carry a holder, so the views come from the tag instead of new
        // lookups.
        holder = (ViewHolder) convertView.getTag();
        
        RssEntry rssEntry = getItem(position);
        String dateStr = rssEntry.getPubDate();
        Date datePub = rssEntry.getDatePub();
		if(datePub != null){
			SimpleDateFormat sdt = new SimpleDateFormat("dd/MM/yyyy");
			dateStr = sdt.format(datePub);
		} 
 
        holder.title.setText(rssEntry.getTitle());
        holder.date.setText(dateStr);
        holder.description.setText(rssEntry.getDescription());
    
        return convertView; 
    }
    
    static class ViewHolder {
        public TextView date;
        public TextView title;
        public TextView description;
    }
}
