/*
 * Sends the user's feedback message to "/mobile/support" and reports the outcome to the model as a
 * BasicState. getResult returns DONE or FAILED depending on the response, and publishResult stores
 * it. When the task is turned down, onDeclined stores DECLINED instead, whatever the reason given.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendFeedbackTask extends DbAsyncTask<Void, Void, BasicState> {
    private final Model viewModel;

    public SendFeedbackTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected BasicState getResult() {
        String feedbackMessage = viewModel.getFeedbackMessage().getValue();
        Map<String, String> args = new HashMap<>();
        // The text is URL-encoded before it goes into the JSON map, so "a b" is sent as "a+b".
        args.put("message", encodeMessage(feedbackMessage));
        String postData = JsonMapper.serialize(args);
        Map<String, Object> response = httpManager.doHttpPost("/mobile/support", true, postData, HttpManager.ContentType.MULTIPART);

        if (isRequestSuccessful(response)) {
            return BasicState.DONE;
        }

        return BasicState.FAILED;
    }

    @Override
    protected void publishResult(BasicState result) {
        viewModel.setSendFeedbackTaskState(result);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        viewModel.setSendFeedbackTaskState(BasicState.DECLINED);
    }

    private String encodeMessage(String message) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run; if it did, the checked exception would become an unchecked
            // IllegalArgumentException.
            return URLEncoder.encode(message, "UTF-8");
        }
        catch(UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("Bad encoding");
        }
    }

    public interface Model {
        LiveData<String> getFeedbackMessage();
        void setSendFeedbackTaskState(BasicState state);
    }
}
