/*
 * Fetches the subtitle list for one video, addressed by the model's channel and video paths, and
 * reports it to the view model. getResult builds the path under "mobile/video", gets the raw body
 * and parses it as a JSON array of Subtitle, returning null if the request was not successful.
 * publishResult stores the list and marks DONE, or on null stores an empty list and marks FAILED.
 * onDeclined marks FAILED for every reason but leaves the subtitles as they were.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.Subtitle;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchSubtitlesTask extends DbAsyncTask<Void, Void, List<Subtitle>> {

    public interface Model {
        LiveData<String> getChannelPath();
        LiveData<String> getVideoPath();
        void setSubtitles(List<Subtitle> subtitles);
        void setFetchSubtitlesTaskState(BasicState state);
    }

    private final Model viewModel;

    public FetchSubtitlesTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<Subtitle> getResult() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // Each segment is percent-encoded on its own, so slashes or spaces in either path stay
        // inside their segment.
        uriBuilder.appendPath("mobile").appendPath("video").appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue()).appendPath("subtitles");

        String uri = uriBuilder.toString();
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeSubtitles(data);
    }

    @Override
    protected void publishResult(List<Subtitle> result) {
        if (result != null) {
            viewModel.setSubtitles(result);
            viewModel.setFetchSubtitlesTaskState(BasicState.DONE);
        } else {
            // Storing an empty list means a failed request still replaces any earlier subtitles,
            // which a declined task does not do.
            viewModel.setSubtitles(new ArrayList<>());
            viewModel.setFetchSubtitlesTaskState(BasicState.FAILED);
        }
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        viewModel.setFetchSubtitlesTaskState(BasicState.FAILED);
    }

    /**
     * Invalid JSON becomes an unchecked IllegalArgumentException instead of the null result that
     * leads to FAILED.
     */
    private List<Subtitle> deserializeSubtitles(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<Subtitle>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
