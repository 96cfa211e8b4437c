package com.telvomex.studio.enumerator;

/**
 * Centralized list of all the allowed domain names which might be used during https calls
 */
public enum SslCertificateDomain {
    /**
     * The DBLABS domain to be checked
     */
    DBLABS,
    /**
     * The TELVOMEX domain to be checked
     */
    TELVOMEX
}
