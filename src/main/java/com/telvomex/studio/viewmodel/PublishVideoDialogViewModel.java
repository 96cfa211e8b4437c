/*
 * Keeps one LiveData of channels for the publish dialog, and setPublishableChannels fulfils
 * FetchPublishableChannelsTask.Model. Through setValue it must run on the main thread, where it
 * notifies active observers at once.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.task.FetchPublishableChannelsTask;

import java.util.List;

/** Channels the publish dialog offers; null means the fetch failed. */
public class PublishVideoDialogViewModel extends ViewModel implements FetchPublishableChannelsTask.Model {

    /**
     * Unset until the first setPublishableChannels call, so observers get no callback before then.
     */
    private final MutableLiveData<List<ManagedChannel>> publishableChannels = new MutableLiveData<>();

    public LiveData<List<ManagedChannel>> getPublishableChannels() {
        return publishableChannels;
    }

    @Override
    public void setPublishableChannels(List<ManagedChannel> channels) {
        publishableChannels.setValue(channels);
    }
}
