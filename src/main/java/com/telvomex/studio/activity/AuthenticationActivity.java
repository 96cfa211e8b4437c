/*
 * Completes sign-in and decides where the user goes next. When started from the OAuth redirect,
 * the intent carries an AppAuth response or error, which is recorded in AuthStateManager; on
 * success the authorization code is exchanged for tokens. Otherwise CheckAccessTask checks the
 * tokens already held. Both paths end in AuthenticationViewModel's access state, whose observer
 * opens TabsActivity or VideoDetailsActivity when access is allowed and WelcomeActivity with a
 * logout reason otherwise. Each exit path disposes the AuthorizationService and finishes the
 * activity.
 */
package com.telvomex.studio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.AccessState;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.task.CheckAccessTask;
import com.telvomex.studio.task.LoggedInTask;
import com.telvomex.studio.task.RegisterDeviceTokenTask;
import com.telvomex.studio.util.AuthStateManager;
import com.telvomex.studio.util.DbLog;
import com.telvomex.studio.util.NotificationHelper;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.AuthenticationViewModel;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AuthenticationActivity extends SecureActivity {

    private static final String TAG = "AuthenticationActivity";

    private AuthenticationViewModel viewModel;
    private boolean isCleanLogin = false;
    private AuthorizationService authService;
    private AuthStateManager stateManager;

    /**
     * Follow-up for a fresh login: registers the device token held by TelvoMex, which may be null
     * if none was stored, reports the login, and schedules a login-expired notification at the
     * refresh token's expiry date.
     */
    private void onCleanLoginSuccess() {

        TelvoMex app = (TelvoMex)this.getApplication();
        TaskHelper.performTask(this.getApplicationContext(), new RegisterDeviceTokenTask(app.getDeviceToken()));
        TaskHelper.performTask(this.getApplicationContext(), new LoggedInTask());
        NotificationHelper.createDelayedLoginExpiredNotification(this.getApplicationContext(), this.stateManager.getRefreshTokenExpirationDate());
    }

    /**
     * An autoplayUrl extra chooses the target. Without one, the user lands on TabsActivity with
     * the role and days to password expiry from the view model; these are whatever the LiveData
     * holds and may be null. With one, VideoDetailsActivity opens that URL.
     */
    private void onAuthenticationSuccess() {

        Intent incomingIntent = this.getIntent();
        String autoplayUrl = incomingIntent.getStringExtra("autoplayUrl");
        Intent intent;
        if (autoplayUrl == null) {
            intent = new Intent(this, TabsActivity.class);
            UserRole userRole = this.viewModel.getUserRole().getValue();
            Integer daysToPasswordExpiry = this.viewModel.getDaysToPasswordExpiry().getValue();
            intent.putExtra("userRole", userRole);
            intent.putExtra("daysToPasswordExpiry", daysToPasswordExpiry);
        } else {
            intent = new Intent(this, VideoDetailsActivity.class);
            intent.putExtra("autoplayUrl", autoplayUrl);
        }
        // Forward extras
        Bundle extras = incomingIntent.getExtras();
        if (extras != null) {
            // Only a shared stream is forwarded, and the action becomes ACTION_SEND so the target
            // handles it like a share it received directly; other extras are dropped.
            if (extras.get(Intent.EXTRA_STREAM) != null) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Uri) extras.get(Intent.EXTRA_STREAM));
            }
        }
        this.startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return to authentication.
        this.cleanUpAndFinish();
    }

    private void onAccessDenied() {

        // Stored tokens are cleared before leaving, so the next start does not try them again.
        this.removeAuthState();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("logoutReason", LogoutReason.ACCESS_DENIED);
        this.startActivity(intent);
        this.cleanUpAndFinish();
    }

    private void onAuthenticationFail() {

        this.removeAuthState();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("logoutReason", LogoutReason.GENERIC);
        this.startActivity(intent);
        this.cleanUpAndFinish();
    }

    /**
     * Unlike the denial and failure paths, the auth state is kept, so the tokens can be checked
     * again once the network returns.
     */
    private void onNetworkDisconnect() {

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("logoutReason", LogoutReason.NO_NETWORK);
        this.startActivity(intent);
        this.cleanUpAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        this.initializeAuthStateManagers();

        this.viewModel = ViewModelProviders.of(this).get(AuthenticationViewModel.class);
        // Routes each posted access state; a value other than the three checked is ignored and the
        // screen stays open.
        this.viewModel.getAccessState().observe(this, accessState -> {
            if (accessState == AccessState.ALLOWED && this.isCleanLogin) {
                this.onCleanLoginSuccess();
            }
            if (accessState == AccessState.ALLOWED) {
                this.onAuthenticationSuccess();
            } else if (accessState == AccessState.NOT_ALLOWED) {
                this.onAuthenticationFail();
            } else if (accessState == AccessState.NO_NETWORK) {
                this.onNetworkDisconnect();
            }
        });

        // Response from web authentication
        Intent intent = this.getIntent();
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);

        // AppAuth puts the redirect result into this intent's extras, so a response or an error
        // means the user is back from the browser. Neither means a normal launch that checks any
        // stored tokens.
        if (response != null || error != null) {
            this.handleWebAuthenticationResponse(intent);

        } else {
            // If tokens are already fetched, then verify it
            TaskHelper.performTask(this, new CheckAccessTask(this.viewModel));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.authService != null) {
            this.authService.dispose();
        }
    }

    private void handleWebAuthenticationResponse(Intent intent) {

        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);

        // The result is saved before branching, so the stored auth state records the response or
        // the error either way. A response without a code and no error matches neither branch.
        stateManager.updateAfterAuthorization(response, error);

        if (response != null && response.authorizationCode != null) {
            this.exchangeAuthorizationCode(response);

        } else if (error != null) {
            DbLog.e(TAG, "Authentication failed", error);
            // An access_denied error from the authorization server goes to onAccessDenied; any
            // other error code goes to the generic failure.
            if (error.code == AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code) {
                this.onAccessDenied();
            } else {
                this.onAuthenticationFail();
            }
        }
    }

    private void exchangeAuthorizationCode(AuthorizationResponse response) {

        ClientAuthentication clientAuthentication = this.getClientAuthentication();
        TokenRequest tokenRequest = response.createTokenExchangeRequest();
        // getClientAuthentication returns null when the configured method is unsupported, and the
        // exchange is then abandoned as a failure.
        if (clientAuthentication != null) {
            // The exchange runs asynchronously; handleCodeExchangeResponse receives the tokens or
            // the error.
            this.authService.performTokenRequest(tokenRequest, clientAuthentication, this::handleCodeExchangeResponse);
        } else {
            this.onAuthenticationFail();
        }
    }

    private ClientAuthentication getClientAuthentication() {

        try {
            return this.stateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            DbLog.e(TAG, "Client authentication method is unsupported", ex);
            return null;
        }
    }

    private void handleCodeExchangeResponse(@Nullable TokenResponse tokenResponse,
                                              @Nullable AuthorizationException authException) {

        // Tokens are stored first, so isAuthorized reflects this response.
        this.stateManager.updateAfterTokenResponse(tokenResponse, authException);
        if (this.stateManager.getCurrent().isAuthorized()) {
            DbLog.i(TAG, "Authentication successful");
            // This second observer adds the fresh-login follow-up; the observer from onCreate also
            // receives the same access state and performs the navigation.
            this.viewModel.getAccessState().observe(this, accessState -> {
                if (accessState == AccessState.ALLOWED) {
                    this.onCleanLoginSuccess();
                }
            });
            TaskHelper.performTask(this, new CheckAccessTask(this.viewModel));

        } else {
            DbLog.e(TAG, "Authentication failed", authException);
            this.onAuthenticationFail();
        }
    }

    private void initializeAuthStateManagers() {

        this.stateManager = AuthStateManager.getInstance();
        // Each activity instance has one service, released in cleanUpAndFinish or onDestroy.
        this.authService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                                                              .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                                                              .build());
    }

    private void removeAuthState() {

        // Called on the denial and failure paths, not on a network loss.
        AuthStateManager.clearAuthState();
    }

    private void cleanUpAndFinish() {
        if (this.authService != null) {
            this.authService.dispose();
        }
        this.finish();
    }
}
