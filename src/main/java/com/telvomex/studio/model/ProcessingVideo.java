/*
 * Holds the id, title and progress of a video the server is processing, read by Jackson with
 * unknown keys skipped. It forms the PROCESSING kind of managed list item.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * An uploaded video still being processed by the server. Equal by id, so a changed progress is
 * still the same video.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessingVideo implements ManagedVideoListItem {

    private String id;
    private String title;
    private int progress;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }

    @JsonIgnore
    @Override
    public int getTypeIndex() {
        return Type.PROCESSING.ordinal();
    }

    /**
     * Compares only the ids through Objects.equals, so title and progress never matter and two
     * items with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProcessingVideo && Objects.equals(((ProcessingVideo) o).id, id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
