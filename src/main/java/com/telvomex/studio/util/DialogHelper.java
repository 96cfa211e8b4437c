package com.telvomex.studio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.enumerator.NetworkDownDialogState;

/**
 * Static class that contains methods to generate commonly used modal dialogs and other user
 * interface elements.
 */
public class DialogHelper {
    /**
     * State variable representing whether the network down dialog is showing.
     *
     * If it is showing, triggering additional errors will only call the callback. If it is not
     * showing, the dialog is shown and the callback is called when it is dismissed.
     */
    private static NetworkDownDialogState networkDownDialogState = NetworkDownDialogState.HIDDEN;

    /**
     * Callback run when the network down dialog closes, or at once when a repeat error arrives
     * while the dialog shows.
     */
    interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Pops up a dialog, and, if triggered again while the dialog is showing, will call the dismiss
     * callback without showing a second dialog.
     *
     * @param context The context to throw the dialog in.
     * @param onDismissListener The listener called when the user dismisses the dialog.
     */
    public static void showNetworkDownDialog(final Context context, final DialogHelper.OnDismissListener onDismissListener) {
        // The state is a static field, so only one network down dialog shows across the whole app.
        // Calls made while it is visible just run the listener.
        if (networkDownDialogState == NetworkDownDialogState.VISIBLE) {
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
        else {
            // Debounce it after this.
            networkDownDialogState = NetworkDownDialogState.VISIBLE;

            // Build the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.network_down_title)
                    .setMessage(R.string.network_down_message)
                    .setPositiveButton(R.string.network_down_button, (dialog, which) -> {
                        // Reset to HIDDEN so the next error can show a fresh dialog.
                        networkDownDialogState = NetworkDownDialogState.HIDDEN;
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss();
                        }
                    })
                    .setOnDismissListener(dialog -> {
                        // Also covers closing without the button, such as back or an outside
                        // touch, so the state is reset however the dialog closes. After the
                        // button the state is already HIDDEN and the listener has already run.
                        if (networkDownDialogState == NetworkDownDialogState.VISIBLE) {
                            networkDownDialogState = NetworkDownDialogState.HIDDEN;
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * onDismissListener must not be null, because the dismiss handler calls it unconditionally. It
     * always reports BUTTON_POSITIVE, however the dialog was closed.
     */
    public static void showVideoPermissionDeniedDialog(final Context context, final DialogInterface.OnClickListener onDismissListener) {
        // Build the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_permission_denied_title)
                .setMessage(R.string.error_permission_denied_description)
                // The button only closes the dialog; the dismiss handler then calls the listener once.
                .setPositiveButton(R.string.network_down_button, null)
                .setOnDismissListener(dialog -> onDismissListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE))
                .show();
    }

    /**
     * Alerts the user that the playback of their video failed.
     *
     * @param context The context to throw the dialog in.
     * @param onDismissListener The listener called when the user dismisses the dialog.
     */
    public static void showVideoPlaybackFailedDialog(final Context context, final DialogInterface.OnClickListener onDismissListener) {
        // Build the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_playback_failed_title)
                .setMessage(R.string.error_playback_failed_description)
                // The button only closes the dialog; the dismiss handler then calls the listener once.
                .setPositiveButton(R.string.network_down_button, null)
                .setOnDismissListener(dialog -> onDismissListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE))
                .show();
    }

    /**
     * Alerts the user that profile data could not be saved.
     *
     * @param context The context to throw the dialog in.
     * @param errorMessage The message to show.
     */
    public static void showProfileSaveFailedDialog(final Context context, final String errorMessage) {
        // Build the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_authorization_failed_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.network_down_button, null)
                .show();
    }

    /**
     * Alerts the user that an invalid certificate was encountered.
     *
     * @param context The context to throw the dialog in.
     */
    public static void showCertificateErrorDialog(final Context context) {
        // Build the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_certificate_invalid_title)
                .setMessage(R.string.error_certificate_invalid_description)
                .setPositiveButton(R.string.network_down_button, null)
                .show();
    }

    /**
     * Shows the dialog that matches the reason the user was logged out. Missing Play Services and
     * invalid certificates get their own dialogs; no dialog is shown for a lost network.
     *
     * @param activity The activity to throw the dialog in.
     * @param logoutReason The reason we were logged out.
     */
    public static void showAuthFailedErrorDialog(final Activity activity, LogoutReason logoutReason) {
        // Play Services and certificate problems have dialogs of their own, and a lost network
        // gets none. The reasons below share one generic AlertDialog.
        if (logoutReason == LogoutReason.NO_PLAY_SERVICES) {
            GooglePlayHelper.showErrorDialog(activity);
            return;
        }
        else if (logoutReason == LogoutReason.INVALID_CERTIFICATE) {
            showCertificateErrorDialog(activity);
            return;
        }
        else if (logoutReason == LogoutReason.NO_NETWORK) {
            return;
        }

        int title = 0;
        int message = 0;
        int buttonTitle = 0;

        // All three reasons use must_upgrade_button as the button label; only the title and
        // message differ.
        if (logoutReason == LogoutReason.AUTHORIZATION_FAILED) {
            title = R.string.error_authorization_failed_title;
            message = R.string.error_authorization_failed_description;
            buttonTitle = R.string.must_upgrade_button;
        }
        else if (logoutReason == LogoutReason.GENERIC) {
            title = R.string.error_network_unknown_title;
            message = R.string.error_network_unknown_description;
            buttonTitle = R.string.must_upgrade_button;
        }
        else if (logoutReason == LogoutReason.ACCESS_DENIED) {
            title = R.string.access_denied_title;
            message = R.string.access_denied_description;
            buttonTitle = R.string.must_upgrade_button;
        }

        // The positive button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle, null).show();
    }
}
