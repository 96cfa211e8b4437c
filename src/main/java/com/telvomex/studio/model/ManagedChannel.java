/*
 * Describes one channel the manager can publish to, read by Jackson with unknown keys skipped. It
 * carries the publish dialog's checked flag beside the server data.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel the manager may publish to. checked is the publish dialog's selection, never sent by
 * the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagedChannel {

    private String path;
    private String title;
    /**
     * Starts as an empty list, so a response without categories gives no null here.
     */
    private List<ManagedChannelCategory> categories = new ArrayList<>();
    /**
     * False until something sets it.
     */
    private boolean checked;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public List<ManagedChannelCategory> getCategories() { return categories; }

    public void setCategories(List<ManagedChannelCategory> categories) { this.categories = categories; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
