/*
 * Records a like for one video by posting an empty body to
 * "/mobile/channel/<channel>/<video>/like". Unlike the other tasks, it takes the channel and video
 * paths through the constructor rather than from the model. On success it writes them back to the
 * model together with the DONE state.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.enumerator.BasicState;

public class SendLikeTask extends DbAsyncTask<Void, Void, Boolean> {
    private final Model viewModel;
    private final String channelPath;
    private final String videoPath;

    public SendLikeTask(Model viewModel, String channelPath, String videoPath) {
        this.viewModel = viewModel;
        this.channelPath = channelPath;
        this.videoPath = videoPath;
    }

    @Override
    protected Boolean getResult() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile")
                .appendPath("channel")
                .appendPath(channelPath)
                .appendPath(videoPath)
                .appendPath("like");

        String uri = builder.toString();
        String response = httpManager.doHttpPostRaw(uri, true, "");

        return isRequestSuccessful(response);
    }

    @Override
    protected void publishResult(Boolean succeeded) {
        // On failure only FAILED is set, and the model's paths are left untouched.
        if (!succeeded) {
            viewModel.setSendLikeTaskState(BasicState.FAILED);
            return;
        }

        // The paths are stored before DONE, so when the state becomes DONE the model already holds
        // the paths of the like that succeeded.
        viewModel.setChannelPath(channelPath);
        viewModel.setVideoPath(videoPath);
        viewModel.setSendLikeTaskState(BasicState.DONE);
    }

    public interface Model {
        void setVideoPath(String path);
        void setChannelPath(String channelPath);
        void setSendLikeTaskState(BasicState state);
    }
}
