package com.telvomex.studio.enumerator;

/**
 * Centralized list of states for tasks with only basic states
 */
public enum BasicState {
    /**
     * The task was finished without errors and all of its resources were successfully acquired
     */
    DONE,
    /**
     * The task could not be completed
     */
    FAILED,
    /**
     * The task was declined at the last minute
     */
    DECLINED,
    /**
     * The task was started
     */
    IN_PROGRESS,
    /**
     * The task is not started yet
     */
    NOT_STARTED,
}
