/*
 * Parses an RSS feed from a stream with an XmlPullParser into a list of RssEntry objects.
 * START_TAG events for item open a new entry and set a flag, title, link, description, dc:creator
 * and dc:date fill it only while that flag is set, and the END_TAG of item appends it. The list is
 * kept across calls, so parsing twice appends to the same list.
 */
package it.galtelio.mobile.android.riqrcode.handler;

import android.util.Log;

import it.galtelio.mobile.android.riqrcode.model.RssEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Oggetto per la gestione del parraser dell'feed rss
 */
public class RssHandler {
    /**
     * Returned as is by getEntryList, so callers see later additions.
     */
    private List<RssEntry> entryList;

    /**
     * Replaced at each item start; the instance made by the constructor is only a placeholder.
     */
    private RssEntry currentEntry;

    public RssHandler() {
        this.currentEntry = new RssEntry();
        this.entryList = new ArrayList<>();
    }

    public List<RssEntry> getEntryList() {
        return this.entryList;
    }

    public void parse(InputStream inputStream) throws Exception {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces off, dc:creator and dc:date are matched as plain tag names, prefix
        // included.
        pullParserFactory.setNamespaceAware(false);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(inputStream, "UTF-8");

        int parserEvent = parser.getEventType();
        boolean flagItem = false;
        while (parserEvent != XmlPullParser.END_DOCUMENT) {

            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    // Names are compared ignoring case; elements outside an item, such as the
                    // channel title, are skipped by flagItem.
                    if (parser.getName().equalsIgnoreCase("item")) {
                        flagItem = true;

                        currentEntry = new RssEntry();
                    } else if (parser.getName().equalsIgnoreCase("title")) {
                        if (flagItem)
                            currentEntry.setTitle(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("link")) {
                        if (flagItem)
                            currentEntry.setLink(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("description")) {
                        if (flagItem) {
                            String description = parser.nextText();

                            try {
                                if (description != null && !description.isEmpty()) {
                                    // Keeps the text from character 126 on; e.g. 200 characters
                                    // leave the last 74. A shorter text throws, the catch logs it,
                                    // and the original description is stored unchanged.
                                    description = description.substring(126);
                                    description = description.replace("</Description></root>", "");
                                }
                            } catch (Exception e) {
                                Log.w("RssHandler", "Errore nell'elaborazionede della descrizione", e);
                            }

                            currentEntry.setDescription(description);
                        }
                    } else if (parser.getName().equalsIgnoreCase("dc:creator")) {
                        if (flagItem)
                            currentEntry.setAuthor(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("dc:date")) {
                        if (flagItem)
                            currentEntry.setPubDate(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("item")) {
                        flagItem = false;
                        // An entry is stored only at the closing item tag, so an item still open
                        // at document end is not added.
                        entryList.add(currentEntry);
                    }
                    break;
            }
            parserEvent = parser.next();
        }
    }

}
