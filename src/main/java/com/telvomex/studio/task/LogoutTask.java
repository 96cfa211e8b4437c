/*
 * Logs the user out on the server and, if that succeeds, clears the local auth state. getResult
 * sends the current refresh token, the client id and uuid, and the device token when known, all as
 * URL query parameters of a form POST. It then converts the response map into LogoutDetails.
 * publishResult acts only when those details report success.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import com.telvomex.studio.Config;
import com.telvomex.studio.enumerator.LoginState;
import com.telvomex.studio.model.LogoutDetails;
import com.telvomex.studio.util.AuthStateManager;
import com.telvomex.studio.util.HttpManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class LogoutTask extends DbAsyncTask<Void, Void, LogoutDetails> {
    private final Model viewModel;
    private String deviceToken;

    public LogoutTask(Model viewModel, String deviceToken) {
        this.viewModel = viewModel;
        this.deviceToken = deviceToken;
    }

    @Override
    protected LogoutDetails getResult() {
        final AuthStateManager authStateManager = AuthStateManager.getInstance();
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .appendPath("oauth")
                .appendPath("logout")
                .appendQueryParameter("client_id", "androidapp")
                .appendQueryParameter("refresh_token", authStateManager.getCurrent().getRefreshToken())
                .appendQueryParameter("client_uuid", Config.getClientUuid());
        // The device token is optional; without it the request carries only the three fixed
        // parameters.
        if (deviceToken != null) {
            uriBuilder.appendQueryParameter("device_token", deviceToken);
        }
        final String url = uriBuilder.toString();

        final Map<String, Object> logoutResponseMap = httpManager.doHttpPost(url, false, null, HttpManager.ContentType.FORM);

        return deserializeLogoutResponse(logoutResponseMap);
    }

    @Override
    protected void publishResult(LogoutDetails logoutDetails) {
        // On failure, the auth state and login status are left untouched.
        if (!logoutDetails.isSuccessful()) {
            return;
        }
        // A null or empty logout URL is never passed to the model.
        if(logoutDetails.getLogoutUrl() != null && !logoutDetails.getLogoutUrl().isEmpty()) {
            viewModel.setLogoutUrl(logoutDetails.getLogoutUrl());
        }
        // Auth state is cleared before LOGGED_OUT is set, so the stored tokens are already gone
        // when the status changes.
        AuthStateManager.clearAuthState();
        viewModel.setLoginStatus(LoginState.LOGGED_OUT);
    }

    private LogoutDetails deserializeLogoutResponse(Map<String, Object> logoutResponseMap) {
        // Jackson maps the response map's keys onto LogoutDetails fields.
        return new ObjectMapper().convertValue(logoutResponseMap, LogoutDetails.class);
    }

    public interface Model {
        void setLoginStatus(LoginState loginStatus);
        void setLogoutUrl(String logoutUrl);
    }
}
