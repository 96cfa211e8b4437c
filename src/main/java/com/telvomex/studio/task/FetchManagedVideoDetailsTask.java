/*
 * Fetches the details of one managed video, addressed by the model's video path, and reports them
 * to the view model. getResult builds the path, gets the raw body and parses it as a single
 * VideoDetails object, returning null if the request was not successful. publishResult stores the
 * details and marks DONE, or marks FAILED on null. A NO_NETWORK decline marks DECLINED instead,
 * and other decline reasons set no state.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.VideoDetails;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class FetchManagedVideoDetailsTask extends DbAsyncTask<Void, Void, VideoDetails> {

    public interface Model {
        LiveData<String> getVideoPath();
        void setVideoDetails(VideoDetails videoDetails);
        void setFetchVideoDetailsTaskState(BasicState state);
    }

    private final Model viewModel;

    public FetchManagedVideoDetailsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected VideoDetails getResult() {
        String videoPath = viewModel.getVideoPath().getValue();

        Uri.Builder uriBuilder = new Uri.Builder();
        // The video path is percent-encoded as one segment, so a value containing a slash does not
        // add extra path levels.
        uriBuilder.appendPath("mobile").appendPath("managed").appendPath(videoPath).appendPath("details");

        String uri = uriBuilder.toString();
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeVideoDetails(data);
    }

    @Override
    protected void publishResult(VideoDetails result) {
        if (result != null) {
            viewModel.setVideoDetails(result);
            viewModel.setFetchVideoDetailsTaskState(BasicState.DONE);
        } else {
            viewModel.setFetchVideoDetailsTaskState(BasicState.FAILED);
        }
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.setFetchVideoDetailsTaskState(BasicState.DECLINED);
        }
    }

    /**
     * Parse errors become an unchecked IllegalArgumentException rather than a null result.
     */
    private VideoDetails deserializeVideoDetails(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<VideoDetails>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
