/*
 * Names one channel, and optionally a category, that a video appears in, read by Jackson with
 * unknown keys skipped. Lists of it sort by channel title.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A channel (and optional category) a video is published in. Sorted by title. An empty
 * categoryTitle means no category.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishedChannel implements Comparable<PublishedChannel> {

    private String path;
    private String title;
    private String categoryPath;
    /**
     * Defaults to the empty string, not null, so a response without the key reads as no category.
     */
    private String categoryTitle = "";

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getCategoryPath() { return categoryPath; }

    public void setCategoryPath(String categoryPath) { this.categoryPath = categoryPath; }

    public String getCategoryTitle() { return categoryTitle; }

    public void setCategoryTitle(String categoryTitle) { this.categoryTitle = categoryTitle; }

    /**
     * Case-insensitive on title alone, so "alpha" sorts before "Beta", and two entries for one
     * channel in different categories compare as 0. A null title throws NullPointerException.
     */
    @Override
    public int compareTo(PublishedChannel o) {
        return title.compareToIgnoreCase(o.title);
    }
}
