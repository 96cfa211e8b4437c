package com.telvomex.studio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvomex.stub.server.StubServer;
import com.telvomex.studio.activity.AuthenticationActivity;
import com.telvomex.studio.activity.LaunchActivity;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.activity.WelcomeActivity;
import com.telvomex.studio.util.AuthStateManager;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the device and the user do around the app in the job tests: the host's part. */
public final class TestHost {
    private static final String BROWSER = "org.test.browser";
    private TestHost() {
    }

    public static StubServer server() {
        return StubServer.start();
    }

    /** Runs the main looper until the condition holds; the app's tasks finish on other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity intent that the app starts, waiting for it. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next started intent for the component, passing over what tasks of an earlier test start. */
    private static Intent nextStarted(String component) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && component.equals(intent.getComponent() == null ? intent.getPackage() : intent.getComponent().getClassName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return next[0];
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the next activity that the app started, which must be of the given type. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent).get();
    }

    /**
     * A fresh process: Robolectric keeps the app's static state between tests, so the sign-in
     * that a previous test kept in memory is dropped.
     */
    public static void reset() {
        AuthStateManager.getInstance().replace(new AuthState());
    }

    /** The user (or another app) opens the app; the process starts fresh. */
    public static Activity launch(Intent intent) {
        reset();
        intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        return start(LaunchActivity.class, intent).get();
    }

    /** A browser is installed, as on a device, so that AppAuth can open its login page. */
    public static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.versionName = "1";
        info.signatures = new Signature[]{new Signature("0102")};
        pm.installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, "Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** Clicks the first visible view showing the text. */
    public static void click(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull("no view shows " + activity.getString(textId), view);
        view.performClick();
    }

    public static View find(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user taps "Log in" on the Welcome screen and signs in as the given user in the browser;
     * returns the intent the app then starts (TabsActivity, or Welcome when access is refused).
     */
    public static Intent logIn(WelcomeActivity welcome, String user) throws Exception {
        // as a user, who cannot tap sooner: the screen has set up its sign-in, the browser's intent built
        Field authIntent = WelcomeActivity.class.getDeclaredField("mAuthIntent");
        authIntent.setAccessible(true);
        AtomicReference<?> prepared = (AtomicReference<?>) authIntent.get(welcome);
        waitUntil(() -> prepared.get() != null);
        click(welcome, R.string.welcome_login);
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class,
                        nextStarted(AuthorizationManagementActivity.class.getName())).setup();
        // the browser: it opens the login page, the user gives the name, the server redirects
        Intent browser = nextStarted(BROWSER);
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getData().buildUpon()
                .appendQueryParameter("user", user).build().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        assertNotNull("no redirect from the login page", location);
        management.pause().stop();
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup();
        management.newIntent(nextStarted(AuthorizationManagementActivity.class.getName())).restart().start().resume();
        start(AuthenticationActivity.class, nextStarted(AuthenticationActivity.class.getName()));
        return nextStarted();
    }

    /** Signs in through the Welcome screen and opens the main screen. */
    public static TabsActivity signIn(String user) throws Exception {
        server();
        installBrowser();
        launch(new Intent(Intent.ACTION_MAIN));
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        Intent tabs = logIn(welcome, user);
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        return start(TabsActivity.class, tabs).get();
    }
}
