/*
 * Loads the feed channel list from a fixed path and passes it to the view model. getResult returns
 * null when the request is not successful, and publishResult then leaves the model untouched, so
 * only a parsed list is stored. A NO_NETWORK decline stores null instead, and other decline
 * reasons change nothing.
 */
package com.telvomex.studio.task;

import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.FeedChannel;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FetchFeedChannelsTask extends DbAsyncTask<Void, Void, List<FeedChannel>> {

    public interface Model {
        void setFeedChannels(List<FeedChannel> feedChannels);
    }

    private final Model viewModel;

    public FetchFeedChannelsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<FeedChannel> getResult() {
        String uri = "/mobile/feed/channels";
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeFeedChannels(data);
    }

    @Override
    protected void publishResult(List<FeedChannel> result) {
        if (result != null) {
            viewModel.setFeedChannels(result);
        }
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        // In this class, storing null is how the model learns of a missing network, since a failed
        // request stores nothing at all.
        if (reason == TaskDeclineReason.NO_NETWORK) {
            viewModel.setFeedChannels(null);
        }
    }

    private List<FeedChannel> deserializeFeedChannels(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<FeedChannel>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
