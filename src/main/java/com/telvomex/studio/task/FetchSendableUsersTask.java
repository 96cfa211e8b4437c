/*
 * Loads the contact users that can be sent to and hands the list to the view model. getResult
 * returns null when the request is not successful, and otherwise the body parsed as a JSON array
 * of ContactUser. publishResult stores the result unchanged, so null marks both a failed request
 * and a NO_NETWORK decline. Other decline reasons change nothing.
 */
package com.telvomex.studio.task;

import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.ContactUser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FetchSendableUsersTask extends DbAsyncTask<Void, Void, List<ContactUser>> {

    public interface Model {
        void setSendableUsers(List<ContactUser> contactUsers);
    }

    private final Model viewModel;

    public FetchSendableUsersTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<ContactUser> getResult() {
        String uri = "/mobile/contacts";
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeSendableUsers(data);
    }

    @Override
    protected void publishResult(List<ContactUser> result) {
        viewModel.setSendableUsers(result);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.setSendableUsers(null);
        }
    }

    /**
     * Invalid JSON raises an unchecked IllegalArgumentException rather than producing null.
     */
    private List<ContactUser> deserializeSendableUsers(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<ContactUser>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
