/*
 * Sends a POST with no body to mobile/user-logged-in with platform=android. The Boolean result is
 * computed, but publishResult ignores it, so nothing in the app changes either way.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.util.HttpManager;

import java.util.Map;

public class LoggedInTask extends DbAsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean getResult() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .appendPath("mobile")
                .appendPath("user-logged-in")
                .appendQueryParameter("platform", "android");
        final String url = uriBuilder.build().toString();

        final Map<String, Object> loggedInResponse = httpManager.doHttpPost(url, true, null, HttpManager.ContentType.JSON);
        return isRequestSuccessful(loggedInResponse);
    }

    @Override
    protected void publishResult(Boolean result) { }
}
