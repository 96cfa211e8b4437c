/*
 * Deletes on the server the video whose details are currently held in the view model. It publishes
 * DONE when the request succeeds and FAILED otherwise.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.VideoDetails;

import java.util.Map;

public class DeleteVideoTask extends DbAsyncTask<Void, Void, BasicState> {

    private final Model viewModel;

    public DeleteVideoTask(final Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected BasicState getResult() {
        // The LiveData value is read on the background thread and must be non-null, or getId
        // throws and ExceptionHelper handles it with no state published.
        final VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
        final Uri.Builder builder = new Uri.Builder();
        // Builds the relative path mobile/resources/ followed by the encoded video id.
        builder.appendPath("mobile").appendPath("resources").appendPath(videoDetails.getId());
        final String path = builder.toString();
        final Map<String, Object> response = httpManager.doHttpDelete(path, true);
        if (isRequestSuccessful(response)) {
            return BasicState.DONE;
        } else {
            return BasicState.FAILED;
        }
    }

    @Override
    protected void publishResult(final BasicState result) {
        viewModel.setDeleteVideoTaskState(result);
    }

    public interface Model {
        LiveData<VideoDetails> getVideoDetails();
        void setDeleteVideoTaskState(BasicState value);
    }

}
