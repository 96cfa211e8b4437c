/*
 * Jackson target for a logout response, keeping a logout URL and a success flag and ignoring any
 * other JSON properties.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogoutDetails {

    private String logoutUrl;
    private Boolean success;

    public String getLogoutUrl() {
        return logoutUrl;
    }

    @JsonSetter("logoutUrl")
    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    /**
     * Returns the boxed value, which stays null when the response has no success property, so
     * unboxing it in a condition would throw.
     */
    public Boolean isSuccessful() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
