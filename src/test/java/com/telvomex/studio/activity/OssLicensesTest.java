/*
 * Checks that the licences menu item on the main screen opens OssLicensesMenuActivity with the
 * app's licences title, and that its list holds the AppAuth entry.
 */
package com.telvomex.studio.activity;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J28: the licences menu item opens the licences screen with the app's title and the libraries. */
@RunWith(RobolectricTestRunner.class)
public class OssLicensesTest {

    @Test
    public void menuItemOpensTheLicencesList() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        // This is the call the framework makes for an options-menu tap.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(R.id.action_open_licenses));

        OssLicensesMenuActivity licences = TestHost.follow(OssLicensesMenuActivity.class);
        assertEquals(tabs.getString(R.string.action_open_licenses_title), licences.getTitle().toString());
        // The list is read as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is checked, so this entry must come second in the adapter's order.
        assertEquals("AppAuth — Apache License 2.0", list.getAdapter().getItem(1));
    }
}
