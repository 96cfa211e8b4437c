/*
 * Reports how much of a video has been watched, as a form post to
 * "/mobile/logs/<channel>/<video>/viewpercentage" that carries the view session id and the
 * percentage. The Boolean result is computed, but publishResult does nothing with it, so the model
 * is never told whether the report reached the server.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.util.HttpManager;

public class SendVideoViewPercentageTask extends DbAsyncTask<Void, Void, Boolean> {
    private final Model viewModel;
    /**
     * The percentage is fixed at construction, so each report needs a new task instance.
     */
    private final int viewPercentage;

    public SendVideoViewPercentageTask(Model viewModel, int viewPercentage) {
        this.viewModel = viewModel;
        this.viewPercentage = viewPercentage;
    }

    @Override
    protected Boolean getResult() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile")
                .appendPath("logs")
                .appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue())
                .appendPath("viewpercentage");

        // A second builder with no path is used only to produce the form body: session "abc" and
        // 75 give "id=abc&percentage=75".
        Uri.Builder rawPostDataUriBuilder = new Uri.Builder();
        rawPostDataUriBuilder.appendQueryParameter("id", viewModel.getViewSessionId().getValue())
                .appendQueryParameter("percentage", String.valueOf(viewPercentage));

        String uri = builder.build().toString();
        String rawPostData = rawPostDataUriBuilder.build().getQuery();
        String response = httpManager.doHttpPostRaw(uri, true, rawPostData, HttpManager.ContentType.FORM);

        return isRequestSuccessful(response);
    }

    @Override
    protected void publishResult(Boolean succeeded) {
        // no op
    }

    public interface Model {
        LiveData<String> getVideoPath();
        LiveData<String> getChannelPath();
        LiveData<String> getViewSessionId();
    }
}
