/*
 * Receives Firebase data messages and turns recognised ones into local notifications, and records
 * refreshed device tokens. onMessageReceived maps the "type" entry to a NotificationType. For each
 * handled type it picks a title and description from string resources, formatting in a video title
 * or count where the type carries one. It then picks a notification channel and passes all three
 * to NotificationHelper.createNotification. onNewToken stores the token on the application object
 * and in Storage, and registers it with the server only when the current auth state is authorized.
 */
package com.telvomex.studio.service;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.DbNotificationChannel;
import com.telvomex.studio.enumerator.NotificationType;
import com.telvomex.studio.task.RegisterDeviceTokenTask;
import com.telvomex.studio.util.AuthStateManager;
import com.telvomex.studio.util.NotificationHelper;
import com.telvomex.studio.util.Storage;
import com.telvomex.studio.util.TaskHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Messages without a data map or without a "type" entry are dropped silently.
        if (data == null || data.get("type") == null) {
            return;
        }
        // A "type" value that names no NotificationType constant shows nothing, like the types
        // that are not listed below.
        final NotificationType notificationType;
        try {
            notificationType = NotificationType.valueOf(message.getData().get("type"));
        } catch (IllegalArgumentException e) {
            return;
        }
        final String title;
        final String description;
        final DbNotificationChannel dbNotificationChannel;
        if (notificationType == NotificationType.ANONYMOUS) {
            title = getResources().getString(R.string.fcm_anonymous_notification_title);
            description = getResources().getString(R.string.fcm_anonymous_notification_description);
            dbNotificationChannel = DbNotificationChannel.MISCELLANEOUS;
        } else if (notificationType == NotificationType.VIDEO_PUBLISHED) {
            final String videoTitle = data.get("videoTitle");
            title = getResources().getString(R.string.fcm_video_published_title);
            description = String.format(getResources().getString(R.string.fcm_video_published_description), videoTitle);
            dbNotificationChannel = DbNotificationChannel.VIDEO_PUBLISHED;
        } else if (notificationType == NotificationType.VIDEO_PUBLISHED_MULTIPLE) {
            // "videoCount" must be a decimal integer string; for example "3" is parsed to 3 and
            // formatted into the description, while a missing or non-numeric value makes parseInt
            // throw NumberFormatException.
            final int videoCount = Integer.parseInt(data.get("videoCount"));
            title = getResources().getString(R.string.fcm_video_published_multiple_title);
            description = String.format(getResources().getString(R.string.fcm_video_published_multiple_description), videoCount);
            dbNotificationChannel = DbNotificationChannel.VIDEO_PUBLISHED;
        } else if (notificationType == NotificationType.VIDEO_RECEIVED) {
            final String videoTitle = data.get("videoTitle");
            title = getResources().getString(R.string.fcm_video_received_title);
            description = String.format(getResources().getString(R.string.fcm_video_received_description), videoTitle);
            dbNotificationChannel = DbNotificationChannel.VIDEO_RECEIVED;
        } else if (notificationType == NotificationType.VIDEO_RECEIVED_MULTIPLE) {
            final int videoCount = Integer.parseInt(data.get("videoCount"));
            title = getResources().getString(R.string.fcm_video_received_multiple_title);
            description = String.format(getResources().getString(R.string.fcm_video_received_multiple_description), videoCount);
            dbNotificationChannel = DbNotificationChannel.VIDEO_RECEIVED;
        } else if (notificationType == NotificationType.TOKEN_REVOKED) {
            // A revoked token also cancels the pending delayed login-expired notification before
            // the revoke notice is posted.
            NotificationHelper.cancelDelayedLoginExpiredNotification(getApplicationContext());
            title = getResources().getString(R.string.fcm_token_revoked_title);
            description = getResources().getString(R.string.fcm_token_revoked_description);
            dbNotificationChannel = DbNotificationChannel.MISCELLANEOUS;
        } else {
            return;
        }
        NotificationHelper.createNotification(getApplicationContext(), title, description, dbNotificationChannel);
    }

    @Override
    public void onNewToken(final String token) {
        final TelvoMex telvoMex = (TelvoMex) getApplication();
        telvoMex.setDeviceToken(token);
        Storage.writeDeviceToken(token);
        // When not authorized, the token is only stored locally.
        if (AuthStateManager.getInstance().getCurrent().isAuthorized()) {
            TaskHelper.performTask(getApplicationContext(), new RegisterDeviceTokenTask(token));
        }
    }

}
