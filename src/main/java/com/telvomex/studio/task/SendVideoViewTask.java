/*
 * Registers one view of a video by posting an empty body to
 * "/mobile/logs/<channel>/<video>/addview". It stores the response body in the model as the view
 * session id.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

public class SendVideoViewTask extends DbAsyncTask<Void, Void, String> {
    private final Model viewModel;

    public SendVideoViewTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected String getResult() {
        String smsTag = viewModel.getSmsTag().getValue();
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile")
                .appendPath("logs")
                .appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue())
                .appendPath("addview");

        // The smsTag parameter is added only when the model has one; for example, tag "x1" gives
        // "/mobile/logs/news/v1/addview?smsTag=x1".
        if (smsTag != null) {
            builder.appendQueryParameter("smsTag", smsTag);
        }

        String uri = builder.toString();
        String response = httpManager.doHttpPostRaw(uri, true, "");

        // On failure null is returned, so the model's session id is overwritten with null rather
        // than kept.
        return isRequestSuccessful(response) ? response : null;
    }

    @Override
    protected void publishResult(String viewSessionId) {
        viewModel.setViewSessionId(viewSessionId);
    }

    public interface Model {
        LiveData<String> getVideoPath();
        LiveData<String> getChannelPath();
        LiveData<String> getSmsTag();
        void setViewSessionId(String viewSessionId);
    }
}
