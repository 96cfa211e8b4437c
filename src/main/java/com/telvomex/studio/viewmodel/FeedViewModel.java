/*
 * Keeps the feed list, together with its query and paging position, for FetchFeedVideosTask. The
 * task reads getFeedQuery and getFeedOffset, calls setFeedVideos for a fresh page or addFeedVideos
 * to append one, and moves the offset with increaseFeedOffset or resetFeedOffset. LiveData changes
 * use setValue, so they belong on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.task.FetchFeedVideosTask;

import java.util.ArrayList;
import java.util.List;

public class FeedViewModel extends ViewModel implements FetchFeedVideosTask.Model {

    /** The page size FetchFeedVideosTask asks for. */
    private static final int PAGE_SIZE = 10;

    private final MutableLiveData<List<FeedVideo>> feedVideos = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<VideoTabsState> feedState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> fetchFeedVideosTaskState = new MutableLiveData<>();
    private String feedQuery = "";
    /**
     * Counts the items already requested; starts at 0 and moves in PAGE_SIZE steps.
     */
    private int feedOffset = 0;

    @Override
    public String getFeedQuery() {
        return feedQuery;
    }

    public void setFeedQuery(String value) {
        // A plain field, not LiveData, so changing it notifies no one; the task reads the new
        // value on its next run.
        feedQuery = value;
    }

    @Override
    public LiveData<VideoTabsState> getFeedState() {
        return feedState;
    }

    @Override
    public void setFeedState(VideoTabsState state) {
        feedState.setValue(state);
    }

    public LiveData<List<FeedVideo>> getFeedVideos() {
        return feedVideos;
    }

    @Override
    public void setFeedVideos(List<FeedVideo> videos) {
        feedVideos.setValue(videos);
    }

    @Override
    public void addFeedVideos(List<FeedVideo> videos) {
        // Copies into a new list so observers get a new instance. feedVideos must not hold null
        // here, or the copy throws NullPointerException.
        List<FeedVideo> all = new ArrayList<>(feedVideos.getValue());
        all.addAll(videos);
        feedVideos.setValue(all);
    }

    /**
     * Linear search for the entry matching both paths; returns null if none matches.
     */
    public FeedVideo getFeedVideo(String channelPath, String videoPath) {
        for (FeedVideo feedVideo : feedVideos.getValue()) {
            if (feedVideo.getChannelPath().equals(channelPath) && feedVideo.getVideoPath().equals(videoPath)) {
                return feedVideo;
            }
        }
        return null;
    }

    public LiveData<BasicState> getFetchFeedVideosTaskState() {
        return fetchFeedVideosTaskState;
    }

    @Override
    public void setFetchFeedVideosTaskState(BasicState state) {
        fetchFeedVideosTaskState.setValue(state);
    }

    @Override
    public int getFeedOffset() {
        return feedOffset;
    }

    @Override
    public void increaseFeedOffset() {
        // With PAGE_SIZE 10, the offset goes 0, 10, 20 as pages are fetched.
        feedOffset += PAGE_SIZE;
    }

    @Override
    public void resetFeedOffset() {
        feedOffset = 0;
    }
}
