/*
 * Registers a new chunked upload with the server, sending the video's title, description and file
 * length. It then moves the video into the uploading state using the relative path the server
 * returns. On failure the upload is dropped from the view model instead.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;
import com.telvomex.studio.util.Storage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateUploadTask extends DbAsyncTask<Void, Void, String> {

    private final Model viewModel;
    private final UploadingVideo uploadingVideo;

    public CreateUploadTask(final Model viewModel, final UploadingVideo uploadingVideo) {
        this.viewModel = viewModel;
        this.uploadingVideo = uploadingVideo;
    }

    @Override
    protected String getResult() {
        final File file = new File(uploadingVideo.getFilepath());
        // The length is stored on the video as well as sent as totalLength, so both use the same
        // byte count.
        uploadingVideo.setFileLength(file.length());
        final Map<String, Object> requestDetails = new HashMap<>();
        requestDetails.put("title", uploadingVideo.getTitle());
        requestDetails.put("description", uploadingVideo.getDescription());
        requestDetails.put("totalLength", file.length());
        final String requestJsonString = JsonMapper.serialize(requestDetails);
        final Map<String, Object> response = httpManager.doHttpPost("/mobile/chunkedupload/new", true, requestJsonString, HttpManager.ContentType.JSON, true);
        if (!isRequestSuccessful(response)) {
            // A failed request returns null, and so does a successful response without
            // "relativePath"; publishResult treats both the same way.
            return null;
        }
        return (String) response.get("relativePath");
    }

    @Override
    protected void publishResult(final String result) {
        if (result != null) {
            // The state, path and cleared flag together let the upload runner start sending chunks
            // on its next pass, and the list is saved so the new state persists.
            uploadingVideo.setState(UploadingVideo.State.UPLOADING);
            uploadingVideo.setRelativePath(result);
            uploadingVideo.setProcessed(false);
            Storage.saveUploads(viewModel.getUploadingVideos().getValue());
            viewModel.notifyUploadObserver();
        } else {
            // The upload is removed without saving the list here.
            viewModel.removeUpload(uploadingVideo);
        }
    }

    public interface Model {
        LiveData<List<UploadingVideo>> getUploadingVideos();
        void notifyCompressingObserver();
        void notifyCachingObserver();
        void notifyUploadObserver();
        void removeUpload(final UploadingVideo uploadingVideo);
    }

}
