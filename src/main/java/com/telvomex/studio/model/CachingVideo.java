/*
 * Tracks one picked video while it is copied into the app cache, in a shape Jackson can save and
 * restore. The four-argument constructor starts an item with a random UUID id, progress 0 and
 * state CREATED, while the no-argument constructor and the setters let Jackson rebuild it field by
 * field. The source Uri is kept only as uriString and rebuilt by getUri, and getTypeIndex tags the
 * item for the managed video list.
 */
package com.telvomex.studio.model;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

/**
 * A picked video being copied into the app's cache. The source URI is stored as a String
 * ("uriString"), because Jackson cannot read or write android.net.Uri.
 */
public class CachingVideo implements ManagedVideoListItem {

    /**
     * New items start at CREATED.
     */
    public enum State { CREATED, CACHING, FINISHED, CANCELLED }

    private String id;
    private String title;
    private String description;
    private String uriString;
    private String filepath;
    private State state;
    private int progress;
    /**
     * Not saved: its getter and setter are JsonIgnore, so a restored item starts with false.
     */
    private boolean processed = false;
    private String deleteMediaUri;

    public CachingVideo() {}

    /**
     * uri must not be null, because its toString is taken here.
     */
    public CachingVideo(String title, String description, Uri uri, String deleteMediaUri) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.description = description;
        this.uriString = uri.toString();
        this.deleteMediaUri = deleteMediaUri;
        this.progress = 0;
        this.state = State.CREATED;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    /**
     * Parses uriString on every call, so each call returns a new Uri; JsonIgnore keeps Jackson
     * from writing a uri property beside uriString.
     */
    @JsonIgnore
    public Uri getUri() { return Uri.parse(uriString); }

    public String getUriString() { return uriString; }

    public void setUriString(String uriString) { this.uriString = uriString; }

    public String getFilepath() { return filepath; }

    public void setFilepath(String filepath) { this.filepath = filepath; }

    public State getState() { return state; }

    public void setState(State state) { this.state = state; }

    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }

    @JsonIgnore
    public boolean isProcessed() { return processed; }

    @JsonIgnore
    public void setProcessed(boolean processed) { this.processed = processed; }

    public String getDeleteMediaUri() { return deleteMediaUri; }

    public void setDeleteMediaUri(String deleteMediaUri) { this.deleteMediaUri = deleteMediaUri; }

    /**
     * Returns the position of CACHING in the Type enum, so reordering that enum changes this
     * value.
     */
    @JsonIgnore
    @Override
    public int getTypeIndex() {
        return Type.CACHING.ordinal();
    }
}
