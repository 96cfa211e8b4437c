package com.telvomex.studio.activity;

import android.app.Dialog;
import android.content.pm.PackageInfo;

import androidx.fragment.app.DialogFragment;

import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32: no Google Play services on the device: the main screen shows the library's prompt and goes on. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesPromptTest {

    @Test
    public void missingPlayServicesArePromptedForAndTheTabsGoOn() throws Exception {
        // the device has the Play Store, where Play services could be had, but not Play services
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        TabsActivity tabs = TestHost.signIn("viewer");
        TestHost.waitUntil(() -> tabs.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog") != null);
        Dialog prompt = ((DialogFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag("GooglePlayServicesErrorDialog")).getDialog();
        assertTrue(prompt.isShowing());
        assertFalse(tabs.isFinishing());
        assertEquals(2, tabs.getActionBar().getNavigationItemCount());
    }
}
