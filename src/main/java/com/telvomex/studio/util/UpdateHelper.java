/*
 * Asks Google Play whether an app update exists and, when the installed version is stale enough,
 * starts an in-app update flow that is flexible or immediate depending on staleness. An
 * install-state listener is registered before the query so it is in place while a flow runs; it
 * installs a downloaded update and shows an error toast on failure. Inside the success callback
 * the listener is unregistered on every path where no flow starts or the launch throws, and it
 * stays registered while a flow runs.
 */
package com.telvomex.studio.util;

import android.app.Activity;
import android.content.IntentSender;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.ToastType;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class UpdateHelper {

    /** Arbitrary request code value. */
    private static final int REQUEST_CODE_UPDATE_APP = 499;

    /**
     * Staleness is in days as reported by Play: below 30 nothing is offered, 30 to 59 gets a
     * flexible update, and 60 or more gets an immediate one.
     */
    private static final int MIN_DAYS_FOR_SOFT_RECOMMENDATION = 30;
    private static final int MIN_DAYS_FOR_HARD_RECOMMENDATION = 60;

    public static void suggestToUpdateIfAvailable(Activity activity) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

        // queue up temp update listener
        InstallStateUpdatedListener listener = installState -> {
            // A flexible update downloads in the background; completeUpdate starts installing it
            // once the DOWNLOADED state arrives.
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();              // starts install of downloaded app update
            }
            // This is not an else of the check above, so FAILED or any state carrying an error
            // code shows the toast.
            if (installState.installStatus() == InstallStatus.FAILED || installState.installErrorCode() != InstallErrorCode.NO_ERROR) {
                String errorMessage = activity.getResources().getString(R.string.error_updating_application);
                ToastHelper.showToast(activity, errorMessage, ToastType.ERROR);
            }
        };
        appUpdateManager.registerListener(listener);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // clientVersionStalenessDays returns a nullable Integer, so null is ruled out before
            // the comparisons unbox it. E.g. 45 days picks FLEXIBLE, 75 picks IMMEDIATE, and 10
            // offers nothing.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.clientVersionStalenessDays() != null &&
                    appUpdateInfo.clientVersionStalenessDays() >= MIN_DAYS_FOR_SOFT_RECOMMENDATION) {

                // set what type of update to request - immediate (hard) or flexible
                int updateType =
                        (appUpdateInfo.clientVersionStalenessDays() >= MIN_DAYS_FOR_HARD_RECOMMENDATION)
                                ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

                // There is no fallback to the other update type; a disallowed type ends the check.
                if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType,
                                activity,
                                REQUEST_CODE_UPDATE_APP);
                    } catch (IntentSender.SendIntentException e) {
                        String errorMessage = activity.getResources().getString(R.string.error_updating_application);
                        ToastHelper.showToast(activity, errorMessage, ToastType.ERROR);
                        appUpdateManager.unregisterListener(listener);       // cancel listener
                    }
                } else {
                    appUpdateManager.unregisterListener(listener);       // cancel listener
                }
            }
            else {
                appUpdateManager.unregisterListener(listener);       // cancel listener
            }
        });
    }
}
