/*
 * Holds the like task's state and the channel and video paths the like is for. The state setter
 * and both path setters carry @Override and so fulfil SendLikeTask.Model, while the getters are
 * this class's own. The other BasicState holders in this package start null, but this one starts
 * at NOT_STARTED.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.task.SendLikeTask;

public class SendLikeViewModel extends ViewModel implements SendLikeTask.Model {

    /** Never null: the observers take any state other than NOT_STARTED, IN_PROGRESS or FAILED as a done like. */
    private final MutableLiveData<BasicState> sendLikeTaskState = new MutableLiveData<>(BasicState.NOT_STARTED);
    /**
     * Both paths stay null until setChannelPath or setVideoPath runs, and each has its own holder,
     * so setting one leaves the other's observers uncalled.
     */
    private final MutableLiveData<String> channelPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();

    public LiveData<BasicState> getSendLikeTaskState() {
        return sendLikeTaskState;
    }

    @Override
    public void setSendLikeTaskState(BasicState state) {
        sendLikeTaskState.setValue(state);
    }

    public LiveData<String> getChannelPath() {
        return channelPath;
    }

    @Override
    public void setChannelPath(String value) {
        channelPath.setValue(value);
    }

    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    @Override
    public void setVideoPath(String value) {
        videoPath.setValue(value);
    }
}
