/*
 * Holds one category's path and title as Jackson reads them, skipping unknown keys, plus a checked
 * flag for the publish dialog.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A category inside a ManagedChannel. checked is the publish dialog's selection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagedChannelCategory {

    private String path;
    private String title;
    /**
     * Starts false; because it has a setter, a checked key in the JSON would also set it.
     */
    private boolean checked;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
