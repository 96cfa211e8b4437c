package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A poster candidate: the id of an image resource, or of the video itself for its default poster.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Thumbnail {

    private String id;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }
}
