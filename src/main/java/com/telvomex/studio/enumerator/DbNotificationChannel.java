package com.telvomex.studio.enumerator;

/**
 * Centralized list of all possible channels used for notifications within studio
 */
public enum DbNotificationChannel {
    /**
     * A channel for all notifications that are related to video_published notifications
     */
    VIDEO_PUBLISHED("video_published"),
    /**
     * A channel for all notifications that are related to video_received notifications
     */
    VIDEO_RECEIVED("video_received"),
    /**
     * A channel for all miscellaneous notifications that cannot be associated with a video
     * (will notifications about logging out for example)
     */
    MISCELLANEOUS("db_miscellaneous");

    /**
     * For MISCELLANEOUS the id is db_miscellaneous, not the lowercase constant name, so use
     * getId() rather than name() wherever a channel id is needed.
     */
    private String id;

    DbNotificationChannel(String id) {
        this.id = id;
    }

    /**
     * Gets the unique id of this channel
     * @return the channel's unique id
     */
    public String getId() {
        return id;
    }
}
