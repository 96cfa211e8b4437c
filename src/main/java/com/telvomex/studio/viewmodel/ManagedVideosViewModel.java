/*
 * Gathers everything the my-videos tab lists and serves as the Model of the managed and processing
 * video fetch tasks. Server data lives in LiveData that the tasks replace or append to, with a
 * query field and an offset field for paging. The caching and compressing queues are the lists
 * Storage returns, held both directly and inside LiveData, so both references see one instance.
 * Adding to a queue saves it through Storage, and getManagedVideoListItems flattens every queue
 * and server list into one ordered list.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.ManagedVideo;
import com.telvomex.studio.model.ManagedVideoListItem;
import com.telvomex.studio.model.ProcessingVideo;
import com.telvomex.studio.task.FetchManagedVideosTask;
import com.telvomex.studio.task.FetchProcessingVideosTask;
import com.telvomex.studio.util.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The "my videos" tab: managed and processing videos from the server, and the caching,
 * compressing and uploading queues restored from Storage (one list instance each, changed in
 * place, because the worker threads iterate them).
 */
public class ManagedVideosViewModel extends UploadViewModel implements FetchManagedVideosTask.Model,
        FetchProcessingVideosTask.Model {

    public enum MyVideosState { NORMAL, UPDATE_PROCESSING_VIDEOS, UPDATE_MANAGED_VIDEOS }

    /** The page size FetchManagedVideosTask asks for. */
    private static final int PAGE_SIZE = 20;

    /**
     * cachingVideos below wraps this same instance, so an in-place change shows through both;
     * replacing this reference would split them.
     */
    private final List<CachingVideo> caching = Storage.getCaching();
    private final List<CompressingVideo> compressing = Storage.getCompressing();
    private final MutableLiveData<List<CachingVideo>> cachingVideos = new MutableLiveData<>(caching);
    private final MutableLiveData<List<CompressingVideo>> compressingVideos = new MutableLiveData<>(compressing);
    private final MutableLiveData<List<ManagedVideo>> managedVideos = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<List<ProcessingVideo>> processingVideos = new MutableLiveData<>(new ArrayList<>());
    /**
     * Holds the list that setProcessingVideos replaced most recently; starts empty.
     */
    private List<ProcessingVideo> previousProcessingVideos = new ArrayList<>();
    private final MutableLiveData<MyVideosState> myVideosState = new MutableLiveData<>();
    private final MutableLiveData<VideoTabsState> managedVideosState = new MutableLiveData<>();
    private final MutableLiveData<BasicState> fetchManagedVideosTaskState = new MutableLiveData<>();
    private String managedVideosQuery = "";
    /**
     * Counts the items already requested; with PAGE_SIZE 20 it goes 0, 20, 40.
     */
    private int managedVideosOffset = 0;

    public LiveData<MyVideosState> getMyVideosState() {
        return myVideosState;
    }

    @Override
    public void setMyVideosState(MyVideosState state) {
        myVideosState.setValue(state);
    }

    @Override
    public String getManagedVideosQuery() {
        return managedVideosQuery;
    }

    public void setManagedVideosQuery(String query) {
        managedVideosQuery = query;
    }

    @Override
    public LiveData<VideoTabsState> getManagedVideosState() {
        return managedVideosState;
    }

    @Override
    public void setManagedVideosState(VideoTabsState state) {
        managedVideosState.setValue(state);
    }

    @Override
    public int getManagedVideosOffset() {
        return managedVideosOffset;
    }

    @Override
    public void increaseManagedVideosOffset() {
        managedVideosOffset += PAGE_SIZE;
    }

    @Override
    public void resetManagedVideosOffset() {
        managedVideosOffset = 0;
    }

    public LiveData<List<ManagedVideo>> getManagedVideos() {
        return managedVideos;
    }

    @Override
    public void setManagedVideos(List<ManagedVideo> videos) {
        managedVideos.setValue(videos);
    }

    @Override
    public void addManagedVideos(List<ManagedVideo> videos) {
        // Copies into a new list so observers get a new instance; managedVideos must hold a list,
        // not null.
        List<ManagedVideo> all = new ArrayList<>(managedVideos.getValue());
        all.addAll(videos);
        managedVideos.setValue(all);
    }

    /**
     * Compares each managed video's id with the given videoPath; returns null when no item
     * matches.
     */
    public ManagedVideo getManagedVideo(String videoPath) {
        for (ManagedVideo managedVideo : managedVideos.getValue()) {
            if (managedVideo.getId().equals(videoPath)) {
                return managedVideo;
            }
        }
        return null;
    }

    public LiveData<BasicState> getFetchManagedVideosTaskState() {
        return fetchManagedVideosTaskState;
    }

    @Override
    public void setFetchManagedVideosTaskState(BasicState state) {
        fetchManagedVideosTaskState.setValue(state);
    }

    /**
     * postValue may be called from a worker thread; the value reaches observers later, on the main
     * thread.
     */
    @Override
    public void postFetchManagedVideosTaskState(BasicState state) {
        fetchManagedVideosTaskState.postValue(state);
    }

    public LiveData<List<ProcessingVideo>> getProcessingVideos() {
        return processingVideos;
    }

    /** A failed fetch gives null, which is kept as an empty list. */
    @Override
    public void setProcessingVideos(List<ProcessingVideo> videos) {
        // Reads the current value before replacing it, so previousProcessingVideos holds the list
        // from just before this call. A null input stores an empty list, which the next call then
        // keeps as the previous list.
        previousProcessingVideos = processingVideos.getValue();
        processingVideos.setValue(videos != null ? videos : new ArrayList<>());
    }

    public List<ProcessingVideo> getPreviousProcessingVideos() {
        return previousProcessingVideos;
    }

    /** Caching, compressing, uploading and processing items, then the managed videos. */
    public List<ManagedVideoListItem> getManagedVideoListItems() {
        // Built fresh on each call in queue order. With 2 caching items, no compressing, 1
        // uploading, no processing and 3 managed videos, the result has 6 items, and the managed
        // ones sit at indices 3 to 5.
        List<ManagedVideoListItem> items = new ArrayList<>(caching);
        items.addAll(compressing);
        // getUploadingVideos comes from UploadViewModel; its value must not be null here.
        items.addAll(getUploadingVideos().getValue());
        items.addAll(processingVideos.getValue());
        items.addAll(managedVideos.getValue());
        return items;
    }

    public LiveData<List<CachingVideo>> getCachingVideos() {
        return cachingVideos;
    }

    public void addCaching(CachingVideo cachingVideo) {
        caching.add(cachingVideo);
        // Saves the whole queue through Storage after each addition.
        Storage.saveCaching(caching);
        dispatch(cachingVideos);
    }

    public void removeCaching(CachingVideo cachingVideo) {
        // CachingVideo does not override equals, so this removes only the very instance held in
        // the list.
        caching.remove(cachingVideo);
        dispatch(cachingVideos);
    }

    @Override
    public void notifyCachingObserver() {
        // Covers changes made inside the list, such as a progress update, where the list instance
        // stays the same.
        dispatch(cachingVideos);
    }

    public LiveData<List<CompressingVideo>> getCompressingVideos() {
        return compressingVideos;
    }

    public void addCompressing(CompressingVideo compressingVideo) {
        compressing.add(compressingVideo);
        Storage.saveCompressing(compressing);
        dispatch(compressingVideos);
    }

    public void removeCompressing(CompressingVideo compressingVideo) {
        // CompressingVideo does not override equals, so only the same instance is removed.
        compressing.remove(compressingVideo);
        dispatch(compressingVideos);
    }

    @Override
    public void notifyCompressingObserver() {
        // Works like notifyCachingObserver, for the compressing queue.
        dispatch(compressingVideos);
    }
}
