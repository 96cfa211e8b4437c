package com.telvomex.studio.enumerator;

/**
 * Centralized list of all possible enumerators for the logout
 */
public enum  LogoutReason {
    /**
     * The logout was requested for no particular reason
     */
    GENERIC,
    /**
     * Failed to authorize the token on the backend
     */
    AUTHORIZATION_FAILED,
    /**
     * Requested by the user himself via the logout option
     */
    REQUESTED_BY_USER,
    /**
     * The valid_till date of this token expired
     */
    TOKEN_EXPIRED,
    /**
     * Could not verify the network state during authorization
     */
    NO_NETWORK,
    /**
     * Google Play Services aren't installed on this device
     */
    NO_PLAY_SERVICES,
    /**
     * The user is logged in but is not allowed to use the app
     */
    ACCESS_DENIED,
    /**
     * The certificate used to authenticate the app is invalid
     */
    INVALID_CERTIFICATE
}
