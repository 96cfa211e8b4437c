/*
 * Asks for the playback data of a managed video and, on success, writes its channel path, video
 * path and length into the view model and marks access ALLOWED. The response is kept as a generic
 * map from doHttpGet rather than parsed into a model class, so publishResult reads each field by
 * key. A null result, meaning the request was not successful, marks access NOT_ALLOWED.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.VideoAccessState;

import java.util.Map;

public class FetchManagedVideoPlaybackDataTask extends DbAsyncTask<Void, Void, Map<String, Object>> {

    public interface Model {
        LiveData<String> getVideoPath();
        void setChannelPath(String channelPath);
        void setVideoPath(String videoPath);
        void setVideoLength(long length);
        void setVideoAccessState(VideoAccessState state);
    }

    private final Model viewModel;

    public FetchManagedVideoPlaybackDataTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Map<String, Object> getResult() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The video path is sent as the videoPath query parameter, encoded by Uri.Builder, rather
        // than as a path segment.
        uriBuilder.appendPath("mobile").appendPath("managed").appendPath("video").appendPath("playback")
                .appendQueryParameter("videoPath", viewModel.getVideoPath().getValue());

        String uri = uriBuilder.toString();
        Map<String, Object> data = httpManager.doHttpGet(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return data;
    }

    @Override
    protected void publishResult(Map<String, Object> result) {
        if (result == null) {
            viewModel.setVideoAccessState(VideoAccessState.NOT_ALLOWED);
            return;
        }

        String channelPath = (String)result.get("channelPath");
        String videoPath = (String)result.get("videoPath");
        // The map value is cast to Integer, unboxed and widened to long for the model.
        long length = (int) result.get("length");

        // The model's paths are replaced by those the server returns, and ALLOWED is set only
        // after all three values are in place.
        viewModel.setChannelPath(channelPath);
        viewModel.setVideoPath(videoPath);
        viewModel.setVideoLength(length);
        viewModel.setVideoAccessState(VideoAccessState.ALLOWED);
    }
}
