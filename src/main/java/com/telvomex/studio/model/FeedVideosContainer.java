/*
 * Pairs a list of feed videos with a flag for whether any channels are followed; until they are
 * set, the flag is false and the list is null.
 */
package com.telvomex.studio.model;

import java.util.List;

public class FeedVideosContainer {

    private boolean hasFollowedChannels;
    private List<FeedVideo> videos;

    public boolean isHasFollowedChannels() {
        return hasFollowedChannels;
    }

    public void setHasFollowedChannels(boolean hasFollowedChannels) {
        this.hasFollowedChannels = hasFollowedChannels;
    }

    public List<FeedVideo> getVideos() {
        return videos;
    }

    public void setVideos(List<FeedVideo> videos) {
        this.videos = videos;
    }
}
