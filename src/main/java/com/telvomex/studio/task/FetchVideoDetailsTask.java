/*
 * Loads the details of one video and stores them in the model together with a task state.
 * getResult identifies the video by its path and adds at most one channel parameter. publishResult
 * stores the details and sets DONE, or sets FAILED when the request did not succeed. Missing
 * network is reported separately as DECLINED, so the model can tell the two cases apart.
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

public class FetchVideoDetailsTask extends DbAsyncTask<Void, Void, VideoDetails> {

    private final Model viewModel;

    public FetchVideoDetailsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected VideoDetails getResult() {
        final String channelPath = viewModel.getChannelPath().getValue();
        final String domainChannelPath = viewModel.getDomainChannelPath().getValue();
        final String videoPath = viewModel.getVideoPath().getValue();

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("mobile")
                .appendPath("video")
                .appendPath("details")
                .appendQueryParameter("videoPath", videoPath);
        // channelPath wins when both are set; with only domainChannelPath set, that is sent
        // instead, and with neither the request carries only videoPath. Example: channel c and
        // domain channel d give videoPath=...&channelPath=c.
        if(channelPath != null) {
            uriBuilder.appendQueryParameter("channelPath", channelPath);
        } else if(domainChannelPath != null) {
            uriBuilder.appendQueryParameter("domainChannelPath", domainChannelPath);
        }

        final String url = uriBuilder.toString();
        final String responseStr = httpManager.doHttpGetRaw(url, true);
        if(!isRequestSuccessful(responseStr)) {
            return null;
        }
        return deserializeVideoDetails(responseStr);
    }

    @Override
    protected void publishResult(VideoDetails videoDetails) {
        if (videoDetails == null) {
            viewModel.setFetchVideoDetailsTaskState(BasicState.FAILED);
            return;
        }

        // Details are stored before DONE is set, so whatever reacts to DONE can already read them.
        viewModel.setVideoDetails(videoDetails);
        viewModel.setFetchVideoDetailsTaskState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason declineReason) {
        if (declineReason == TaskDeclineReason.NO_NETWORK) {
            // Reported as DECLINED rather than FAILED; other decline reasons change nothing.
            viewModel.setFetchVideoDetailsTaskState(BasicState.DECLINED);
        }
    }

    private VideoDetails deserializeVideoDetails(String jsonResponse) {
        try {
            return new ObjectMapper().readValue(jsonResponse, new TypeReference<VideoDetails>() {});
        } catch (IOException e) {
            // Parse errors are rethrown unchecked and never reach publishResult as null.
            throw new IllegalArgumentException(e);
        }
    }

    public interface Model {
        LiveData<String> getChannelPath();
        LiveData<String> getDomainChannelPath();
        LiveData<String> getVideoPath();

        void setVideoDetails(VideoDetails videoDetails);
        void setFetchVideoDetailsTaskState(BasicState taskState);
    }
}
