/*
 * Holds one video's thumbnail list with its search query, paging offset and picked thumbnail.
 * Fetch results either replace the list through setThumbnails or are appended through
 * addThumbnails. The offset is reset to zero or advanced by PAGE_SIZE through Model methods, apart
 * from how many items the list holds.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ThumbnailsState;
import com.telvomex.studio.model.Thumbnail;
import com.telvomex.studio.task.FetchThumbnailsTask;
import com.telvomex.studio.task.UpdateThumbnailTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail picker of the video details screen. The selection stays unset until one is picked,
 * because its observer dereferences it.
 */
public class ThumbnailViewModel extends ViewModel implements FetchThumbnailsTask.Model, UpdateThumbnailTask.Model {

    /** The page size FetchThumbnailsTask asks for. */
    private static final int PAGE_SIZE = 10;

    private final MutableLiveData<ThumbnailsState> thumbnailsState = new MutableLiveData<>();
    /**
     * Starts as an empty list rather than null, so addThumbnails can copy it before any fetch has
     * set a value. Passing null to setThumbnails would end that, as the copy would then throw
     * NullPointerException.
     */
    private final MutableLiveData<List<Thumbnail>> thumbnails = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<BasicState> fetchThumbnailsTaskState = new MutableLiveData<>();
    private final MutableLiveData<Thumbnail> selectedThumbnail = new MutableLiveData<>();
    private final MutableLiveData<String> videoPath = new MutableLiveData<>();
    /**
     * Query and offset are plain fields rather than LiveData: changing them notifies nobody, and
     * the Model getters read them on demand.
     */
    private String thumbnailsQuery = "";
    private int thumbnailsOffset = 0;

    @Override
    public LiveData<ThumbnailsState> getThumbnailsState() {
        return thumbnailsState;
    }

    @Override
    public void setThumbnailsState(ThumbnailsState state) {
        thumbnailsState.setValue(state);
    }

    public LiveData<List<Thumbnail>> getThumbnails() {
        return thumbnails;
    }

    @Override
    public void setThumbnails(List<Thumbnail> value) {
        thumbnails.setValue(value);
    }

    @Override
    public void addThumbnails(List<Thumbnail> value) {
        // Builds a new list and emits it with setValue instead of adding to the current one, so
        // the list an observer got before is left unchanged here. For example, 10 shown plus 10
        // fetched gives a fresh 20-item list.
        List<Thumbnail> all = new ArrayList<>(thumbnails.getValue());
        all.addAll(value);
        thumbnails.setValue(all);
    }

    public LiveData<BasicState> getFetchThumbnailsTaskState() {
        return fetchThumbnailsTaskState;
    }

    @Override
    public void setFetchThumbnailsTaskState(BasicState state) {
        fetchThumbnailsTaskState.setValue(state);
    }

    @Override
    public String getThumbnailsQuery() {
        return thumbnailsQuery;
    }

    public void setThumbnailsQuery(String query) {
        thumbnailsQuery = query;
    }

    @Override
    public int getThumbnailsOffset() {
        return thumbnailsOffset;
    }

    @Override
    public void resetThumbnailsOffset() {
        thumbnailsOffset = 0;
    }

    @Override
    public void increaseThumbnailsOffset() {
        // Moves by a whole page whatever number of items came back: from 0 to 10, then to 20 after
        // a second call, and resetThumbnailsOffset returns it to 0.
        thumbnailsOffset += PAGE_SIZE;
    }

    @Override
    public LiveData<Thumbnail> getSelectedThumbnail() {
        return selectedThumbnail;
    }

    public void setSelectedThumbnail(Thumbnail thumbnail) {
        selectedThumbnail.setValue(thumbnail);
    }

    @Override
    public LiveData<String> getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath.setValue(path);
    }
}
