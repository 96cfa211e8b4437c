/*
 * Holds one license title of a contact user; Jackson skips unknown JSON keys when reading it.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactUserLicense {

    private String title;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }
}
