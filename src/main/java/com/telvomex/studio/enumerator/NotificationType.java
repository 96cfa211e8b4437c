package com.telvomex.studio.enumerator;

/**
 * All types of notifications handled by the app
 */
public enum NotificationType {
    /**
     * Published and received videos each have a single and a _MULTIPLE variant.
     */
    VIDEO_PUBLISHED,
    VIDEO_PUBLISHED_MULTIPLE,
    VIDEO_RECEIVED,
    VIDEO_RECEIVED_MULTIPLE,
    /**
     * The token that the user was logged in with has been revoked, we need to log him out
     */
    TOKEN_REVOKED,
    ANONYMOUS
}
