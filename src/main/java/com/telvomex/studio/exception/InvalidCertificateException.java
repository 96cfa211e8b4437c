package com.telvomex.studio.exception;

/**
 * A java extension for runtime exception to be raised in case of a certificate failure
 * during a request
 */
public class InvalidCertificateException extends RuntimeException {
}
