package it.galtelio.mobile.android.riqrcode.util;

import android.view.View;

/**
 * Helper per la ricerca delle view.
 */
public class UI {

    private UI() {
    }

    /**
     * Returns the view with the given id under root, or null when root is null or has no such
     * view.
     */
    public static View findViewById(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }
}
