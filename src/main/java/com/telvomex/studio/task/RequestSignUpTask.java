/*
 * Sends a sign-up request as a GET to mobile/signup. The model's email, first name and last name
 * and the effective locale go as query parameters. The response is not read, so publishResult sets
 * DONE whenever getResult returns. Only a decline for missing network sets FAILED.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.util.LocaleHelper;

public class RequestSignUpTask extends DbAsyncTask<Void, Void, Void> {

    private final Model viewModel;

    public RequestSignUpTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Void getResult() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("mobile")
                .appendPath("signup")
                .appendQueryParameter("email", viewModel.getEmail().getValue())
                .appendQueryParameter("firstName", viewModel.getFirstName().getValue())
                .appendQueryParameter("lastName", viewModel.getLastName().getValue())
                .appendQueryParameter("language", LocaleHelper.getEffectiveLocale());

        final String url = uriBuilder.toString();
        // The returned map is discarded, and getResult returns null in every case.
        httpManager.doHttpGet(url, false);
        return null;
    }

    @Override
    protected void publishResult(Void result) {
        viewModel.setSignUpState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason declineReason) {
        // Other decline reasons leave the sign-up state unchanged.
        if(declineReason == TaskDeclineReason.NO_NETWORK) {
            viewModel.setSignUpState(BasicState.FAILED);
        }
    }

    public interface Model {
        LiveData<String> getEmail();
        LiveData<String> getFirstName();
        LiveData<String> getLastName();

        void setSignUpState(BasicState taskState);
    }
}
