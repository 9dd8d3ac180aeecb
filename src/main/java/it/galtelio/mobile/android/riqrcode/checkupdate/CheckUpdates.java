/*
 * Asks Google Play's in-app update service whether a newer build exists and, if one does, starts
 * its update flow from the given Activity. The flow is immediate when the caller marks the update
 * mandatory and flexible otherwise. The check is asynchronous, so checkForUpdates returns before
 * any flow starts. Both flows carry REQUEST_CODE_UPDATE, and the hosting Activity passes its
 * onActivityResult arguments to onActivityResultCheckUpdate to learn whether the user went through
 * with the update.
 */
package it.galtelio.mobile.android.riqrcode.checkupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class CheckUpdates {

    /**
     * Request code shared by both update flows; onActivityResultCheckUpdate only reacts to results
     * carrying this value.
     */
    private static final int REQUEST_CODE_UPDATE = 2399;

    public static void checkForUpdates(final Activity activity, final boolean isMandatory) {

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

        // getAppUpdateInfo returns a Task, so the listeners attached below run later, once the
        // query completes.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                // Only UPDATE_AVAILABLE starts a flow, and any other availability state leaves the
                // listener without effect. The mandatory flag only decides which flow type is
                // used.
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && isMandatory) {
                    try {
                        // IMMEDIATE shows Play's full-screen update, which keeps the user out of
                        // the app until it finishes.
                        appUpdateManager.startUpdateFlowForResult(
                                result,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                REQUEST_CODE_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && !isMandatory) {
                    try {
                        // FLEXIBLE lets the user keep using the app while the update downloads in
                        // the background.
                        appUpdateManager.startUpdateFlowForResult(
                                result,
                                AppUpdateType.FLEXIBLE,
                                activity,
                                REQUEST_CODE_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });

    }

    /**
     * Returns true only when requestCode is REQUEST_CODE_UPDATE and resultCode is RESULT_OK. For
     * example, 2399 with RESULT_CANCELED logs the result code and returns false, and any other
     * request code returns false without logging.
     */
    public static boolean onActivityResultCheckUpdate(int requestCode, int resultCode, @Nullable Intent data) {
        boolean result = false;
        if (requestCode == REQUEST_CODE_UPDATE) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e("UPDATE_STATUS", "Update flow failed! Result code: " + resultCode);
            } else {
                result = true;
            }
        }
        return result;
    }

    public static void onStatusCheckInstall(InstallState installState, Activity activity) {
        try {
            installState.installStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
