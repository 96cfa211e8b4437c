/*
 * Holds one of the manager's ready videos as Jackson reads it, with unknown keys skipped, and
 * serves as the VIDEO kind of item in the managed video list.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One of the manager's own ready videos. The length is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagedVideo implements ManagedVideoListItem {

    private String id;
    private String title;
    private long length;
    /**
     * A Date, while lastModified stays an epoch-millisecond long.
     */
    private Date created;
    private long lastModified;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }

    public Date getCreated() { return created; }

    public void setCreated(Date created) { this.created = created; }

    public long getLastModified() { return lastModified; }

    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    /**
     * Position of VIDEO in the Type enum; JsonIgnore keeps it out of any written JSON.
     */
    @JsonIgnore
    @Override
    public int getTypeIndex() {
        return Type.VIDEO.ordinal();
    }
}
