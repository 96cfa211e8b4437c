package com.telvomex.studio.enumerator;

/**
 * Centralized list of user roles coming from Json
 */
public enum UserRole {
    /**
     * The user is a mobile viewer (cannot publish videos)
     */
    MOBILE_VIEWER,
    /**
     * The user is a manager (can do anything)
     */
    MANAGER
}
