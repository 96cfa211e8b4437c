/*
 * Loads the managed channels the user can publish to and hands the list to the view model.
 * getResult returns null when the request is not successful, and otherwise the body parsed as a
 * JSON array of ManagedChannel. publishResult passes the result on unchanged, so a failed request
 * stores null, the same value a NO_NETWORK decline stores. Other decline reasons leave the model
 * unchanged.
 */
package com.telvomex.studio.task;

import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.ManagedChannel;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FetchPublishableChannelsTask extends DbAsyncTask<Void, Void, List<ManagedChannel>> {

    public interface Model {
        void setPublishableChannels(List<ManagedChannel> publishableChannels);
    }

    private final Model viewModel;

    public FetchPublishableChannelsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<ManagedChannel> getResult() {
        String uri = "/mobile/managed/channels";
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializePublishableChannels(data);
    }

    @Override
    protected void publishResult(List<ManagedChannel> result) {
        viewModel.setPublishableChannels(result);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.setPublishableChannels(null);
        }
    }

    /**
     * Parse failures surface as an unchecked IllegalArgumentException, not as null.
     */
    private List<ManagedChannel> deserializePublishableChannels(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<ManagedChannel>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
