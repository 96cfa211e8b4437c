package com.telvomex.studio.activity;

import android.content.Intent;
import android.net.Uri;

import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.util.AuthStateManager;

import net.openid.appauth.AuthState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherWithNoSignInOpensWelcome() {
        TestHost.launch(new Intent(Intent.ACTION_MAIN));
        TestHost.follow(WelcomeActivity.class);
    }

    /** J1, J3: the app is opened again with the sign-in it stored. */
    @Test
    public void launcherWithStoredSignInGoesThroughAuthenticationToTabs() throws Exception {
        TestHost.signIn("viewer");
        Intent tabs = reopen(new Intent(Intent.ACTION_MAIN));
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(UserRole.MOBILE_VIEWER, tabs.getSerializableExtra("userRole"));
    }

    /** J3: a stored sign-in whose refresh token has expired is not used. */
    @Test
    public void expiredRefreshTokenLeadsToWelcome() throws Exception {
        long ttl = TestHost.server().state().refreshTtlSeconds;
        TestHost.server().state().refreshTtlSeconds = 0;
        try {
            TestHost.signIn("viewer");
        } finally {
            TestHost.server().state().refreshTtlSeconds = ttl;
        }
        drainStarted();
        TestHost.start(LaunchActivity.class, launcher(new Intent(Intent.ACTION_MAIN)));
        WelcomeActivity welcome = TestHost.follow(WelcomeActivity.class);
        assertNotNull(TestHost.find(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_login)));
    }

    /** J3: a stored refresh token with no expiry to read (an opaque one) is not used. */
    @Test
    public void opaqueRefreshTokenLeadsToWelcome() throws Exception {
        TestHost.signIn("viewer");
        AuthStateManager manager = AuthStateManager.getInstance();
        String refresh = manager.getCurrent().getRefreshToken();
        manager.replace(AuthState.jsonDeserialize(manager.getCurrent().jsonSerializeString()
                .replace(refresh.replace("/", "\\/"), "opaque-refresh-token").replace(refresh, "opaque-refresh-token")));
        assertEquals("opaque-refresh-token", manager.getCurrent().getRefreshToken());
        drainStarted();
        TestHost.start(LaunchActivity.class, launcher(new Intent(Intent.ACTION_MAIN)));
        TestHost.follow(WelcomeActivity.class);
    }

    /** J1: with no browser chosen as default, a listed host's link is handed on unpinned, for the system to offer. */
    @Test
    public void listedHostWithNoDefaultBrowserIsHandedOnUnpinned() {
        TestHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://email.vendor.example/mail?id=7")));
        Intent next = TestHost.nextStarted();
        assertEquals("https://email.vendor.example/mail?id=7", next.getDataString());
        assertNull(next.getPackage());
    }

    /** J1: a link is handed on as autoplayUrl, a listed host goes to the browser, a shared video is handed on. */
    @Test
    public void linksAndSharesAreHandedOn() {
        TestHost.installBrowser();
        String link = "https://localhost:8443/channel/news/welcome";
        TestHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent next = TestHost.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("autoplayUrl"));

        TestHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://email.vendor.example/mail?id=7")));
        next = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://email.vendor.example/mail?id=7", next.getDataString());
        assertEquals("org.test.browser", next.getPackage());

        Uri video = Uri.parse("content://media/external/video/media/12");
        TestHost.launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
        next = TestHost.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals(video, next.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The user opens the app again (the process keeps the sign-in); returns what AuthenticationActivity starts. */
    private static Intent reopen(Intent intent) {
        drainStarted();
        TestHost.start(LaunchActivity.class, launcher(intent));
        TestHost.follow(AuthenticationActivity.class);
        return TestHost.nextStarted();
    }

    private static Intent launcher(Intent intent) {
        return intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
    }

    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the earlier steps started are left behind
        }
    }
}
