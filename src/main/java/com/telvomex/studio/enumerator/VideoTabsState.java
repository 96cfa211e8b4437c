package com.telvomex.studio.enumerator;

/**
 * Centralized list of states describing user's videos state
 */
public enum VideoTabsState {
    /**
     * The state in which the user sees videos and is not in the process of refreshing
     */
    NORMAL,
    /**
     * The state in which all videos of this user were loaded
     */
    FULLY_LOADED,
    /**
     * The state in which new data is being loaded while scrolling the list
     */
    LOADING,
    /**
     * The state in which the list of videos is refreshed via the swipe to refresh feature
     */
    REFRESHING,
    /**
     * The state in which the user has not selected any followed/pinned channels
     */
    NO_CHANNELS_SELECTED,
    /**
     * The user has selected some followed/pinned channel but the server returned an empty list of videos for it
     */
    NO_VIDEOS_IN_CHANNELS,
    /**
     * The data for the new search is already loaded and the activity can re-render videos
     */
    FINISHED_REFRESHING,
    /**
     * The server has returned an empty list for a given search phrase
     */
    NO_SEARCH_RESULTS
}
