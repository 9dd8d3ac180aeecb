package it.galtelio.mobile.android.riqrcode.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Una notizia del feed rss; pubDate e' il testo del tag dc:date (ISO 8601).
 */
public class RssEntry {

    /**
     * dc:date patterns, e.g. 2026-12-01T10:00:00+01:00 or 2026-12-01T09:00:00Z, with or without
     * milliseconds.
     */
    private static final String[] FORMATI_DATA = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    private String title;
    private String link;
    private String description;
    private String author;
    private String pubDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Returns the parsed pubDate, or null when it is missing or matches none of the patterns.
     */
    public Date getDatePub() {
        if (pubDate == null) {
            return null;
        }
        String data = pubDate.trim();
        for (String formato : FORMATI_DATA) {
            SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
            sdf.setLenient(false);
            try {
                return sdf.parse(data);
            } catch (ParseException e) {
                // provo il formato successivo
            }
        }
        return null;
    }
}
