/*
 * Stand-in for the Play Core in-app update library (com.google.android.play.core), which is no
 * longer served: there is no app store here, so the stand-in always answers that no update is
 * available and starts no update flow. Written from CheckUpdates' calls only.
 */
package com.google.android.play.core.install;

/** The state of an update being installed; with no store, none is ever reported. */
public abstract class InstallState {

    public abstract int installStatus();
}
