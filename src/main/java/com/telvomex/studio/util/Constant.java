/*
 * Holds shared string constants: keys named as extras, plus the channel path of the managed videos
 * channel. Each literal is the exact text written and read, so readers must use the constant
 * rather than retyping the text.
 */
package com.telvomex.studio.util;

public class Constant {
    public static final String EXTRA_VIDEO_PLAYBACK_FAILED = "videoPlaybackFailed";
    public static final String EXTRA_VIDEO_THUMBNAIL_CHANGED = "videoThumbnailChanged";
    public static final String EXTRA_VIEW_COUNT = "viewCount";
    public static final String EXTRA_COMMENT_COUNT = "commentCount";
    public static final String EXTRA_CHANNEL_PATH = "channelPath";
    public static final String EXTRA_VIDEO_TITLE = "videoTitle";
    public static final String EXTRA_VIDEO_LENGTH = "videoLength";
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_AUTOPLAY_URL = "autoplayUrl";
    public static final String EXTRA_VIDEO_LIST_MODIFIED = "videoListModified";
    public static final String EXTRA_COMMENT_COUNT_CHANGED = "commentCountChanged";
    /**
     * The stored text is viewCountChanged, so reading it under viewCountIncreased finds nothing.
     */
    public static final String EXTRA_VIEW_COUNT_INCREASED = "viewCountChanged";
    public static final String EXTRA_VIDEO_TITLE_CHANGED = "videoTitleChanged";
    public static final String EXTRA_ALARM_TYPE = "alarmType";

    /**
     * Channel path of the "Managed Videos" channel.
     */
    public static final String MANAGED_VIDEO_CHANNEL_PATH = "0";
}
