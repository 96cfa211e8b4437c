/*
 * Requests a session token for this client and stores it in the view model with a DONE or FAILED
 * state. getResult sends the client UUID from Config as a query parameter, gets the raw body and
 * parses it as a SessionToken, returning null if the request was not successful. publishResult
 * always stores the result, so a failed request sets the token to null. onDeclined marks FAILED
 * for every decline reason without touching the token.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.Config;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.SessionToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class FetchSessionTokenTask extends DbAsyncTask<Void, Void, SessionToken> {

    public interface Model {
        void setSessionToken(SessionToken token);
        void setFetchSessionTokenTaskState(BasicState state);
    }

    private final Model viewModel;

    public FetchSessionTokenTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected SessionToken getResult() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The UUID is percent-encoded by Uri.Builder as the client_uuid query parameter.
        uriBuilder.appendPath("mobile").appendPath("cookie")
                .appendQueryParameter("client_uuid", Config.getClientUuid());

        String uri = uriBuilder.toString();
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeSessionToken(data);
    }

    @Override
    protected void publishResult(SessionToken result) {
        // A failed request gives no token and is reported as FAILED, as a declined task is.
        viewModel.setSessionToken(result);
        viewModel.setFetchSessionTokenTaskState(result != null ? BasicState.DONE : BasicState.FAILED);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        viewModel.setFetchSessionTokenTaskState(BasicState.FAILED);
    }

    /**
     * A body that is not valid SessionToken JSON throws an unchecked IllegalArgumentException
     * instead of returning null.
     */
    private SessionToken deserializeSessionToken(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<SessionToken>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
