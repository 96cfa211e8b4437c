package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * A channel the user may follow. The flags come from the JSON keys "isFollowed" and "isForced";
 * a forced channel is always followed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedChannel {

    private String path;
    private String title;
    private boolean followed;
    private boolean forced;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public boolean isFollowed() { return followed; }

    @JsonSetter("isFollowed")
    public void setIsFollowed(boolean followed) { this.followed = followed; }

    public boolean isForced() { return forced; }

    @JsonSetter("isForced")
    public void setForced(boolean forced) { this.forced = forced; }
}
