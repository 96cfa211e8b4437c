/*
 * Holds the session token and the state of fetching it, and both setters implement
 * FetchSessionTokenTask.Model. Token and state live in separate holders, so an observer of one
 * gets no call when only the other changes.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.SessionToken;
import com.telvomex.studio.task.FetchSessionTokenTask;

public class SettingsViewModel extends ViewModel implements FetchSessionTokenTask.Model {

    /**
     * Null until setSessionToken is first called.
     */
    private final MutableLiveData<SessionToken> sessionToken = new MutableLiveData<>();
    private final MutableLiveData<BasicState> fetchSessionTokenTaskState = new MutableLiveData<>();

    public LiveData<SessionToken> getSessionToken() {
        return sessionToken;
    }

    @Override
    public void setSessionToken(SessionToken token) {
        sessionToken.setValue(token);
    }

    public LiveData<BasicState> getFetchSessionTokenTaskState() {
        return fetchSessionTokenTaskState;
    }

    @Override
    public void setFetchSessionTokenTaskState(BasicState state) {
        fetchSessionTokenTaskState.setValue(state);
    }
}
