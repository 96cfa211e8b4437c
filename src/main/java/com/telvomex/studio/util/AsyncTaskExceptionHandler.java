package com.telvomex.studio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvomex.studio.activity.WelcomeActivity;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.exception.InvalidCertificateException;

import net.openid.appauth.AuthorizationException;

/**
 * BroadcastReceiver that gets a message if a local broadcast is sent notifying us that an
 * exception needs to be handled.
 *
 * Network errors from the auth library are ignored here. Other authorization errors log the user
 * out; the logout reason depends on whether the refresh token's own expiration timestamp is still
 * valid.
 */
public class AsyncTaskExceptionHandler extends BroadcastReceiver {
    private static final String TAG = "AsyncTaskExceptionHandler";

    /**
     * Expects the exception in the "cause" extra, which is the key ExceptionHelper.handleException
     * writes. The network error check must stay first, because the authorization branches below
     * would otherwise log the user out.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check whether the refresh token has not yet expired.
        AuthStateManager authStateManager = AuthStateManager.getInstance();
        // Read before any branch clears the auth state. Clearing drops the refresh token that this
        // check decodes.
        boolean refreshTokenValid = authStateManager.isRefreshTokenTimestampValid();

        // The exception to handle.
        Exception e = (Exception)intent.getSerializableExtra("cause");

        // Intent to return to the Welcome activity.
        Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
        // Needed because a receiver's context is not an activity, and starting an activity from
        // such a context requires a new task.
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean isAuthorizationException = (e instanceof AuthorizationException);

        if (isAuthorizationException && e.equals(AuthorizationException.GeneralErrors.NETWORK_ERROR)) {
            // Network errors are not handled here.
            return;
        }
        else if (isAuthorizationException && refreshTokenValid) {
            AuthStateManager.clearAuthState();

            // Block the user until the problem is fixed.
            welcomeIntent.putExtra("logoutReason", LogoutReason.AUTHORIZATION_FAILED);
            context.startActivity(welcomeIntent);
        }
        else if (isAuthorizationException) {
            AuthStateManager.clearAuthState();
            welcomeIntent.putExtra("logoutReason", LogoutReason.TOKEN_EXPIRED);
            context.startActivity(welcomeIntent);
        }
        else if (e instanceof InvalidCertificateException) {
            AuthStateManager.clearAuthState();
            welcomeIntent.putExtra("logoutReason", LogoutReason.INVALID_CERTIFICATE);
            context.startActivity(welcomeIntent);
        }
        else {
            // Something else is broken.
            DbLog.e(TAG, "Unknown exception: ", e);
            // Unlike the other branches, this one keeps the auth state and only sends the user to
            // the Welcome screen with a generic reason.
            welcomeIntent.putExtra("logoutReason", LogoutReason.GENERIC);
            context.startActivity(welcomeIntent);
        }
    }
}
