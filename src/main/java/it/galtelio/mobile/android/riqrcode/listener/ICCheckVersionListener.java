/*
 * Callback that receives the parsed version-check result as a CheckVersionModelOut.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import it.galtelio.mobile.android.riqrcode.model.CheckVersionModelOut;

public interface ICCheckVersionListener {
    void onRetrieveCheckVersion(CheckVersionModelOut model);
}
