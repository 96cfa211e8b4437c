/*
 * Sets the selected thumbnail as the video's poster by sending a PUT with no body. The response is
 * ignored, and the model is not updated.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.Thumbnail;
import com.telvomex.studio.util.HttpManager;

public class UpdateThumbnailTask extends DbAsyncTask<Void, Void, Void> {
    private final Model viewModel;

    public UpdateThumbnailTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Void getResult() {
        Thumbnail selectedThumbnail = viewModel.getSelectedThumbnail().getValue();

        Uri.Builder builder = new Uri.Builder();
        // The thumbnail id goes in the query string, so video "v1" and thumbnail "t3" give
        // "/mobile/resources/v1/poster?posterPath=t3".
        builder.appendPath("mobile")
                .appendPath("resources")
                .appendPath(viewModel.getVideoPath().getValue())
                .appendPath("poster")
                .appendQueryParameter("posterPath", selectedThumbnail.getId());

        String uri = builder.toString();
        // The body is null because the request carries all its data in the URI.
        httpManager.doHttpPut(uri, true, null, HttpManager.ContentType.JSON);

        return null;
    }

    @Override
    protected void publishResult(Void result) {
        // intentionally left blank
    }

    public interface Model {
        LiveData<String> getVideoPath();
        LiveData<Thumbnail> getSelectedThumbnail();
    }
}
