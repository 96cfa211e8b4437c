/*
 * Drives a statistics chart that a web page renders inside a WebView. The constructor obtains
 * fresh OAuth tokens and loads the page with an Authorization header; once that exact page
 * finishes loading, initChart() injects localized labels through DBMobileChart.init. setChart()
 * then draws data with DBMobileChart.drawLineChart, but only once initState is DONE. Earlier calls
 * are kept in waitingData and replayed by initChart(), and calls made while FAILED start a new
 * authorization attempt. All JavaScript runs by loading javascript: URLs into the same WebView.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvomex.studio.Config;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.BasicState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class StatisticsChart {

    private static final String TAG = "StatisticsChart";
    private static final String EMPTY_CHART = "{}";

    private final WebView webView;
    private final Context ctx;

    /**
     * Stays NOT_STARTED while tokens and the page are loading, so setChart() queues instead of
     * drawing. It becomes FAILED when offline, unauthorized or when the token refresh fails, and
     * DONE once the init code has been injected.
     */
    private BasicState initState = BasicState.NOT_STARTED;
    /**
     * Holds only the most recent data passed before init finished; each queued call overwrites it.
     */
    private String waitingData = null;
    /**
     * Hash of the last data actually sent to the page; -1 until the first draw.
     */
    private int dataHash = -1;
    private final AuthStateManager mStateManager;

    public StatisticsChart(View v, int webViewId, Context ctx) {
        this.webView = v.findViewById(webViewId);
        this.ctx = ctx;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Routes the page's console output to the app log; returning true marks the message as
        // handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                DbLog.d(TAG, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });

        // Transparent, matching the transparent chart background requested in initChart(), so the
        // surrounding view shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        mStateManager = AuthStateManager.getInstance();

        initChartUsingFreshTokens();
    }

    private void initChartUsingFreshTokens() {
        // Offline: fails at once without contacting the auth service; the next setChart() retries.
        if (!NetworkManager.isConnectedToInternet()) {
            this.initState = BasicState.FAILED;
            return;
        }

        AppAuthConfiguration configuration = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build();
        AuthorizationService authService = new AuthorizationService(ctx, configuration);
        // Called once tokens are refreshed or the refresh fails. The service is disposed first
        // because nothing uses it after this callback.
        AuthState.AuthStateAction action = (accessToken, idToken, ex) -> {
            authService.dispose();
            if (ex != null) {
                // negotiation for fresh tokens failed, check ex for more details; the next
                // setChart() retries
                DbLog.e(TAG, "Error: " + ex.code + " : " + ex.errorDescription);
                this.initState = BasicState.FAILED;
            } else {
                fetchChartPage();
            }
        };
        // Without an authorized state no token request is made, so the service is disposed at once
        // and the chart stays FAILED until the next setChart().
        if (mStateManager.getCurrent().isAuthorized()) {
            mStateManager.getCurrent().performActionWithFreshTokens(authService, action);
        } else {
            authService.dispose();
            this.initState = BasicState.FAILED;
        }
    }

    private void fetchChartPage() {
        String authHeader = TelvoMex.getAuthorizationHeader();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authHeader);
        // Kept as the exact request URL so onPageFinished can tell this page apart from other
        // loads.
        final String url = Config.getProtocol() + Config.getHost() + "/mobile/statistics?v=" + Config.getApiVersion();

        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String webViewUrl) {
                                         // Only the statistics page itself triggers initChart();
                                         // any other finished URL is ignored.
                                         if (webViewUrl.equals(url)) {
                                             initChart();
                                         }
                                     }

                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         DbLog.w(TAG, "onReceivedError Statistics chart. Hiding WebView. Request: " + request + " Error: " + error);
                                         // Load errors of the page itself hide the view instead
                                         // of showing the WebView's error page; initState is not
                                         // changed here. A failed subresource leaves it shown.
                                         if (request.isForMainFrame()) {
                                             view.setVisibility(View.INVISIBLE);
                                         }
                                     }

                                     @Override
                                     public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                         DbLog.w(TAG, "onReceivedHttpError Statistics chart. Hiding WebView. Request: " + request + " Error: " + errorResponse);
                                         // Same rule as onReceivedError: only main-frame HTTP
                                         // errors hide the view.
                                         if (request.isForMainFrame()) {
                                             view.setVisibility(View.INVISIBLE);
                                         }
                                     }
                                 }
        );
        // The client is set before loadUrl so that its callbacks see this load.
        webView.loadUrl(url, headers);
    }

    private void initChart() {
        ObjectMapper mapper = new ObjectMapper();

        Resources res = webView.getResources();

        // Keys are 1-based positions in the resource array, as strings: the first entry maps to
        // "1" and the seventh to "7".
        Map<String, String> weekdays = new HashMap<>();
        int index = 1;
        for (String s : res.getStringArray(R.array.weekdays_array)) {
            weekdays.put("" + index++, s);
        }

        Map<String, String> months = new HashMap<>();
        index = 1;
        for (String s : res.getStringArray(R.array.months_array)) {
            months.put("" + index++, s);
        }

        Map<String, Object> dateLocalization = new HashMap<>();

        dateLocalization.put("weekdays", weekdays);
        dateLocalization.put("months", months);

        // Stays empty if serialization fails; the error is logged and init still runs.
        String dateLocalizationJson = "";
        try {
            dateLocalizationJson = mapper.writeValueAsString(dateLocalization);
        } catch (JsonProcessingException e) {
            DbLog.e(TAG, "Could not generate date localization string", e);
        }

        Map<String, String> labelLocalization = new HashMap<>();

        labelLocalization.put("views", res.getString(R.string.statistics_views));
        labelLocalization.put("likes", res.getString(R.string.statistics_likes));
        labelLocalization.put("comments", res.getString(R.string.statistics_comments));
        labelLocalization.put("viewed", res.getString(R.string.statistics_viewed));
        // The minute variants reuse the same string resources as viewed and published.
        labelLocalization.put("viewedMinutes", res.getString(R.string.statistics_viewed));
        labelLocalization.put("published", res.getString(R.string.statistics_published));
        labelLocalization.put("publishedMinutes", res.getString(R.string.statistics_published));

        String labelsJson = "";
        try {
            labelsJson = mapper.writeValueAsString(labelLocalization);
        } catch (JsonProcessingException e) {
            DbLog.e(TAG, "Could not generate label localization string", e);
        }

        // A JavaScript object literal, not strict JSON, passed as the first init argument.
        String chartOptions = "{ background: {color: \"transparent\"} }";
        final String jsFunction = "javascript:DBMobileChart.init(%s, %s, %s);";
        // Produces javascript:DBMobileChart.init({ background: ... },
        // {"weekdays":{...},"months":{...}}, {"views":...}), with the JSON strings read by the
        // page as object literals.
        final String code = String.format(jsFunction, chartOptions, dateLocalizationJson, labelsJson);

        webView.loadUrl(code);

        // Set after the init code is handed to the WebView, so the replayed setChart() below draws
        // instead of queueing again.
        this.initState = BasicState.DONE;

        // waitingData is not cleared here. If a later init replays it again, dataHash skips it
        // when it was already drawn.
        if (this.waitingData != null) {
            setChart(this.waitingData);
        }
    }

    public void setChart(String data) {
        if (data == null) {
            return;
        }
        // Data equal to the last drawn data is skipped. For example, calling clear() twice sends
        // the empty chart only once.
        int hash = data.hashCode();
        if (hash == dataHash) {
            return;
        }
        // initState is not changed before retrying, so it stays FAILED until initChart() succeeds,
        // and each call reaching this branch starts another attempt.
        if (this.initState == BasicState.FAILED) {
            DbLog.w(TAG, "Request received while in error state. Trying to recover...");
            this.waitingData = data;
            initChartUsingFreshTokens();
            return;
        }
        if (this.initState != BasicState.DONE) {
            DbLog.w(TAG, "Request received before initialization completed. Waiting for init...");
            this.waitingData = data;
            return;
        }

        String chartOptions = "{ transition: { duration: 1000 }, size : { width: 0, height: 210 }, legend: { padding: 10 } }";
        final String jsFunction = "javascript:DBMobileChart.drawLineChart(%s, %s);";
        // data is inserted unquoted as a JavaScript value, so it has to be a valid expression such
        // as a JSON object.
        final String code = String.format(jsFunction, data, chartOptions);
        // Recorded only when a draw is actually issued, so data that was only queued is not
        // counted as drawn.
        dataHash = hash;
        webView.loadUrl(code);
    }

    public void clear() {
        // Draws an empty object. It is skipped only if the last drawn data was also exactly "{}".
        setChart(EMPTY_CHART);
    }

    public WebView getWebView() {
        return this.webView;
    }
}
