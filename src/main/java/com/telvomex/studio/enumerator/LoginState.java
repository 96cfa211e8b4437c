package com.telvomex.studio.enumerator;

/**
 * Centralized list of all possible states of our application
 */
public enum LoginState {
    /**
     * The user has logged in
     */
    LOGGED_IN,
    /**
     * The session was ended, the user has logged out
     */
    LOGGED_OUT;

}
