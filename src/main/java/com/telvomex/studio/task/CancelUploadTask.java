/*
 * Asks the server to cancel a chunked upload identified by the video's relative path. On success
 * it removes the upload from the view model and persists the remaining list. On failure it clears
 * the processed flag so the upload runner sends the cancel again on a later pass.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.Storage;

import java.util.List;

public class CancelUploadTask extends DbAsyncTask<Void, Void, Boolean> {

    private final Model viewModel;
    private final UploadingVideo uploadingVideo;

    public CancelUploadTask(final Model viewModel, final UploadingVideo uploadingVideo) {
        this.viewModel = viewModel;
        this.uploadingVideo = uploadingVideo;
    }

    @Override
    protected Boolean getResult() {
        // The raw String response uses the String overload of isRequestSuccessful: null fails, a
        // body of exactly {"code":N} passes only for N = 200, and any other body passes.
        return isRequestSuccessful(httpManager.doHttpPostRaw("/mobile/chunkedupload/" + uploadingVideo.getRelativePath() + "/cancel", true, "{}", HttpManager.ContentType.JSON, true));
    }

    @Override
    protected void publishResult(final Boolean result) {
        if (result) {
            viewModel.removeUpload(uploadingVideo);
            Storage.saveUploads(viewModel.getUploadingVideos().getValue());
        } else {
            // The upload stays in the list, still in the CANCELLED state, so it is retried.
            uploadingVideo.setProcessed(false);
        }
    }

    public interface Model {
        LiveData<List<UploadingVideo>> getUploadingVideos();
        void removeUpload(final UploadingVideo uploadingVideo);
    }

}
