/*
 * Holds everything shown for one video, read by Jackson with unknown keys skipped. Each field has
 * a plain getter and setter. A missing key leaves 0, false or null, except publishedChannels,
 * which starts as an empty list. The like and comment fields mirror those of FeedVideo, but the
 * view count is read from the key views rather than viewCount.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The details of one video. channel is the channel path ("0" for the manager's own library).
 * Times are epoch milliseconds and the length is in milliseconds. A null channelTitle, owner,
 * created or sharedBy hides that line.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoDetails {

    private String id;
    /**
     * A String, so the library value "0" must be matched with equals, not as a number.
     */
    private String channel;
    private String title;
    private String description;
    private long length;
    /**
     * A Date, while lastModified stays an epoch-millisecond long.
     */
    private Date created;
    private long lastModified;
    private String channelTitle;
    private String owner;
    /**
     * A whole ContactUser, so its id and displayName arrive nested in the JSON.
     */
    private ContactUser sharedBy;
    /**
     * Starts empty, so callers can iterate it without a null check unless the JSON sets it to
     * null. PublishedChannel is Comparable, so Collections.sort orders the list by title.
     */
    private List<PublishedChannel> publishedChannels = new ArrayList<>();
    private long views;
    /**
     * likeCount and userLike are independent; setting one leaves the other unchanged.
     */
    private long likeCount;
    private boolean userLike;
    private boolean likeAllowed;
    private long commentCount;
    private boolean commentsAllowed;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getChannel() { return channel; }

    public void setChannel(String channel) { this.channel = channel; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }

    public Date getCreated() { return created; }

    public void setCreated(Date created) { this.created = created; }

    public long getLastModified() { return lastModified; }

    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    public String getChannelTitle() { return channelTitle; }

    public void setChannelTitle(String channelTitle) { this.channelTitle = channelTitle; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public ContactUser getSharedBy() { return sharedBy; }

    public void setSharedBy(ContactUser sharedBy) { this.sharedBy = sharedBy; }

    public List<PublishedChannel> getPublishedChannels() { return publishedChannels; }

    public void setPublishedChannels(List<PublishedChannel> publishedChannels) { this.publishedChannels = publishedChannels; }

    public long getViews() { return views; }

    public void setViews(long views) { this.views = views; }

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
}
