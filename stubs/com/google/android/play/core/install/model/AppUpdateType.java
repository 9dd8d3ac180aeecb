/*
 * Stand-in for the Play Core in-app update library (com.google.android.play.core), which is no
 * longer served: there is no app store here, so the stand-in always answers that no update is
 * available and starts no update flow. Written from CheckUpdates' calls only.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
