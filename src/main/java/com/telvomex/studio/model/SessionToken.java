/*
 * Holds a cookie's name, value, domain and path as Jackson reads them, skipping unknown keys.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session cookie for the settings page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionToken {

    private String name;
    private String value;
    /**
     * domain and path give the cookie's scope; each is null when the response omits it.
     */
    private String domain;
    private String path;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }
}
