/*
 * Fetches the comment list for one video and hands it to a view model. getResult builds the
 * request path from the model's channel and video paths, gets the raw body and parses it as a JSON
 * array of Comment, returning null if the request was not successful. publishResult stores the
 * comments and marks the task DONE, or marks it FAILED on null. onDeclined marks FAILED for every
 * decline reason.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.Comment;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FetchCommentsTask extends DbAsyncTask<Void, Void, List<Comment>> {

    public interface Model {
        LiveData<String> getChannelPath();
        LiveData<String> getVideoPath();
        void setComments(List<Comment> comments);
        void setFetchCommentsTaskState(BasicState state);
    }

    private final Model viewModel;

    public FetchCommentsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<Comment> getResult() {
        // Uri.Builder percent-encodes each appended segment, so a channel or video path holding a
        // slash or a space stays one segment; for example "a b" becomes "a%20b".
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("mobile").appendPath("feed").appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue()).appendPath("comments");

        String uri = uriBuilder.toString();
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeComments(data);
    }

    @Override
    protected void publishResult(List<Comment> result) {
        if (result != null) {
            viewModel.setComments(result);
            viewModel.setFetchCommentsTaskState(BasicState.DONE);
        } else {
            viewModel.setFetchCommentsTaskState(BasicState.FAILED);
        }
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        viewModel.setFetchCommentsTaskState(BasicState.FAILED);
    }

    /**
     * A body that is not valid JSON for the list throws an unchecked IllegalArgumentException
     * instead of returning null, so it is not turned into the null result that publishResult
     * reports as FAILED.
     */
    private List<Comment> deserializeComments(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<Comment>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
