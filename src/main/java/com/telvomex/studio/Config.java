/*
 * Keeps app-wide settings in static fields: the host and sender id read from string resources, the
 * user agent, the redirect URI and the secure-activity flag from BuildConfig, the client UUID from
 * Storage, and fixed thumbnail sizes. init(Context) fills every mutable field at once. Until it
 * has run, the getters return empty strings, null or zero, and the Point getters and their string
 * overloads depend on it. The two API versions are constants and need no init.
 */
package com.telvomex.studio;

import android.content.Context;
import android.graphics.Point;

import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.Storage;

public class Config {

    private static final String TAG = "Config";

    /**
     * The synchronized getters share the class lock with init, so a caller of one of them never
     * reads a field while init is partway through assigning the set.
     */
    public static synchronized String getUserAgent() {
        return Config.userAgent;
    }

    public static synchronized String getHost() {
        return Config.host;
    }

    public static synchronized String getProtocol() {
        return Config.protocol;
    }

    public static synchronized String getSenderId() {
        return Config.senderId;
    }
    public static synchronized boolean isDisableSecureActivity() { return Config.disableSecureActivity; }
    public static synchronized String getApplicationReturnUrl() {
      return Config.applicationReturnUrl;
    }
    /**
     * Duration of vibration, when video is selected
     */
    public static int getVideoSelectVibrationDuration() {
        return Config.videoSelectVibrationDuration;
    }
    public static String getClientUuid() {
        return Config.clientUuid;
    }
    /**
     * Point.x = Width, Point.y = Height
     */
    public static Point getFeedVideoThumbnailSize() {
        return Config.feedVideoThumbnailSize;
    }
    /**
     * @param delimiter Delimiter between width and height
     * @return {width}{delimiter}{height}
     */
    public static String getFeedVideoThumbnailSize(String delimiter) {
        // Joins width and height from the same Point. For example, 640 and 360 with delimiter "x"
        // give "640x360". Before init the field is null and this throws NullPointerException.
        return String.valueOf(Config.feedVideoThumbnailSize.x) + delimiter + String.valueOf(Config.feedVideoThumbnailSize.y);
    }
    /**
     * Point.x = Width, Point.y = Height
     */
    public static Point getManagedVideoThumbnailSize() {
        return Config.managedVideoThumbnailSize;
    }
    /**
     * @param delimiter Delimiter between width and height
     * @return {width}{delimiter}{height}
     */
    public static String getManagedVideoThumbnailSize(String delimiter) {
        return String.valueOf(Config.managedVideoThumbnailSize.x) + delimiter + String.valueOf(Config.managedVideoThumbnailSize.y);
    }
    /**
     * Point.x = Width, Point.y = Height
     */
    public static Point getVideoDetailsThumbnailSize() {
        return Config.videoDetailsThumbnailSize;
    }
    /**
     * @param delimiter Delimiter between width and height
     * @return {width}{delimiter}{height}
     */
    public static String getVideoDetailsThumbnailSize(String delimiter) {
        return String.valueOf(Config.videoDetailsThumbnailSize.x) + delimiter + String.valueOf(Config.videoDetailsThumbnailSize.y);
    }
    public static Point getStatisticsVideoThumbnailSize() {
        return Config.statisticsVideoThumbnailSize;
    }
    /**
     * @param delimiter Delimiter between width and height
     * @return {width}{delimiter}{height}
     */
    public static String getStatisticsVideoThumbnailSize(String delimiter) {
        return String.valueOf(Config.statisticsVideoThumbnailSize.x) + delimiter + String.valueOf(Config.statisticsVideoThumbnailSize.y);
    }

    /**
     * Reads the build's version code directly rather than a field, so it works before init.
     */
    public static synchronized int getVersion() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Converts the Long constant to text, so apiVersion 5 gives "5"; getUploadApiVersion does the
     * same with 3.
     */
    public static String getApiVersion() {
        return String.valueOf(Config.apiVersion);
    }

    public static String getUploadApiVersion() {
        return String.valueOf(Config.uploadApiVersion);
    }

    /**
     * Calls HttpManager and Storage, so both must be usable by then; TelvoMex.onCreate runs
     * Storage.init just before this. Calling it again reloads the resources and replaces every
     * Point with a new instance.
     */
    public static synchronized void init(Context context) {
        host = context.getResources().getString(R.string.app_host);
        senderId = context.getResources().getString(R.string.app_sender_id);
        protocol = "https://";
        userAgent = HttpManager.generateUserAgent(context);
        applicationReturnUrl = BuildConfig.REDIRECT_URI;
        disableSecureActivity = BuildConfig.DISABLE_SECURE_ACTIVITY;
        videoSelectVibrationDuration = 30;
        clientUuid = Storage.getClientUuid();
        // Each size is 16:9, with width in x and height in y, for example 640x360 for the feed and
        // 1024x576 for video details.
        feedVideoThumbnailSize = new Point(640,360);
        managedVideoThumbnailSize = new Point(512,288);
        videoDetailsThumbnailSize = new Point(1024,576);
        statisticsVideoThumbnailSize = new Point(384,216);
    }

    /**
     * These are the defaults seen before init; clientUuid and the Points have none and stay null.
     */
    private static String userAgent = "";
    private static String host = "";
    private static String protocol = "https://";
    private static String senderId = "";
    private static String applicationReturnUrl = "";
    private static boolean disableSecureActivity;
    private static String clientUuid;
    private static int videoSelectVibrationDuration;
    private static Point feedVideoThumbnailSize;
    private static Point managedVideoThumbnailSize;
    private static Point videoDetailsThumbnailSize;
    private static Point statisticsVideoThumbnailSize;
    private static final Long apiVersion = 5L;
    private static final Long uploadApiVersion = 3L;

}
