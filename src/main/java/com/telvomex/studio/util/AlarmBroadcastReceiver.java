package com.telvomex.studio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.AlarmType;
import com.telvomex.studio.enumerator.DbNotificationChannel;

/**
 * BroadcastReceiver thrown by AlarmManager when alarm lets us know a scheduled task is to be run.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmBroadcastReceiver";

    /**
     * The intent action must be the name of an AlarmType constant. valueOf throws for any other
     * action, and it also throws for a null action. Only LOGIN_EXPIRED is acted on; other alarm
     * types are received and ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmType alarmType = AlarmType.valueOf(intent.getAction());

        if (alarmType == AlarmType.LOGIN_EXPIRED) {
            onLoginExpiredAlarm(context);
        }
    }

    /**
     * Called when the login expiration alarm goes off; shows a notification telling the user that
     * their login has expired.
     *
     * @param context The context.
     */
    private void onLoginExpiredAlarm(Context context) {
        NotificationHelper.createNotification(context, context.getResources().getString(R.string.fcm_login_expired_title),
                context.getResources().getString(R.string.fcm_login_expired_description),
                DbNotificationChannel.MISCELLANEOUS);
    }
}
