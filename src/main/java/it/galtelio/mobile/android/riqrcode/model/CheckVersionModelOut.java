/*
 * Holds a version-check reply. The constructor parses the JSON response and copies minimumVersion,
 * latestVersion, mandatory and avviso from the object at data.android. Null or empty input,
 * malformed JSON, or a reply lacking either nested object leaves the strings null and mandatory
 * false.
 */
package it.galtelio.mobile.android.riqrcode.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionModelOut {

    private String minimumVersion;
    private String latestVersion;
    private boolean mandatory;
    private String avviso;


    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public CheckVersionModelOut(String response) {
        if(response != null && response.length() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // A reply without the data or android object throws JSONException, caught below,
                // and leaves the defaults.
                JSONObject dataObj = jsonObj.getJSONObject("data");
                JSONObject android = dataObj.getJSONObject("android");

                // No call from here on can throw: optString gives an empty string for a missing
                // key and optBoolean gives false, so once both objects exist all four fields are
                // assigned.
                this.minimumVersion = android.optString("minimumVersion");
                this.latestVersion = android.optString("latestVersion");
                this.mandatory = android.optBoolean("mandatory");
                this.avviso = android.optString("avviso");

            } catch (JSONException e) {
                // The exception is only printed; the object is still built.
                e.printStackTrace();
            }
        }
    }

    public String getAvviso() {
        return avviso;
    }

    public void setAvviso(String avviso) {
        this.avviso = avviso;
    }
}
