/*
 * Posts app notifications and schedules or cancels the login-expiry alarm. The notification and
 * alarm managers are cached in static fields and fetched on first use. The channels are registered
 * when the notification manager is first created, so they exist before the first notify.
 * Notification ids come from a counter kept in Storage. The schedule and cancel methods build the
 * expiry intent identically, so one can replace or remove the alarm set by the other.
 */
package com.telvomex.studio.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.telvomex.studio.R;
import com.telvomex.studio.activity.LaunchActivity;
import com.telvomex.studio.enumerator.AlarmType;
import com.telvomex.studio.enumerator.DbNotificationChannel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NotificationHelper {
    private static NotificationManager notificationManager;
    private static AlarmManager alarmManager;

    /**
     * Registers three channels at default importance, with names and descriptions from string
     * resources. Their ids are the ones createNotification passes as channel.getId().
     */
    private static void initNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String nameVideoPublished = context.getResources().getString(R.string.fcm_video_published_channel_name);
        String descriptionVideoPublished = context.getResources().getString(R.string.fcm_video_published_channel_description);
        String nameVideoReceived = context.getResources().getString(R.string.fcm_video_received_channel_name);
        String descriptionVideoReceived = context.getResources().getString(R.string.fcm_video_received_channel_description);
        String nameMisc = context.getResources().getString(R.string.fcm_miscellaneous_channel_name);
        String descriptionMisc = context.getResources().getString(R.string.fcm_miscellaneous_channel_description);

        NotificationChannel channelVideoPublished = new NotificationChannel(DbNotificationChannel.VIDEO_PUBLISHED.getId(),
                nameVideoPublished, NotificationManager.IMPORTANCE_DEFAULT);
        channelVideoPublished.setDescription(descriptionVideoPublished);

        NotificationChannel channelVideoReceived = new NotificationChannel(DbNotificationChannel.VIDEO_RECEIVED.getId(),
                nameVideoReceived, NotificationManager.IMPORTANCE_DEFAULT);
        channelVideoReceived.setDescription(descriptionVideoReceived);

        NotificationChannel channelMiscellaneous = new NotificationChannel(DbNotificationChannel.MISCELLANEOUS.getId(),
                nameMisc, NotificationManager.IMPORTANCE_DEFAULT);
        channelMiscellaneous.setDescription(descriptionMisc);

        List<NotificationChannel> channels = Arrays.asList(channelVideoPublished, channelVideoReceived, channelMiscellaneous);

        notificationManager.createNotificationChannels(channels);
    }

    public static void createNotification(Context context, String title, String text, DbNotificationChannel channel) {
        // The stored counter serves as the notification id and is advanced afterwards, so each
        // notification gets its own id instead of replacing the previous one. For example, counter
        // 7 posts id 7 and stores 8.
        int notificationCounter = Storage.getNotificationCounter();
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and an equal intent make every notification share one PendingIntent.
        // Tapping it opens LaunchActivity in a cleared new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, channel.getId())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification_dblogo)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();

        if (notificationManager == null) {
            initNotificationManager(context);
        }
        notificationManager.notify(notificationCounter, notification);
        Storage.saveNotificationCounter(notificationCounter + 1);
    }

    public static void createDelayedLoginExpiredNotification(Context context, Date expiryDate) {
        // A refresh token without an expiry schedules nothing.
        if (expiryDate == null) {
            return;
        }
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(AlarmType.LOGIN_EXPIRED.toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Sets a one-shot wall-clock alarm that may wake the device. Setting it again with an
        // equal PendingIntent replaces the earlier alarm rather than adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, expiryDate.getTime(), pendingIntent);
    }

    public static void cancelDelayedLoginExpiredNotification(Context context) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // Must match the scheduling intent's component and action, with the same request code 0,
        // for cancel to find that alarm.
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(AlarmType.LOGIN_EXPIRED.toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
    }

}
