/*
 * Sends the next chunk of one upload through HttpManager and updates the upload from the returned
 * status. CHUNK_SUCCEEDED advances the chunk counter, UPLOAD_FINISHED moves it to FINISHED, and
 * UPLOAD_FAILED moves it to CANCELLED.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.UploadStatus;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.Storage;

import java.util.List;

public class ChunkUploadTask extends DbAsyncTask<Void, Void, UploadStatus> {

    private final Model viewModel;
    private final UploadingVideo uploadingVideo;

    public ChunkUploadTask(final Model viewModel, final UploadingVideo uploadingVideo) {
        this.viewModel = viewModel;
        this.uploadingVideo = uploadingVideo;
    }

    @Override
    protected UploadStatus getResult() {
        return httpManager.doChunkUpload(uploadingVideo);
    }

    @Override
    protected void publishResult(final UploadStatus result) {
        if (result == UploadStatus.CHUNK_SUCCEEDED) {
            uploadingVideo.incrementCurrentChunk();
        } else if (result == UploadStatus.UPLOAD_FINISHED) {
            uploadingVideo.setState(UploadingVideo.State.FINISHED);
        } else if (result == UploadStatus.UPLOAD_FAILED) {
            uploadingVideo.setState(UploadingVideo.State.CANCELLED);
        }
        // On failure the list is neither saved nor observers notified, so the CANCELLED state
        // exists only in memory until a later save.
        if (result != UploadStatus.UPLOAD_FAILED) {
            Storage.saveUploads(viewModel.getUploadingVideos().getValue());
            viewModel.notifyUploadObserver();
        }
        // Always cleared so the upload runner dispatches again on its next pass: another chunk,
        // the finish task, or the cancel task, according to the new state.
        uploadingVideo.setProcessed(false);
    }

    public interface Model {
        LiveData<List<UploadingVideo>> getUploadingVideos();
        void notifyUploadObserver();
    }

}
