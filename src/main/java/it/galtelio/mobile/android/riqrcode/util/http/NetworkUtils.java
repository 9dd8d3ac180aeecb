/*
 * Reports whether the device currently has a connected active network.
 */
package it.galtelio.mobile.android.riqrcode.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stato della connessione di rete.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        // With no ConnectivityManager the device is treated as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
