/*
 * Fetches the videos still in processing and stores them in the view model, reusing the model's
 * managed-videos task state to report progress. getResult checks only for a null body, not
 * isRequestSuccessful, before parsing. publishResult stores whatever result it gets, null
 * included, and always marks DONE. Only a NO_NETWORK decline marks FAILED, and it goes through the
 * post variant of the state setter rather than the set variant.
 */
package com.telvomex.studio.task;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.ProcessingVideo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FetchProcessingVideosTask extends DbAsyncTask<Void, Void, List<ProcessingVideo>> {

    public interface Model {
        void setProcessingVideos(List<ProcessingVideo> videos);
        void setFetchManagedVideosTaskState(BasicState state);
        void postFetchManagedVideosTaskState(BasicState state);
    }

    private final Model viewModel;

    public FetchProcessingVideosTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<ProcessingVideo> getResult() {
        String uri = "/mobile/managed/processing";
        String data = httpManager.doHttpGetRaw(uri, true);

        if (data == null) {
            return null;
        }

        return deserializeProcessingVideos(data);
    }

    /**
     * Malformed JSON throws an unchecked IllegalArgumentException instead of yielding null.
     */
    private List<ProcessingVideo> deserializeProcessingVideos(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<ProcessingVideo>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void publishResult(List<ProcessingVideo> result) {
        viewModel.setProcessingVideos(result);
        viewModel.setFetchManagedVideosTaskState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.postFetchManagedVideosTaskState(BasicState.FAILED);
        }
    }
}
