/*
 * Holds the new-comment screen's state in LiveData holders: the parent comment, channel and video
 * paths, video title and typed text, plus the comment that was created. The getters marked
 * @Override and setNewComment make up the Model interfaces of the comment send and reply tasks,
 * while the remaining setters are this class's own. Every setter uses setValue, so it must be
 * called on the main thread, and each call notifies active observers at once, even with an
 * unchanged value.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.Comment;
import com.telvomex.studio.task.SendCommentReplyTask;
import com.telvomex.studio.task.SendCommentTask;

public class NewCommentViewModel extends ViewModel implements SendCommentTask.Model, SendCommentReplyTask.Model {

    private final MutableLiveData<Comment> newComment = new MutableLiveData<>();
    /**
     * Stays null until setParentComment runs, because a LiveData built without an initial value
     * returns null from getValue and calls no observer until a first value is set.
     */
    private final MutableLiveData<Comment> parentComment = new MutableLiveData<>();
    private final MutableLiveData<String> channelPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoTitle = new MutableLiveData<>();
    private final MutableLiveData<String> newCommentText = new MutableLiveData<>();

    public LiveData<Comment> getNewComment() {
        return newComment;
    }

    @Override
    public void setNewComment(Comment comment) {
        newComment.setValue(comment);
    }

    @Override
    public LiveData<Comment> getParentComment() {
        return parentComment;
    }

    public void setParentComment(Comment comment) {
        parentComment.setValue(comment);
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

    public LiveData<String> getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String value) {
        videoTitle.setValue(value);
    }

    @Override
    public LiveData<String> getNewCommentText() {
        return newCommentText;
    }

    public void setNewCommentText(String value) {
        newCommentText.setValue(value);
    }
}
