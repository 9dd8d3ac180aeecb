/*
 * Single callback that receives the RssEntry a click was made on.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.RssEntry;

public interface OnClickRssListener {
    void OnClickRss(RssEntry rssEntry);
}
