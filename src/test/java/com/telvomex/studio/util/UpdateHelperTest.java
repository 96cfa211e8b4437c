/*
 * Replaces the Play Core factory with a Robolectric shadow so that WelcomeActivity gets a
 * FakeAppUpdateManager prepared by the test. It then starts the screen at different client-version
 * staleness values and reads which update flow the fake records. With 29 days no flow shows, with
 * 45 days the flexible confirmation shows, and with 60 days the immediate flow shows.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31: the Welcome screen asks the Play Store, here Play Core's own FakeAppUpdateManager, for an update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateHelperTest.PlayStore.class)
public class UpdateHelperTest {

    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStore {
        /**
         * This field is static because create is static; welcomeWithStaleness sets it before each
         * start, and the shadow hands it out unchanged.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    @Test
    public void staleVersionsAreOfferedAFlexibleThenAnImmediateUpdate() {
        FakeAppUpdateManager store = welcomeWithStaleness(29);
        assertFalse(store.isConfirmationDialogVisible() || store.isImmediateFlowVisible());

        store = welcomeWithStaleness(45);
        assertTrue(store.isConfirmationDialogVisible());
        // the user accepts; once downloaded the app has it installed
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        TestHost.waitUntil(store::isInstallSplashScreenVisible);

        store = welcomeWithStaleness(60);
        assertTrue(store.isImmediateFlowVisible());
    }

    private static FakeAppUpdateManager welcomeWithStaleness(int days) {
        // A new fake for each start keeps flags from an earlier scenario out of the next one.
        PlayStore.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // The argument is the version code offered as available.
        PlayStore.store.setUpdateAvailable(2);
        PlayStore.store.setClientVersionStalenessDays(days);
        TestHost.start(WelcomeActivity.class, new Intent());
        // Idling the main looper runs what the screen and Play Core posted, so the fake's flags
        // are set before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return PlayStore.store;
    }
}
