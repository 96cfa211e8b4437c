package com.telvomex.studio.enumerator;

/**
 * Possible reasons as to why a specific task might be declined
 */
public enum TaskDeclineReason {
    /**
     * No internet access
     */
    NO_NETWORK
}
