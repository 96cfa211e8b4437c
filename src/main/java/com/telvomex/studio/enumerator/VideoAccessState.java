package com.telvomex.studio.enumerator;

/**
 * Result of checking access to one video, with FAILED kept apart from NOT_ALLOWED.
 */
public enum VideoAccessState {
    // The state of accessing a video before anything has been started or finished
    NOT_VALIDATED,
    // The user can access the given video
    ALLOWED,
    // The user cannot access the given video
    NOT_ALLOWED,
    // Something went wrong during the video access attempt
    FAILED
}
