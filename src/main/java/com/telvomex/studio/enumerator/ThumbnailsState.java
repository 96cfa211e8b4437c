package com.telvomex.studio.enumerator;

/**
 * Centralized list of states describing user's thumbnails state
 */
public enum ThumbnailsState {
    /**
     * The state in which the user sees thumbnails and is not in the process of refreshing
     */
    NORMAL,
    /**
     * The state in which all thumbnails of this user were loaded
     */
    FULLY_LOADED,
    /**
     * The state in which new data is being loaded while scrolling the list
     */
    LOADING,
    /**
     * The state in which the list of thumbnails is refreshed via the swipe to refresh feature
     */
    REFRESHING,
    /**
     * The data for the new search is already loaded and the dialog can re-render thumbnails
     */
    FINISHED_REFRESHING,
    /**
     * The server has returned an empty list for a given search phrase
     */
    NO_SEARCH_RESULTS
}
