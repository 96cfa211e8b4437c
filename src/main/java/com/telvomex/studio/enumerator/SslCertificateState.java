package com.telvomex.studio.enumerator;

/**
 * Centralized list of states describing the status of certificates validation
 */
public enum SslCertificateState {
    /**
     * A state during which the user hasn't yet decided whether to accept or decline the set of
     * certificates the app detected as invalid
     */
    NOT_VERIFIED,
    /**
     * The user has decided to go further with the call
     */
    ACCEPTED,
    /**
     * The user has decided to cancel the call
     */
    DECLINED

}
