package com.telvomex.studio.enumerator;

/**
 * State of the trust manager
 */
public enum TrustManagerStatus {
    /**
     * The trust manager was defined successfully. The certificate was valid
     */
    OK,
    /**
     * Could not correctly define a trust manager for some generic reason.
     */
    ERROR_GENERIC,
    /**
     * The specified certificate was somehow invalid and the trust manager
     * could not be configured with its help
     */
    ERROR_CERTIFICATE;
}
