/*
 * Shares a video with one selected contact by posting the contact's id to
 * "/mobile/resources/<video>/send". It reports DONE or FAILED to the model through
 * setSendVideoTaskState.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.ContactUser;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;

import java.util.Collections;
import java.util.Map;

public class SendVideoTask extends DbAsyncTask<Void, Void, BasicState> {
    private final Model viewModel;

    public SendVideoTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected BasicState getResult() {
        String videoPath = viewModel.getVideoPath().getValue();
        ContactUser selectedExistingContact = viewModel.getSelectedSendableUser().getValue();

        // Without a video path or a selected contact, no request is made and the task reports
        // FAILED straight away.
        if (videoPath == null || selectedExistingContact == null) {
            return BasicState.FAILED;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile")
                .appendPath("resources")
                .appendPath(videoPath)
                .appendPath("send");

        String uri = builder.toString();
        // The body is a list holding one id, so a contact with id 42 gives the JSON array [42]
        // rather than an object.
        String json = JsonMapper.serialize(Collections.singletonList(selectedExistingContact.getId()));
        Map<String, Object> response = httpManager.doHttpPost(uri, true, json, HttpManager.ContentType.JSON);

        if (isRequestSuccessful(response)) {
            return BasicState.DONE;
        }

        return BasicState.FAILED;
    }

    @Override
    protected void publishResult(BasicState state) {
        // Every outcome, including the early FAILED, reaches the model through this one setter.
        viewModel.setSendVideoTaskState(state);
    }

    public interface Model {
        LiveData<String> getVideoPath();
        LiveData<ContactUser> getSelectedSendableUser();
        void setSendVideoTaskState(BasicState state);
    }
}
