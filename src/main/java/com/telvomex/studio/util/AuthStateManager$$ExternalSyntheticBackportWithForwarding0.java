/*
 * Declares an empty final class with no fields or methods.
 */
package com.telvomex.studio.util;

public final class AuthStateManager$$ExternalSyntheticBackportWithForwarding0 {}
