package com.telvomex.studio;

import com.telvomex.studio.enumerator.SslCertificateDomain;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.telvomex.studio";
  public static final String BUILD_TYPE = "envProduction";
  public static final String VERSION_NAME = "2.6.0";
  public static final int VERSION_CODE = 76;

  public static final String AUTHORIZATION_ENDPOINT_URI = "https://localhost:8443/oauth/authorize";
  public static final String TOKEN_ENDPOINT_URI = "https://localhost:8443/oauth/token";
  public static final String REDIRECT_URI = "com.telvomex.studio://androidapp";
  public static final String CLIENT_ID = "androidapp";
  public static final String AUTHORIZATION_SCOPE = "mobile";

  public static final boolean DISABLE_SECURE_ACTIVITY = false;
  public static final SslCertificateDomain SSL_CERTIFICATE_DOMAIN = SslCertificateDomain.TELVOMEX;

}
