package com.telvomex.studio.viewmodel;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.task.CancelUploadTask;
import com.telvomex.studio.task.ChunkUploadTask;
import com.telvomex.studio.task.CreateUploadTask;
import com.telvomex.studio.task.FinishUploadTask;
import com.telvomex.studio.util.Storage;

import java.util.List;

/**
 * The upload queue that UploadRunnable works on. The list is the one restored from Storage and is
 * only changed in place, because the upload thread iterates it.
 */
public abstract class UploadViewModel extends ViewModel implements ChunkUploadTask.Model,
        CreateUploadTask.Model, FinishUploadTask.Model, CancelUploadTask.Model {

    private final List<UploadingVideo> uploads = Storage.getUploads();
    private final MutableLiveData<List<UploadingVideo>> uploadingVideos = new MutableLiveData<>(uploads);

    @Override
    public LiveData<List<UploadingVideo>> getUploadingVideos() {
        return uploadingVideos;
    }

    public void addUpload(UploadingVideo uploadingVideo) {
        uploads.add(uploadingVideo);
        Storage.saveUploads(uploads);
        dispatch(uploadingVideos);
    }

    @Override
    public void removeUpload(UploadingVideo uploadingVideo) {
        uploads.remove(uploadingVideo);
        Storage.saveUploads(uploads);
        dispatch(uploadingVideos);
    }

    @Override
    public void notifyUploadObserver() {
        dispatch(uploadingVideos);
    }

    /** Re-emits the current value: at once on the main thread, posted from any other. */
    static <T> void dispatch(MutableLiveData<T> data) {
        if (Looper.getMainLooper().isCurrentThread()) {
            data.setValue(data.getValue());
        } else {
            data.postValue(data.getValue());
        }
    }
}
