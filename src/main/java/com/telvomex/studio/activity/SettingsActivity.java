/*
 * Shows the web settings page inside a WebView once a session token has been fetched. onCreate
 * wires the view, the WebViewClient and a JavaScript bridge, then starts the token task; its state
 * reaches onFetchSessionTokenTaskStateChanged through the view model. loadSettingsPage sets the
 * token as a cookie before loading the page. A private back stack replaces the WebView history:
 * the client pushes the URL being left on each navigation, and the bridge pushes a close-popup
 * script when the page opens a popup. Back pops one entry, and the activity finishes once the
 * stack is empty.
 */
package com.telvomex.studio.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.SessionToken;
import com.telvomex.studio.model.WebViewStackItem;
import com.telvomex.studio.task.FetchSessionTokenTask;
import com.telvomex.studio.util.DialogHelper;
import com.telvomex.studio.util.ExceptionHelper;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.SettingsViewModel;

import java.util.Stack;

import net.openid.appauth.AuthorizationException;

public class SettingsActivity extends SecureActivity {

    /**
     * Entries are either a URL to reload or a script to run; the most recent step to undo is on
     * top.
     */
    private final Stack<WebViewStackItem> webViewStack = new Stack<>();
    private SettingsViewModel viewModel;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel.class);
        viewModel.getFetchSessionTokenTaskState().observe(this, this::onFetchSessionTokenTaskStateChanged);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // Before the session token arrives there is nothing to reload; the page then loads when
        // the token fetch is done.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (viewModel.getSessionToken().getValue() != null) {
                loadSettingsPage(viewModel.getSessionToken().getValue());
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.dbRefreshSpinner);

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page calls the WebViewInterface methods through the global object named "Android".
        webView.addJavascriptInterface(new WebViewInterface(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The return URL ends the activity, and a login URL is sent to the exception
                // helper as an unauthorized client; in both cases the WebView does not navigate.
                if (url.equals(Config.getApplicationReturnUrl())) {
                    finish();
                    return true;
                } else if (url.contains("/studio/login")) {
                    ExceptionHelper.handleException(SettingsActivity.this, AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT);
                    return true;
                }
                // view.getUrl() is still the page being left, so back returns to it.
                WebViewStackItem item = new WebViewStackItem();
                item.setUrl(view.getUrl());
                webViewStack.push(item);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        TaskHelper.performTask(this, new FetchSessionTokenTask(viewModel));
    }

    /**
     * NOT_STARTED and any other state not tested here are ignored; only DONE or FAILED act.
     */
    private void onFetchSessionTokenTaskStateChanged(BasicState basicState) {
        if (basicState == BasicState.NOT_STARTED) {
            return;
        } else if (basicState == BasicState.DONE) {
            loadSettingsPage(viewModel.getSessionToken().getValue());
        } else if (basicState == BasicState.FAILED) {
            finish();
        }
    }

    private void loadSettingsPage(SessionToken sessionToken) {
        // The cookie URL gets a leading dot when the domain lacks one, so a domain of
        // "example.com" becomes ".example.com", and a domain that already starts with a dot is
        // kept as is.
        String sessionTokenUrl = new Uri.Builder()
                .scheme("https")
                .authority((sessionToken.getDomain().startsWith(".") ? "" : ".") + sessionToken.getDomain())
                .path(sessionToken.getPath())
                .build().toString();

        // The cookie is set before loadUrl so that the settings request carries the session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(sessionTokenUrl, sessionToken.getName() + "=" + sessionToken.getValue());

        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getResources().getString(R.string.app_host))
                .appendPath("studio")
                .appendPath("settings")
                .appendQueryParameter("isMobile", "true")
                .appendQueryParameter("redirect_url", Config.getApplicationReturnUrl())
                .appendQueryParameter("client_uuid", Config.getClientUuid())
                .build();

        // A fresh load starts a new history, so entries from an earlier page or a refresh are
        // dropped.
        webViewStack.clear();
        webView.loadUrl(uri.toString());
    }

    private void goBackInUrlStack() {
        if (webViewStack.size() == 0) {
            finish();
        } else {
            WebViewStackItem item = webViewStack.pop();
            // A script entry closes the popup in place instead of navigating.
            if (item.isJavascript()) {
                webView.evaluateJavascript(item.getJavascript(), null);
            } else {
                webView.loadUrl(item.getUrl());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home button does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        goBackInUrlStack();
    }

    /**
     * These methods are called from the page's JavaScript, so they can run off the main thread.
     */
    class WebViewInterface {
        @JavascriptInterface
        public void onPasswordPolicyPopupDisplayed() {
            // Pushes a script that clicks the popup's close element, so the next back press closes
            // the popup instead of leaving the page.
            WebViewStackItem item = new WebViewStackItem();
            item.setJavascript("$('.popup-close').click();");
            webViewStack.push(item);
        }

        @JavascriptInterface
        public void onPopupClosed() {
            // Drops the item pushed when the popup opened, unless back has already used it.
            if (!webViewStack.isEmpty() && webViewStack.peek().isJavascript()) {
                webViewStack.pop();
            }
        }

        @JavascriptInterface
        public void onProfileSaveFailed(String errorMessage) {
            DialogHelper.showProfileSaveFailedDialog(SettingsActivity.this, errorMessage);
        }

        @JavascriptInterface
        public void onLoginPageRedirect() {
            ExceptionHelper.handleException(SettingsActivity.this, AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT);
            finish();
        }
    }
}
