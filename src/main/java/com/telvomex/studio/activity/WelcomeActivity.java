package com.telvomex.studio.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.BuildConfig;
import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.enumerator.SslCertificateState;
import com.telvomex.studio.task.CheckCertificateTask;
import com.telvomex.studio.util.AuthStateManager;
import com.telvomex.studio.util.DbLog;
import com.telvomex.studio.util.DialogHelper;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.UpdateHelper;
import com.telvomex.studio.viewmodel.WelcomeViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Login screen. After the server certificate is accepted, it runs the AppAuth authorization code
 * flow in a custom tab.
 */
public class WelcomeActivity extends SecureActivity {

    private static final String TAG = "WelcomeActivity";

    /**
     * These values are written on the executor thread and read on the UI thread.
     */
    private final AtomicReference<String> mClientId = new AtomicReference<>();
    private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();
    private final BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    private WelcomeViewModel viewModel;

    /**
     * doAuth waits on this until warmUpBrowser has built the custom tabs intent.
     */
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);

    private AuthorizationService mAuthService;
    private AuthStateManager mAuthStateManager;

    private ExecutorService mExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        viewModel = ViewModelProviders.of(this).get(WelcomeViewModel.class);
        viewModel.getSslCertificateState().observe(this, this::onSslCertificateStateChanged);

        Intent startIntent = getIntent();

        // find out if we were brought on due to a logout the user did not request
        LogoutReason failedReason = (LogoutReason) startIntent.getSerializableExtra("logoutReason");

        // Token expiry and user logout show no error dialog.
        if (failedReason != null && (failedReason != LogoutReason.TOKEN_EXPIRED && failedReason != LogoutReason.REQUESTED_BY_USER)) {
            startIntent.removeExtra("logoutReason");

            DialogHelper.showAuthFailedErrorDialog(this, failedReason);
        }

        UpdateHelper.suggestToUpdateIfAvailable(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new executor is needed on every start because onStop shuts the previous one down;
        // shutdownNow also interrupts a doAuth waiting on the latch. Its threads let the warm-up
        // run while doAuth waits.
        mExecutor = Executors.newCachedThreadPool();
        // A new latch for each start; doAuth waits on it until this start's warm-up has built the
        // intent, whichever of the two is queued first.
        mAuthIntentLatch = new CountDownLatch(1);

        mAuthStateManager = AuthStateManager.getInstance();

        // perform any necessary set-up in a background thread.
        mExecutor.submit(this::initializeAppAuth);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mAuthService != null) {
            mAuthService.dispose();
        }

        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
    }

    /**
     * Performs the authorization request once the custom tabs intent has been prepared.
     */
    private void doAuth() {
        try {
            // Blocks the calling thread, so this must never run on the UI thread. The warm-up task
            // runs on another thread of the executor.
            mAuthIntentLatch.await();
        } catch (InterruptedException ex) {
            // interrupted: the screen has stopped and its service is disposed
            DbLog.w(TAG, "Interrupted while waiting for auth intent");
            return;
        }

        String autoplayUri = getIntent().getStringExtra("autoplayUrl");

        // Each sign-in's intents carry the autoplayUrl of this screen, not of an earlier one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 every PendingIntent must declare mutability; these must be mutable so the
        // authorization result can be added to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_MUTABLE is only available from API 31
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        Intent completionIntent = new Intent(this, AuthenticationActivity.class);
        Intent cancelIntent = new Intent(this, WelcomeActivity.class);
        completionIntent.putExtra("autoplayUrl", autoplayUri);
        // A successful login starts a fresh task, clearing the existing back stack.
        completionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelIntent.putExtra("autoplayUrl", autoplayUri);
        // A cancelled login returns to the existing welcome screen instead of stacking a new one.
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mAuthService.performAuthorizationRequest(
                mAuthRequest.get(),
                PendingIntent.getActivity(this, 0, completionIntent, flags),
                PendingIntent.getActivity(this, 0, cancelIntent, flags),
                mAuthIntent.get());
    }

    /**
     * Initiates a custom tabs session, preparing for the activity to fire an authorization intent.
     */
    private void warmUpBrowser() {
        // Skipped after onStop has shut the executor down.
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(() -> {
                DbLog.i(TAG, "Warming up browser instance for auth request");

                CustomTabsIntent.Builder intentBuilder =
                        mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());

                DbLog.d(TAG, "Creating Uri: " + mAuthRequest.get().toUri().toString());

                mAuthIntent.set(intentBuilder.build());
                mAuthIntentLatch.countDown();
            });
        }
    }

    private void initializeClient() {
        mClientId.set(BuildConfig.CLIENT_ID);

        // The request and the warm-up are created on the UI thread.
        runOnUiThread(this::initializeAuthRequest);
    }

    private void initializeAuthRequest() {
        createAuthRequest();
        warmUpBrowser();
    }

    private void initializeAppAuth() {
        recreateAuthorizationService();

        AuthState current = mAuthStateManager.getCurrent();

        // A stored service configuration is kept; the default one is set only when none exists.
        if (current.getAuthorizationServiceConfiguration() == null) {
            AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                    Uri.parse(BuildConfig.AUTHORIZATION_ENDPOINT_URI),
                    Uri.parse(BuildConfig.TOKEN_ENDPOINT_URI));
            mAuthStateManager.replace(new AuthState(configuration));
        }

        initializeClient();
    }

    private AuthorizationService createAuthorizationService() {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        return new AuthorizationService(this, builder.build());
    }

    private void createAuthRequest() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("client_uuid", Config.getClientUuid());

        // The redirect URI must use the scheme the app is registered for, or the browser cannot
        // return the authorization code.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(), mClientId.get(), ResponseTypeValues.CODE, Uri.parse(BuildConfig.REDIRECT_URI)).setScope(BuildConfig.AUTHORIZATION_SCOPE).setAdditionalParameters(extraParams);

        mAuthRequest.set(authRequestBuilder.build());
    }

    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        // Drops the request and intent built for the previous service, so doAuth never pairs them
        // with the new one.
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    private void onSslCertificateStateChanged(SslCertificateState sslCertificateState) {
        if (sslCertificateState == SslCertificateState.NOT_VERIFIED) {
            // wait for server to respond.
            return;
        } else if (sslCertificateState == SslCertificateState.ACCEPTED) {
            // continue to login at host
            mExecutor.submit(this::doAuth);
        } else if (sslCertificateState == SslCertificateState.DECLINED) {
            // notify user
            DialogHelper.showCertificateErrorDialog(this);
        }

        // reset the state so that each result is handled only once.
        viewModel.setSslCertificateState(SslCertificateState.NOT_VERIFIED);
    }

    public void onMoveToLoginClick(View view) {
        // before logging in, verify SSL certificate...
        TaskHelper.performTaskWithoutAuth(new CheckCertificateTask(viewModel));
    }

    public void onSignUpClick(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (getCallingActivity() == null) {
            // not started for a result: keep the task in the background.
            moveTaskToBack(true);
        } else {
            // started for a result: return to the caller.
            finish();
        }
    }
}
