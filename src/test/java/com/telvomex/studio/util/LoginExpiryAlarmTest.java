/*
 * Checks, through Robolectric's shadow AlarmManager and NotificationManager, that signing in as
 * the viewer schedules one wake-up alarm at the refresh token's expiry. Firing that alarm must
 * post the login-expired notice on the miscellaneous channel, and logging out from the menu must
 * remove the alarm. The static manager fields in NotificationHelper are cleared first, so the
 * helper looks the managers up again in this test's application.
 */
package com.telvomex.studio.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.Window;

import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J30: the sign-in sets the login-expiry alarm, its firing shows the notice, logout cancels it. */
@RunWith(RobolectricTestRunner.class)
public class LoginExpiryAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmAtRefreshExpiryShowsLoginExpiredAndLogoutCancelsIt() throws Exception {
        // a fresh process: the helper fetches the system managers again
        for (String name : new String[]{"notificationManager", "alarmManager"}) {
            // getDeclaredField throws NoSuchFieldException if either name no longer exists, which
            // fails the test.
            Field field = NotificationHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target is how Field.set writes a static field; static fields outlive the
            // application Robolectric builds for each test, so a cached manager could belong to an
            // earlier test's environment.
            field.set(null, null);
        }
        TabsActivity tabs = TestHost.signIn("viewer");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one alarm is required, so a sign-in that scheduled it twice would fail.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP means the trigger is wall-clock time and the alarm wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must equal the expiry the stub server stored for the current refresh token,
        // in epoch milliseconds.
        assertEquals(TestHost.server().state().refreshTokens.get(AuthStateManager.getInstance().getCurrent().getRefreshToken()).expMs,
                alarm.getTriggerAtMs());

        // the time comes: the system sends the alarm's broadcast
        alarm.operation.send();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The broadcast's effect may not be visible at once, so the test polls until a
        // notification appears before inspecting the list.
        TestHost.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.fcm_login_expired_title), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("db_miscellaneous", shown.get(0).getChannelId());

        // the user logs out
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(R.id.action_logout));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously; the wait passes once the scheduled list is empty,
        // meaning the alarm was cancelled.
        TestHost.waitUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }
}
