/*
 * Holds the player screen's state: the channel and video paths, the video's type and length, its
 * access state, the subtitle list and choice, the view session id and the smsTag. The @Override
 * getters expose the paths, the session id and the tag to the playback-data, subtitle and
 * view-reporting task Model interfaces, and the @Override setters take those tasks' results.
 * Because every value has its own LiveData, each result notifies only the observers of that value.
 * All setters use setValue and must run on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.VideoAccessState;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.model.Subtitle;
import com.telvomex.studio.task.FetchManagedVideoPlaybackDataTask;
import com.telvomex.studio.task.FetchSubtitlesTask;
import com.telvomex.studio.task.FetchVideoPlaybackDataTask;
import com.telvomex.studio.task.SendVideoViewPercentageTask;
import com.telvomex.studio.task.SendVideoViewTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen and its subtitle dialog. The view session id and the subtitle task state stay
 * unset until a task reports, because any emission of them acts.
 */
public class VideoPlayerViewModel extends ViewModel implements FetchVideoPlaybackDataTask.Model,
        FetchManagedVideoPlaybackDataTask.Model, FetchSubtitlesTask.Model, SendVideoViewTask.Model,
        SendVideoViewPercentageTask.Model {

    private final MutableLiveData<String> channelPath = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    /**
     * The chosen subtitle is kept apart from the list: setSubtitles neither clears nor checks it,
     * so after a new list arrives it may name a subtitle that list lacks.
     */
    private final MutableLiveData<Subtitle> selectedSubtitle = new MutableLiveData<>();
    private final MutableLiveData<String> viewSessionId = new MutableLiveData<>();
    /**
     * Null until setVideoAccessState first runs, so its observers wait until then.
     */
    private final MutableLiveData<VideoAccessState> videoAccessState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> fetchSubtitlesTaskState = new MutableLiveData<>();
    /**
     * Starts as an empty list rather than null, so it can be read before any subtitles are set,
     * and setSubtitles swaps in the whole list.
     */
    private final MutableLiveData<List<Subtitle>> subtitles = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<FeedVideo.Type> type = new MutableLiveData<>();
    /**
     * Starts at 0, so it is never null before the first report, and setVideoLength boxes its long
     * argument into this Long holder.
     */
    private final MutableLiveData<Long> videoLength = new MutableLiveData<>(0L);
    private final MutableLiveData<String> smsTag = new MutableLiveData<>();

    @Override
    public LiveData<String> getChannelPath() {
        return channelPath;
    }

    @Override
    public void setChannelPath(String path) {
        channelPath.setValue(path);
    }

    @Override
    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath.setValue(path);
    }

    public LiveData<Subtitle> getSelectedSubtitle() {
        return selectedSubtitle;
    }

    public void setSelectedSubtitle(Subtitle subtitle) {
        selectedSubtitle.setValue(subtitle);
    }

    @Override
    public LiveData<String> getViewSessionId() {
        return viewSessionId;
    }

    @Override
    public void setViewSessionId(String id) {
        viewSessionId.setValue(id);
    }

    public LiveData<VideoAccessState> getVideoAccessState() {
        return videoAccessState;
    }

    @Override
    public void setVideoAccessState(VideoAccessState state) {
        videoAccessState.setValue(state);
    }

    public LiveData<BasicState> getFetchSubtitlesTaskState() {
        return fetchSubtitlesTaskState;
    }

    @Override
    public void setFetchSubtitlesTaskState(BasicState state) {
        fetchSubtitlesTaskState.setValue(state);
    }

    public LiveData<List<Subtitle>> getSubtitles() {
        return subtitles;
    }

    @Override
    public void setSubtitles(List<Subtitle> value) {
        subtitles.setValue(value);
    }

    public LiveData<FeedVideo.Type> getType() {
        return type;
    }

    @Override
    public void setType(FeedVideo.Type value) {
        type.setValue(value);
    }

    public LiveData<Long> getVideoLength() {
        return videoLength;
    }

    @Override
    public void setVideoLength(long length) {
        videoLength.setValue(length);
    }

    @Override
    public LiveData<String> getSmsTag() {
        return smsTag;
    }

    public void setSmsTag(String tag) {
        smsTag.setValue(tag);
    }
}
