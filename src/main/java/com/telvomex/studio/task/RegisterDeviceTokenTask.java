/*
 * Registers a device token with the server by a form POST to mobile/firebase/devicetoken. The
 * success flag is computed, but publishResult does nothing with it.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.util.HttpManager;

public class RegisterDeviceTokenTask extends DbAsyncTask<Void, Void, Boolean> {

    private final String deviceToken;

    public RegisterDeviceTokenTask(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    protected Boolean getResult() {
        final Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.appendPath("mobile")
                .appendPath("firebase")
                .appendPath("devicetoken");

        // This builder only form-encodes the token, so getEncodedQuery gives a string like
        // "token=abc" with special characters escaped.
        final Uri.Builder bodyBuilder = new Uri.Builder();
        bodyBuilder.appendQueryParameter("token", deviceToken);

        // The URL carries no query; the token travels only in the form body.
        final String url = urlBuilder.build().toString();
        final String body = bodyBuilder.build().getEncodedQuery();

        return isRequestSuccessful(httpManager.doHttpPost(url, true, body, HttpManager.ContentType.FORM));
    }

    @Override
    protected void publishResult(Boolean success) { }
}
