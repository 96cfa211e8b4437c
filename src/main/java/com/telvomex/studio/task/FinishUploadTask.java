/*
 * Tells the server that a chunked upload is complete and, on success, drops that upload from the
 * model and from storage. getResult posts an empty JSON object to the upload's end URL and reduces
 * the response to a Boolean. publishResult then either removes and persists the upload list, or
 * marks the upload as not processed.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.Storage;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

import java.util.List;

public class FinishUploadTask extends DbAsyncTask<Void, Void, Boolean> {

    private final Model viewModel;
    private final UploadingVideo uploadingVideo;

    public FinishUploadTask(Model viewModel, UploadingVideo uploadingVideo) {
        this.viewModel = viewModel;
        this.uploadingVideo = uploadingVideo;
    }

    @Override
    protected Boolean getResult() {
        // Example: relative path a/b gives /mobile/chunkedupload/a/b/end.
        final String url = "/mobile/chunkedupload/" + uploadingVideo.getRelativePath() + "/end";
        return isRequestSuccessful(httpManager.doHttpPostRaw(url, true, "{}", HttpManager.ContentType.JSON, true));
    }

    @Override
    protected void publishResult(Boolean success) {
        if(success) {
            // Removal comes first so the list saved next no longer contains this upload.
            viewModel.removeUpload(uploadingVideo);
            Storage.saveUploads(viewModel.getUploadingVideos().getValue());
            viewModel.setMyVideosState(ManagedVideosViewModel.MyVideosState.UPDATE_PROCESSING_VIDEOS);
        } else {
            // Only the upload object changes; the model's list and the stored uploads stay as they
            // were.
            uploadingVideo.setProcessed(false);
        }
    }

    public interface Model {
        LiveData<List<UploadingVideo>> getUploadingVideos();
        void removeUpload(UploadingVideo uploadingVideo);

        void setMyVideosState(ManagedVideosViewModel.MyVideosState myVideosState);
    }
}
