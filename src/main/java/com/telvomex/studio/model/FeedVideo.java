/*
 * Holds one feed entry as Jackson reads it from the server, with unknown keys skipped. Each field
 * has a plain getter and setter, so Jackson matches JSON keys to names such as channelPath or
 * viewCount. A key missing from the response leaves its field at the Java default of 0, false or
 * null.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A video in the feed, identified by its channel path and video path. Times are epoch
 * milliseconds and the length is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedVideo {

    /**
     * STREAM plays as a live stream; any other type is downloadable.
     */
    public enum Type { STREAM, DOWNLOAD }

    private String channelPath;
    private String videoPath;
    private String title;
    private String description;
    /**
     * Milliseconds, so a 90-second video is 90000.
     */
    private long length;
    /**
     * A Date, unlike lastModified, which stays a raw epoch-millisecond long.
     */
    private Date published;
    private long lastModified;
    private String owner;
    private String channelTitle;
    private long viewCount;
    /**
     * likeCount and userLike are independent fields: setting one does not adjust the other, so a
     * caller toggling a like must update both.
     */
    private long likeCount;
    private boolean userLike;
    private boolean likeAllowed;
    private long commentCount;
    /**
     * commentCount is kept even when commentsAllowed is false; nothing here ties the two together.
     */
    private boolean commentsAllowed;
    /**
     * Null when the response has no type key.
     */
    private Type type;

    public String getChannelPath() { return channelPath; }

    public void setChannelPath(String channelPath) { this.channelPath = channelPath; }

    public String getVideoPath() { return videoPath; }

    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }

    public Date getPublished() { return published; }

    public void setPublished(Date published) { this.published = published; }

    public long getLastModified() { return lastModified; }

    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getChannelTitle() { return channelTitle; }

    public void setChannelTitle(String channelTitle) { this.channelTitle = channelTitle; }

    public long getViewCount() { return viewCount; }

    public void setViewCount(long viewCount) { this.viewCount = viewCount; }

    public long getLikeCount() { return likeCount; }

    public void setLikeCount(long likeCount) { this.likeCount = likeCount; }

    public boolean isUserLike() { return userLike; }

    public void setUserLike(boolean userLike) { this.userLike = userLike; }

    public boolean isLikeAllowed() { return likeAllowed; }

    public void setLikeAllowed(boolean likeAllowed) { this.likeAllowed = likeAllowed; }

    public long getCommentCount() { return commentCount; }

    public void setCommentCount(long commentCount) { this.commentCount = commentCount; }

    public boolean isCommentsAllowed() { return commentsAllowed; }

    public void setCommentsAllowed(boolean commentsAllowed) { this.commentsAllowed = commentsAllowed; }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }
}
