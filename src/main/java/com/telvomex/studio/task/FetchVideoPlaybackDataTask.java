/*
 * Asks the server for playback data for the current video and copies what it returns into the
 * model. getResult sends the channel and video paths to mobile/video/playback and returns the
 * response map, or null when the request is not successful. publishResult maps null to
 * NOT_ALLOWED. Otherwise it stores the paths, the length and the type before setting ALLOWED.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.VideoAccessState;
import com.telvomex.studio.model.FeedVideo;

import java.util.Map;
import java.util.Objects;

public class FetchVideoPlaybackDataTask extends DbAsyncTask<Void, Void, Map<String, Object>> {

    private final Model viewModel;

    public FetchVideoPlaybackDataTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Map<String, Object> getResult() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .appendPath("mobile")
                .appendPath("video")
                .appendPath("playback")
                .appendQueryParameter("channelPath", viewModel.getChannelPath().getValue())
                .appendQueryParameter("videoPath", viewModel.getVideoPath().getValue());

        final String url = uriBuilder.toString();
        final Map<String, Object> response = httpManager.doHttpGet(url, true);

        if (!isRequestSuccessful(response)) {
            return null;
        }
        return response;
    }

    @Override
    protected void publishResult(Map<String, Object> response) {
        if (response == null) {
            viewModel.setVideoAccessState(VideoAccessState.NOT_ALLOWED);
            return;
        }

        // The server's paths replace the ones that were sent in the request.
        final String channelPath = (String) response.get("channelPath");
        final String videoPath = (String) response.get("videoPath");
        // length must arrive as an Integer; it is unboxed to int and then widened to long.
        final long videoLength = (int) response.get("length");
        // A missing type throws NullPointerException, and a value that is not the exact name of a
        // FeedVideo.Type constant throws IllegalArgumentException.
        final FeedVideo.Type videoType = Enum.valueOf(FeedVideo.Type.class, (String) Objects.requireNonNull(response.get("type")));

        viewModel.setChannelPath(channelPath);
        viewModel.setVideoPath(videoPath);
        viewModel.setVideoLength(videoLength);
        viewModel.setType(videoType);
        // Set last, once all four other values have been stored.
        viewModel.setVideoAccessState(VideoAccessState.ALLOWED);
    }

    public interface Model {
        LiveData<String> getChannelPath();
        LiveData<String> getVideoPath();

        void setChannelPath(String channelPath);
        void setVideoPath(String videoPath);

        void setVideoLength(long videoLength);
        void setType(FeedVideo.Type videoType);

        void setVideoAccessState(VideoAccessState videoAccessState);
    }
}
