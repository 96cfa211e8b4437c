/*
 * Checks that the privacy notice menu item on the main screen starts a VIEW intent for the app's
 * configured notice URL. It then fetches that URL as the browser would and expects status 200 and
 * a page with the notice heading.
 */
package com.telvomex.studio.activity;

import android.content.Intent;

import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeTest {

    @Test
    public void menuOpensThePrivacyNoticeInTheBrowser() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        // The click goes through the shadow, which runs the same handling as a user's tap on the
        // item.
        shadowOf(tabs).clickMenuItem(R.id.action_open_privacy_notice);
        Intent browser = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tabs.getString(R.string.app_privacy_notice_url), browser.getDataString());
        // the browser gets the page
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // The notice must be served by the stub server at the configured URL, or this request
        // fails.
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy notice</h1>"));
    }
}
