package com.telvomex.studio.model;

import androidx.annotation.NonNull;

/**
 * A channel filter of the statistics spinners. toString returns the title, which the spinner
 * shows.
 */
public class StatisticsChannel {

    private String path;
    private String title;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    @NonNull
    @Override
    public String toString() {
        return title;
    }
}
