package com.telvomex.studio.enumerator;

/**
 * Centralized list of states describing the state of the NetworkDownFragment (the fragment that displays a warning about a missing network connection)
 */
public enum NetworkDownDialogState {
    /**
     * The state of the fragment that tells whether it's visible or not
     */
    VISIBLE,
    /**
     * Warning fragment is not shown; VISIBLE is the only other state.
     */
    HIDDEN;
}
