/*
 * Holds the feed channel list shared by the fetch and update tasks. Both tasks use this class as
 * their Model, so they read and write the same LiveData.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.FeedChannel;
import com.telvomex.studio.task.FetchFeedChannelsTask;
import com.telvomex.studio.task.UpdateFeedChannelsTask;

import java.util.List;

public class ChannelDialogViewModel extends ViewModel implements FetchFeedChannelsTask.Model, UpdateFeedChannelsTask.Model {

    /** Left unset until the first fetch, because the dialog closes when it receives null. */
    private final MutableLiveData<List<FeedChannel>> feedChannels = new MutableLiveData<>();

    @Override
    public LiveData<List<FeedChannel>> getFeedChannels() {
        return feedChannels;
    }

    @Override
    public void setFeedChannels(List<FeedChannel> channels) {
        // Uses setValue, so callers must be on the main thread; a null passed here reaches
        // observers as null.
        feedChannels.setValue(channels);
    }
}
