/*
 * Holds the state of the comments screen for FetchCommentsTask. The task reads the channel and
 * video paths through its Model getters and writes its state and the fetched comments back. The
 * path setters are not part of the Model, so only the screen sets them. Every setter uses setValue
 * and so belongs on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.Comment;
import com.telvomex.studio.task.FetchCommentsTask;

import java.util.ArrayList;
import java.util.List;

public class CommentsViewModel extends ViewModel implements FetchCommentsTask.Model {

    private final MutableLiveData<BasicState> fetchCommentsTaskState = new MutableLiveData<>();
    private final MutableLiveData<String> channelPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    /** Mutable from the start: CommentsActivity adds a posted comment to it even before a fetch. */
    private final MutableLiveData<List<Comment>> comments = new MutableLiveData<>(new ArrayList<>());

    public LiveData<BasicState> getFetchCommentsTaskState() {
        return fetchCommentsTaskState;
    }

    @Override
    public void setFetchCommentsTaskState(BasicState state) {
        fetchCommentsTaskState.setValue(state);
    }

    @Override
    public LiveData<String> getChannelPath() {
        return channelPath;
    }

    public void setChannelPath(String value) {
        channelPath.setValue(value);
    }

    @Override
    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String value) {
        videoPath.setValue(value);
    }

    public LiveData<List<Comment>> getComments() {
        return comments;
    }

    @Override
    public void setComments(List<Comment> value) {
        // Replaces the whole list rather than merging into it, so whatever the old list held is
        // gone unless the new one contains it.
        comments.setValue(value);
    }
}
