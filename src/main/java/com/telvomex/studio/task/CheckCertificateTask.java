/*
 * Checks the server's certificate endpoint for the configured API version and sets the view
 * model's SSL state to ACCEPTED on success or DECLINED otherwise. If the request throws,
 * DbAsyncTask handles the exception and skips publishResult, so no state is set.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.Config;
import com.telvomex.studio.enumerator.SslCertificateState;

import java.util.Map;

public class CheckCertificateTask extends DbAsyncTask<Void, Void, Boolean> {

    private final Model viewModel;

    public CheckCertificateTask(final Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Boolean getResult() {
        final Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile").appendPath("certificate").appendQueryParameter("v", Config.getApiVersion());
        final String path = builder.toString();
        final Map<String, Object> response = httpManager.doHttpGet(path, false);
        // A null response or a code other than 200 or 204 counts as DECLINED.
        return isRequestSuccessful(response);
    }

    @Override
    protected void publishResult(final Boolean result) {
        if (result) {
            viewModel.setSslCertificateState(SslCertificateState.ACCEPTED);
        } else {
            viewModel.setSslCertificateState(SslCertificateState.DECLINED);
        }
    }

    public interface Model {
        void setSslCertificateState(SslCertificateState value);
    }

}
