package com.telvomex.studio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.enumerator.UserRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** J2: the certificate check, the browser login, the access check; the tabs get the user's role. */
    @Test
    public void managerSignsInToTheTabsWithTheRole() throws Exception {
        long before = System.currentTimeMillis();
        TabsActivity tabs = TestHost.signIn("manager");
        assertEquals(UserRole.MANAGER, tabs.getIntent().getSerializableExtra("userRole"));
        // the clean login is recorded by the server after the access check allowed it
        TestHost.waitUntil(() -> TestHost.server().state().users.get("manager").lastLoginMs >= before);
    }

    /** J1, J2: each sign-in in a process hands on the link of its own Welcome screen, and a plain one none. */
    @Test
    public void eachSignInOpensTheLinkOfItsOwnWelcomeScreen() throws Exception {
        TestHost.server();
        TestHost.installBrowser();
        for (String link : new String[]{"https://localhost:8443/channel/news/welcome", "https://localhost:8443/channel/training/onboarding"}) {
            TestHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Intent details = TestHost.logIn(TestHost.follow(WelcomeActivity.class), "viewer");
            assertEquals(link, details.getStringExtra("autoplayUrl"));
        }
        TestHost.signIn("viewer");
    }

    /** J2: a role this app version does not know signs in as a viewer, without the manager's tab. */
    @Test
    public void userWithARoleUnknownToTheAppSignsInAsAViewer() throws Exception {
        State.User viewer = TestHost.server().state().users.get("viewer");
        viewer.role = "EDITOR";
        try {
            TabsActivity tabs = TestHost.signIn("viewer");
            assertEquals(UserRole.MOBILE_VIEWER, tabs.getIntent().getSerializableExtra("userRole"));
            assertEquals(2, tabs.getActionBar().getTabCount());
        } finally {
            viewer.role = "MOBILE_VIEWER";
        }
    }

    /** J2: a user with no access to the app comes back to Welcome with the access-denied dialog. */
    @Test
    public void userWithNoAccessGetsTheAccessDeniedDialog() throws Exception {
        TestHost.server();
        TestHost.installBrowser();
        TestHost.launch(new Intent(Intent.ACTION_MAIN));
        Intent back = TestHost.logIn(TestHost.follow(WelcomeActivity.class), "noaccess");
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
        WelcomeActivity welcome = TestHost.start(WelcomeActivity.class, back).get();
        assertDialog(welcome.getString(R.string.access_denied_description));
    }

    /** J2: an answer that is not the app's server's fails the certificate check; no login page opens. */
    @Test
    public void refusedCertificateShowsTheCertificateDialog() {
        TestHost.server().state().foreignServer = true;
        try {
            TestHost.launch(new Intent(Intent.ACTION_MAIN));
            WelcomeActivity welcome = TestHost.follow(WelcomeActivity.class);
            TestHost.click(welcome, R.string.welcome_login);
            TestHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertDialog(welcome.getString(R.string.error_certificate_invalid_description));
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            TestHost.server().state().foreignServer = false;
        }
    }

    private static void assertDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
