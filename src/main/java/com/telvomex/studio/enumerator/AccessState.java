package com.telvomex.studio.enumerator;

/**
 * Centralized list of states responsible for the initial user authentication
 */
public enum AccessState {
    /**
     * Starting value, before the authentication check has produced a result.
     */
    NOT_VALIDATED,
    ALLOWED,
    NOT_ALLOWED,
    NO_NETWORK
}
