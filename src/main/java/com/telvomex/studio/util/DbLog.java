/*
 * Wraps android.util.Log with one static method per level; each forwards tag, message and any
 * throwable unchanged behind the same config check, so nothing reaches Log otherwise.
 */
package com.telvomex.studio.util;

import android.util.Log;

import com.telvomex.studio.Config;

/**
 * Logging class that wraps the Log class. Messages are only logged when
 * Config.isDisableSecureActivity() is true.
 */
public class DbLog {
    /**
     * Only this overload turns a null message into the text {null}, and does so before the check.
     */
    public static void d(String tag, String msg) {
        if (msg == null) {
            msg = "{null}";
        }
        if (Config.isDisableSecureActivity()) {
            Log.d(tag, msg);
        }
    }

    /**
     * Converts any object through toString, mapping null to {null}, then reuses the String
     * overload above.
     */
    public static void d(String tag, Object msg) {
        d(tag, msg != null ? msg.toString() : "{null}");
    }

    public static void e(String tag, String msg) {
        if (Config.isDisableSecureActivity()) {
            Log.e(tag, msg);
        }
    }

    /**
     * Passes the throwable through so Log records its stack trace alongside the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (Config.isDisableSecureActivity()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Config.isDisableSecureActivity()) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (Config.isDisableSecureActivity()) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Config.isDisableSecureActivity()) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Config.isDisableSecureActivity()) {
            Log.w(tag, msg, tr);
        }
    }
}
