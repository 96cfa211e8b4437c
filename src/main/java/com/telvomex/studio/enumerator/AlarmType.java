package com.telvomex.studio.enumerator;

/**
 * Centralized enumerator for all alarm types we plan to set
 */
public enum AlarmType {
    /**
     * An alarm type responsible for logging out the user
     */
    LOGIN_EXPIRED
}
