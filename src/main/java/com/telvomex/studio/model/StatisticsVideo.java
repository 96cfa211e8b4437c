/*
 * Jackson target for one video's statistics that ignores unknown properties. Several JSON keys
 * differ from the field names: relativePath fills path; views, likes and comments fill the three
 * counters; and channel fills channelTitle. The other fields bind by their own names. The numeric
 * fields are primitives, so any that are absent from the JSON stay 0, while absent strings stay
 * null.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsVideo {

    private String path;
    private String title;
    private long length;
    /**
     * Kept as a raw long with no conversion to a Date, unlike Comment, whose int setter turns
     * seconds into a Date.
     */
    private long lastModified;
    private long viewCount;
    private long likeCount;
    private long commentCount;
    /**
     * The channel's path binds by its own name, while its display title comes from the separate
     * channel key.
     */
    private String channelPath;
    private String channelTitle;

    public String getPath() {
        return path;
    }

    @JsonSetter("relativePath")
    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getViewCount() {
        return viewCount;
    }

    @JsonSetter("views")
    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    @JsonSetter("likes")
    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    @JsonSetter("comments")
    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public String getChannelPath() {
        return channelPath;
    }

    public void setChannelPath(String channelPath) {
        this.channelPath = channelPath;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    @JsonSetter("channel")
    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field except lastModified.
        return "StatisticsVideo{" +
                "path='" + path + '\'' +
                ", title='" + title + '\'' +
                ", length=" + length +
                ", viewCount=" + viewCount +
                ", likeCount=" + likeCount +
                ", commentCount=" + commentCount +
                ", channelPath='" + channelPath + '\'' +
                ", channelTitle='" + channelTitle + '\'' +
                '}';
    }
}
