package com.telvomex.studio.enumerator;

/**
 * Centralized list of states describing a video's playback state
 */
public enum PlaybackState {
    /**
     * The video has not started playing yet
     */
    NOT_STARTED,
    /**
     * The video started playing
     */
    STARTED,
    /**
     * The video reached its end
     */
    FINISHED
}
