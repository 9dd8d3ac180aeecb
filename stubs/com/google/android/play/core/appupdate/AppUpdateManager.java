/*
 * Stand-in for the Play Core in-app update library (com.google.android.play.core), which is no
 * longer served: there is no app store here, so the stand-in always answers that no update is
 * available and starts no update flow. Written from CheckUpdates' calls only.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

    AppUpdateManager() {
    }

    /** A task that has already succeeded with "no update available". */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    /** No store can run the flow: nothing starts and false is returned. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
            Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return false;
    }
}
