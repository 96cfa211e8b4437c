package com.telvomex.studio.enumerator;

/**
 * Centralized list of enumerator for types of toasts to be shown to the user
 */
public enum ToastType {
    /**
     * Types of generic toasts for non very important purposes
     */
    INFO,
    /**
     * A toast confirming a successful operation
     */
    CONFIRM,
    /**
     * A toast that serves to notify the user of some potential errors occurence
     */
    ERROR
}
