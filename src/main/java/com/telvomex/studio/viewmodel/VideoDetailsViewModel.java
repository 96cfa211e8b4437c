/*
 * Holds one video's details and the state of loading, editing, publishing and deleting it, plus
 * the channel, video and domain-channel paths and the smsTag. The details accessors, the path
 * getters and every task-state setter are @Override members of the five implemented task Model
 * interfaces, while plain setters supply the paths and the tag. Each kind of operation has its own
 * BasicState holder, so a publish reporting progress leaves observers of fetch or delete uncalled.
 * All LiveData setters use setValue and must be called on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.task.DeleteVideoTask;
import com.telvomex.studio.task.FetchManagedVideoDetailsTask;
import com.telvomex.studio.task.FetchVideoDetailsTask;
import com.telvomex.studio.task.PublishVideoTask;
import com.telvomex.studio.task.UpdateVideoDetailsTask;

/**
 * Video details screen and its edit and publish dialogs. The details stay unset until loaded,
 * because their observer dereferences them.
 */
public class VideoDetailsViewModel extends ViewModel implements FetchManagedVideoDetailsTask.Model,
        FetchVideoDetailsTask.Model, UpdateVideoDetailsTask.Model, PublishVideoTask.Model, DeleteVideoTask.Model {

    private final MutableLiveData<VideoDetails> videoDetails = new MutableLiveData<>();
    /**
     * Four separate state holders, each null until something first sets it.
     */
    private final MutableLiveData<BasicState> fetchVideoDetailsTaskState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> updateVideoDetailsTaskState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> publishVideoTaskState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> deleteVideoTaskState = new MutableLiveData<>();
    /**
     * The paths stay null until their setters run, and getChannelPath, getVideoPath and
     * getDomainChannelPath are the interface members that expose them.
     */
    private final MutableLiveData<String> channelPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    private final MutableLiveData<String> domainChannelPath = new MutableLiveData<>();
    private final MutableLiveData<String> smsTag = new MutableLiveData<>();
    private boolean managerModeEnabled;

    @Override
    public LiveData<VideoDetails> getVideoDetails() {
        return videoDetails;
    }

    @Override
    public void setVideoDetails(VideoDetails details) {
        // setValue replaces the details and notifies active observers at once, even when the same
        // object is passed again.
        videoDetails.setValue(details);
    }

    public LiveData<BasicState> getFetchVideoDetailsTaskState() {
        return fetchVideoDetailsTaskState;
    }

    @Override
    public void setFetchVideoDetailsTaskState(BasicState state) {
        fetchVideoDetailsTaskState.setValue(state);
    }

    public LiveData<BasicState> getUpdateVideoDetailsTaskState() {
        return updateVideoDetailsTaskState;
    }

    @Override
    public void setUpdateVideoDetailsTaskState(BasicState state) {
        updateVideoDetailsTaskState.setValue(state);
    }

    public LiveData<BasicState> getPublishVideoTaskState() {
        return publishVideoTaskState;
    }

    @Override
    public void setPublishVideoTaskState(BasicState state) {
        publishVideoTaskState.setValue(state);
    }

    public LiveData<BasicState> getDeleteVideoTaskState() {
        return deleteVideoTaskState;
    }

    @Override
    public void setDeleteVideoTaskState(BasicState state) {
        deleteVideoTaskState.setValue(state);
    }

    @Override
    public LiveData<String> getChannelPath() {
        return channelPath;
    }

    public void setChannelPath(String path) {
        channelPath.setValue(path);
    }

    @Override
    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath.setValue(path);
    }

    @Override
    public LiveData<String> getDomainChannelPath() {
        return domainChannelPath;
    }

    public void setDomainChannelPath(String path) {
        domainChannelPath.setValue(path);
    }

    /** The smsTag of the link the screen was opened with, for the player's view count. */
    public LiveData<String> getSmsTag() {
        return smsTag;
    }

    public void setSmsTag(String tag) {
        smsTag.setValue(tag);
    }

    public void setManagerModeEnabled(boolean enabled) {
        managerModeEnabled = enabled;
    }
}
