/*
 * Tests logout from the main screen's menu against the stub server. Each test signs in through
 * TestHost, opens the confirm dialog with chooseLogout, and counts the user's unrevoked refresh
 * tokens on the server before and after. The first test checks that Cancel changes nothing and
 * that confirming starts Welcome and ends one session. The second turns on the server's logoutPage
 * flag, so logout goes through a browser page, and follows that page's redirect by hand back into
 * the app. The flag is cleared in finally.
 */
package com.telvomex.studio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.enumerator.LogoutReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: logout from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutAfterConfirmEndsOnWelcomeAndCancelKeepsTheUserIn() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        // This is the baseline count: cancelling must leave it unchanged, and confirming must
        // lower it by exactly one.
        long sessions = sessions("manager");

        chooseLogout(tabs).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The condition is already true, so this only idles the main looper once, letting anything
        // the cancel posted run before the checks.
        TestHost.waitUntil(() -> true);
        assertFalse(tabs.isFinishing());
        assertEquals(sessions, sessions("manager"));

        AlertDialog confirm = chooseLogout(tabs);
        assertEquals(tabs.getString(R.string.dialog_logout_confirm_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent welcome = TestHost.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The reason travels as a serializable extra, which Welcome can use to tell a user's
        // logout from other causes.
        assertEquals(LogoutReason.REQUESTED_BY_USER, welcome.getSerializableExtra("logoutReason"));
        assertTrue(tabs.isFinishing());
        // the server ended the session
        assertEquals(sessions - 1, sessions("manager"));
        assertWelcome(TestHost.start(WelcomeActivity.class, welcome).get());
    }

    @Test
    public void logoutPageRedirectsBackToWelcome() throws Exception {
        TestHost.server().state().logoutPage = true;
        try {
            TabsActivity tabs = TestHost.signIn("viewer");
            long sessions = sessions("viewer");
            chooseLogout(tabs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // the browser opens the logout page, which sends it on to the app's redirect
            Intent page = nextView();
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            // With redirects not followed, the Location header holds the redirect target that a
            // browser would go on to open.
            connection.setInstanceFollowRedirects(false);
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving through the package manager checks that the app's manifest routes the
            // redirect URI to WelcomeActivity, as it would for a browser's BROWSABLE view intent.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
            assertEquals(WelcomeActivity.class.getName(), target.activityInfo.name);
            // The session has already ended by the time the redirect is read, before Welcome is
            // started.
            assertEquals(sessions - 1, sessions("viewer"));
            redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            assertWelcome(TestHost.start(WelcomeActivity.class, redirect).get());
        } finally {
            // Restored even when an assertion fails, so that later tests get the default logout
            // without a page.
            TestHost.server().state().logoutPage = false;
        }
    }

    /** The user picks Log out in the options menu; returns the confirm dialog. */
    private static AlertDialog chooseLogout(TabsActivity tabs) {
        // Polls because the options menu exists only once the activity has created it, which can
        // happen after setup returns.
        TestHost.waitUntil(() -> shadowOf(tabs).getOptionsMenu() != null);
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // what the tabs started before (the notification permission request) is left behind
        }
        MenuItem logout = shadowOf(tabs).getOptionsMenu().findItem(R.id.action_logout);
        assertTrue(logout.isVisible());
        // Calling the handler directly runs the same code that a tap on the item would run.
        tabs.onOptionsItemSelected(logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The next VIEW intent started, past what tasks still running from the sign-in start. */
    private static Intent nextView() {
        Intent[] view = new Intent[1];
        // Returns true only once a VIEW intent has been kept, so waitUntil stops at the first one.
        TestHost.waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                view[0] = next;
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** The user's sessions on the server: refresh tokens not revoked. */
    private static long sessions(String user) {
        State state = TestHost.server().state();
        // Takes the state's lock while streaming the token map, so the count is not taken while
        // another holder of the same lock changes it.
        synchronized (state) {
            // For example, two unrevoked tokens for "manager" plus one revoked token give 2.
            return state.refreshTokens.values().stream().filter(t -> t.user.equals(user) && !t.revoked).count();
        }
    }

    /** Welcome with its Log in button and no error dialog. */
    private static void assertWelcome(WelcomeActivity welcome) {
        assertNotNull(TestHost.find(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_login)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null dialog means none was shown; a dialog from an earlier step passes only if it is
        // no longer showing.
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
