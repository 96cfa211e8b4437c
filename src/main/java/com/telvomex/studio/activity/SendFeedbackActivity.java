/*
 * Sends a typed feedback message through SendFeedbackTask and reacts to the task state published
 * on SendFeedbackViewModel. The click handler sets IN_PROGRESS before starting the task, which
 * blocks repeat sends while it runs. The observer handles a final state and then resets to
 * NOT_STARTED, so each result is acted on once.
 */
package com.telvomex.studio.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.task.SendFeedbackTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.viewmodel.SendFeedbackViewModel;

public class SendFeedbackActivity extends SecureActivity {

    private SendFeedbackViewModel viewModel;
    private RelativeLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);

        viewModel = ViewModelProviders.of(this).get(SendFeedbackViewModel.class);
        viewModel.getSendFeedbackTaskState().observe(this, this::onSendFeedbackTaskStateUpdated);
        progressBar = findViewById(R.id.loader);
        // The loader stays hidden until a send starts.
        progressBar.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSendMessageClick(View view) {
        // Taps while a send is running are ignored.
        if (viewModel.getSendFeedbackTaskState().getValue() == BasicState.IN_PROGRESS) {
            return;
        }

        EditText messageText = findViewById(R.id.messageEdit);
        String message = messageText.getText().toString();
        // The text is not trimmed, so a whitespace-only message is still sent.
        if (message.isEmpty()) {
            ToastHelper.showToast(this, R.string.feedback_empty_toast_text, ToastType.INFO);
            return;
        }
        // The state is set before the task starts, so a fast second tap already sees IN_PROGRESS.
        viewModel.setSendFeedbackTaskState(BasicState.IN_PROGRESS);
        progressBar.setVisibility(View.VISIBLE);
        viewModel.setFeedbackMessage(message);

        TaskHelper.performTask(this, new SendFeedbackTask(viewModel));
    }

    /**
     * DONE shows a success toast and closes the screen. FAILED shows an error and hides the loader
     * so the user can retry. DECLINED only hides the loader.
     */
    private void onSendFeedbackTaskStateUpdated(BasicState newState) {
        if (newState == BasicState.NOT_STARTED || newState == BasicState.IN_PROGRESS) {
            return;
        }

        if (newState == BasicState.DONE) {
            ToastHelper.showToast(this, getResources().getString(R.string.feedback_sent_toast_success_title) + " "
                    + getResources().getString(R.string.feedback_sent_toast_success_text), ToastType.CONFIRM);
            finish();
        } else if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, R.string.feedback_sent_toast_failed_text, ToastType.ERROR);
            progressBar.setVisibility(View.GONE);
        } else if (newState == BasicState.DECLINED) {
            progressBar.setVisibility(View.GONE);
        }

        // The reset reaches this observer again and returns early, and the next tap can send.
        viewModel.setSendFeedbackTaskState(BasicState.NOT_STARTED);
    }
}
