/*
 * Holds the feedback message and the state of sending it. The message getter and the state setter
 * fulfil SendFeedbackTask.Model, while setFeedbackMessage is this class's own. Both setters use
 * setValue, so they must be called on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.task.SendFeedbackTask;

public class SendFeedbackViewModel extends ViewModel implements SendFeedbackTask.Model {

    /**
     * Null until the first state is set, so no observer runs before then.
     */
    private final MutableLiveData<BasicState> sendFeedbackTaskState = new MutableLiveData<>();
    private final MutableLiveData<String> feedbackMessage = new MutableLiveData<>();

    public LiveData<BasicState> getSendFeedbackTaskState() {
        return sendFeedbackTaskState;
    }

    @Override
    public void setSendFeedbackTaskState(BasicState state) {
        sendFeedbackTaskState.setValue(state);
    }

    @Override
    public LiveData<String> getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(String value) {
        feedbackMessage.setValue(value);
    }
}
