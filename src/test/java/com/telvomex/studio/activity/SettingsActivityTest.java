package com.telvomex.studio.activity;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.stub.server.StubServer;
import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.util.AuthStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsPageOpensInTheSessionAndTalksToTheApp() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        // the user pulls to refresh before the server has given the session: the page loads once it has
        SettingsActivity settings;
        synchronized (TestHost.server().state()) {
            shadowOf(tabs).clickMenuItem(R.id.action_settings);
            settings = TestHost.follow(SettingsActivity.class);
            SwipeRefreshLayout swipe = settings.findViewById(R.id.swipeRefresh);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        }
        WebView web = settings.findViewById(R.id.webView);
        TestHost.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith(StubServer.ORIGIN + "/studio/settings?isMobile=true&redirect_url="));
        assertTrue(url, url.endsWith("&client_uuid=" + Config.getClientUuid()));
        // the page comes with the cookie of the manager's session
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(fetch(url, cookie, null).contains("manager@telvomex.test"));

        // a popup of the page: back closes it instead of the screen
        SettingsActivity.WebViewInterface bridge = (SettingsActivity.WebViewInterface) page.getJavascriptInterface("Android");
        bridge.onPasswordPolicyPopupDisplayed();
        settings.onBackPressed();
        assertEquals("$('.popup-close').click();", page.getLastEvaluatedJavascript());
        // the page tells the app the popup closed; back has already taken it
        bridge.onPopupClosed();
        assertFalse(settings.isFinishing());
        bridge.onProfileSaveFailed("A name and a valid email are required");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.error_authorization_failed_title), shadowOf(dialog).getTitle().toString());
        assertEquals("A name and a valid email are required", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // a saved profile: the page goes to the app's return URL, which closes the screen
        String saved = fetch(StubServer.ORIGIN + "/studio/settings", cookie, "displayName=Maria+Manager&email=manager%40telvomex.test"
                + "&redirect_url=" + URLEncoder.encode(Config.getApplicationReturnUrl(), "UTF-8"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, saved.split("\"")[1]));
        assertTrue(settings.isFinishing());

        // the session ends: the page goes to the login page, which tells the app, and the app logs out
        settings = openSettings(tabs);
        ((SettingsActivity.WebViewInterface) shadowOf((WebView) settings.findViewById(R.id.webView))
                .getJavascriptInterface("Android")).onLoginPageRedirect();
        TestHost.waitUntil(() -> !AuthStateManager.getInstance().getCurrent().isAuthorized());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void noSessionTokenClosesTheScreen() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        TestHost.server().state().expireAccessToken("viewer");
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = TestHost.follow(SettingsActivity.class);
        TestHost.waitUntil(settings::isFinishing);
        assertNull(shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(AuthStateManager.getInstance().getCurrent().isAuthorized());
    }

    /** Picks Settings in the menu; the page is loaded once the server gave a session. */
    private static SettingsActivity openSettings(TabsActivity tabs) {
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = TestHost.follow(SettingsActivity.class);
        TestHost.waitUntil(() -> shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        return settings;
    }

    /** What the WebView does for the page: GET, or POST of the form when given. */
    private static String fetch(String url, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
