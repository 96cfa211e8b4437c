/*
 * Drives PushNotificationService inside Robolectric against the stub server that TestHost runs. It
 * checks that tokens given to onNewToken reach the signed-in user's record, and that each data
 * message becomes one notification with the expected title, channel and tap target. The first test
 * signs in as the manager only to keep an access token, then signs in as the viewer, registers
 * tokens, posts a send request itself and replays the recorded push data into the service. The
 * deliver helper compares the shadow NotificationManager's list before and after
 * onMessageReceived, so notifications from earlier steps do not disturb later checks. The second
 * test checks that an unrecognised type adds no notification.
 */
package com.telvomex.studio.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.telvomex.stub.server.State;
import com.telvomex.stub.server.StubServer;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: Firebase hands the service a device token and the server's push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceTokenIsRegisteredAndEveryMessageShowsItsNotification() throws Exception {
        State state = TestHost.server().state();
        // the manager, on another device, will send a video to the viewer
        TestHost.signIn("manager");
        // The manager's access token is read while that session exists, so the raw HTTP send below
        // can act as the manager after the reset.
        String managerToken = state.accessToken("manager");
        TestHost.reset();
        // Draining Robolectric's queue of started activities leaves it empty, so the activity
        // checked after the notification tap is the one that tap started and not a screen left
        // from the manager's sign-in.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the manager's screens are gone
        }

        // Firebase gives this device a token before the sign-in, and a new one after it
        PushNotificationService firebase = Robolectric.buildService(PushNotificationService.class).create().get();
        // This token arrives while nobody is signed in; the wait below shows it is still
        // registered for the viewer once the sign-in finishes.
        String first = "fcm-" + UUID.randomUUID();
        firebase.onNewToken(first);
        TestHost.signIn("viewer");
        TestHost.waitUntil(() -> state.users.get("viewer").deviceTokens.contains(first));
        String device = "fcm-" + UUID.randomUUID();
        // A second token given after the sign-in must reach the server too; the push below is
        // asserted to carry this newer one.
        firebase.onNewToken(device);
        TestHost.waitUntil(() -> state.users.get("viewer").deviceTokens.contains(device));

        // The send goes straight over HTTP rather than through the app, so the viewer's app only
        // learns of it through the push.
        HttpURLConnection send = (HttpURLConnection) new URL(StubServer.ORIGIN + "/mobile/resources/welcome/send").openConnection();
        send.setRequestProperty("Authorization", "Bearer " + managerToken);
        // With output enabled and no method set, HttpURLConnection sends the request as a POST;
        // the body is a JSON array holding one user id.
        send.setDoOutput(true);
        send.getOutputStream().write("[2]".getBytes());
        // getResponseCode is what actually sends the request and waits for the answer.
        assertEquals(200, send.getResponseCode());
        // The stub's send route builds each push from the recipient's device tokens as they are at
        // that moment, which is why the token waits above must finish first.
        List<State.Push> pushes = state.pushes();
        // Pushes are appended, so the last one is the push this send created.
        State.Push push = pushes.get(pushes.size() - 1);
        assertTrue(push.tokens.contains(device));
        // Only the push's data map is replayed; deliver wraps it in a RemoteMessage and returns
        // the single notification it adds.
        Notification received = deliver(firebase, push.data);
        assertEquals(app.getString(R.string.fcm_video_received_title), received.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("video_received", received.getChannelId());
        // The description is the format string filled with the title of the video sent above.
        assertEquals(String.format(app.getString(R.string.fcm_video_received_description), "Welcome to the studio"),
                received.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the user taps it: the app opens
        received.contentIntent.send();
        // nextStarted reads the activity that the fired PendingIntent started, which shows that a
        // tap opens the launch screen.
        assertEquals(LaunchActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());

        // Each row holds the message type, the data key to fill (null when the type takes none),
        // the expected title string and the expected channel id.
        Object[][] types = {
                {"VIDEO_RECEIVED_MULTIPLE", "videoCount", R.string.fcm_video_received_multiple_title, "video_received"},
                {"VIDEO_PUBLISHED", "videoTitle", R.string.fcm_video_published_title, "video_published"},
                {"VIDEO_PUBLISHED_MULTIPLE", "videoCount", R.string.fcm_video_published_multiple_title, "video_published"},
                {"ANONYMOUS", null, R.string.fcm_anonymous_notification_title, "db_miscellaneous"},
                {"TOKEN_REVOKED", null, R.string.fcm_token_revoked_title, "db_miscellaneous"},
        };
        for (Object[] type : types) {
            Map<String, String> data = new HashMap<>();
            data.put("type", (String) type[0]);
            if (type[1] != null) {
                // One value, "3", serves both kinds of key; only titles and channels are compared,
                // so whether it is read as a count or as a title does not change the checks.
                data.put((String) type[1], "3");
            }
            Notification shown = deliver(firebase, data);
            assertEquals(app.getString((Integer) type[2]), shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(type[3], shown.getChannelId());
            // The PendingIntent is not sent here; Robolectric's shadow exposes the intent it
            // wraps, which is enough to see that it targets LaunchActivity.
            assertEquals(LaunchActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    /** J29: a message of a type this app version does not know shows nothing. */
    @Test
    public void messageOfAnUnknownTypeShowsNothing() {
        // buildService(...).create() runs the service's onCreate without any Firebase connection,
        // so messages are delivered by calling its callback directly.
        PushNotificationService firebase = Robolectric.buildService(PushNotificationService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("type", "VIDEO_SCHEDULED");
        firebase.onMessageReceived(new RemoteMessage.Builder("device@fcm.googleapis.com").setData(data).build());
        // Counting every notification works because Robolectric starts each test method with a
        // fresh application and an empty NotificationManager.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /** Firebase delivers a data message; returns the notification now shown. */
    private Notification deliver(PushNotificationService firebase, Map<String, String> data) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The snapshot is taken before delivery; removing it from the later list leaves only what
        // this message added.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        firebase.onMessageReceived(new RemoteMessage.Builder("device@fcm.googleapis.com").setData(data).build());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        shown.removeAll(before);
        // Exactly one new notification is required, so a message that shows nothing, or shows two,
        // fails here.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
