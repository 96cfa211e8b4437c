package com.telvomex.studio.util;

import android.app.AlertDialog;
import android.content.Intent;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.AuthenticationActivity;
import com.telvomex.studio.activity.LaunchActivity;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.activity.WelcomeActivity;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.enumerator.UserRole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33 token refresh and J24 forced logout. The server issues access tokens for 60 s, which the
 * app (and AppAuth's 60 s margin) renews through the token endpoint before each request; the
 * user opens the app again and its access check is the request.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final State state = TestHost.server().state();
    private long accessTtl;

    @Before
    public void shortLivedTokens() {
        accessTtl = state.accessTtlSeconds;
        state.accessTtlSeconds = 60;
    }

    @After
    public void restore() {
        state.accessTtlSeconds = accessTtl;
    }

    @Test
    public void expiredAccessTokenIsRefreshedBeforeTheRequest() throws Exception {
        signInAndSettle("viewer");
        state.expireAccessToken("viewer");
        Intent tabs = reopen();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        // the access check passed with the renewed token (the expired one gets 401)
        assertEquals(UserRole.MOBILE_VIEWER, tabs.getSerializableExtra("userRole"));
    }

    @Test
    public void revokedSessionBringsTheUserToWelcomeWithTheSignInFailedDialog() throws Exception {
        signInAndSettle("viewer");
        state.revokeRefreshToken("viewer");
        Intent welcome = reopen();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(LogoutReason.AUTHORIZATION_FAILED, welcome.getSerializableExtra("logoutReason"));
        WelcomeActivity screen = TestHost.start(WelcomeActivity.class, welcome).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.error_authorization_failed_description), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Signs in through Welcome up to the access check and waits for the clean login's last request
     * (the main screen is not opened, so no request of its own runs later).
     */
    private void signInAndSettle(String user) throws Exception {
        long start = System.currentTimeMillis();
        TestHost.installBrowser();
        TestHost.launch(new Intent(Intent.ACTION_MAIN));
        Intent tabs = TestHost.logIn(TestHost.follow(WelcomeActivity.class), user);
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        TestHost.waitUntil(() -> state.users.get(user).lastLoginMs >= start);
    }

    /** The user opens the app again; returns what AuthenticationActivity starts after its access check. */
    private static Intent reopen() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the sign-in started are left behind
        }
        TestHost.start(LaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .setAction(Intent.ACTION_MAIN));
        TestHost.follow(AuthenticationActivity.class);
        return TestHost.nextStarted();
    }
}
