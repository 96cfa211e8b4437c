/*
 * Both methods query GoogleApiAvailability for the current status: one turns it into a yes or no,
 * the other shows the library's own error dialog.
 */
package com.telvomex.studio.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Static class that checks Google Play Services availability and shows its error dialog.
 */
public class GooglePlayHelper {
    /**
     * Any status other than SUCCESS, including one the user could resolve, returns false.
     */
    public static boolean isPlayServicesInstalled(Activity activity) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        return status == ConnectionResult.SUCCESS;
    }

    public static void showErrorDialog(Activity activity) {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int status = googleApi.isGooglePlayServicesAvailable(activity);

        // Nothing is shown when services are available or the error cannot be resolved by the
        // user.
        if (status != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(status)) {
                // Request code 0 is passed; the dialog can still be null, hence the guard.
                Dialog dialog = googleApi.getErrorDialog(activity, status, 0);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }
}
