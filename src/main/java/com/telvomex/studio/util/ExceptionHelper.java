/*
 * Sends a caught throwable in-process under the action HANDLE_EXCEPTION with it in the cause
 * extra, which AsyncTaskExceptionHandler reads back, then logs it.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ExceptionHelper {
    public static void handleException(Context context, Throwable e) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                new Intent("HANDLE_EXCEPTION")
                        .putExtra("cause", e));
        // Logging follows the send, so the broadcast goes out even when DbLog prints nothing.
        DbLog.e(TAG, "Caught exception", e);
    }

    private static final String TAG = "ExceptionHelper";
}
