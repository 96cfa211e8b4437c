/*
 * Sets up process-wide services when the app starts, in a fixed order: network, storage, then
 * Config, which reads the client UUID from Storage. It registers two local receivers on
 * HANDLE_EXCEPTION_ACTION. One is the AsyncTaskExceptionHandler; the other stops the cache,
 * compress and upload threads and the processing timer that other code hands over through the
 * setters. It then makes Ion attach the user agent and a bearer token to each request it builds,
 * and restores the stored device token. The application context is kept statically for callers
 * without their own Context.
 */
package com.telvomex.studio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvomex.studio.util.AsyncTaskExceptionHandler;
import com.telvomex.studio.util.AuthStateManager;
import com.telvomex.studio.util.DbLog;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.IonHttpClientMiddleware;
import com.telvomex.studio.util.NetworkManager;
import com.telvomex.studio.util.Storage;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import java.util.Timer;

public class TelvoMex extends Application {

    private static final String TAG = "TelvoMex";
    public static final String HANDLE_EXCEPTION_ACTION = "HANDLE_EXCEPTION";
    /**
     * Set in onCreate, so getContext returns null before the application has been created.
     */
    private static Context context;
    private String deviceToken;
    private Thread cacheThread;
    private Thread compressThread;
    private Thread uploadThread;
    private Timer processingResourcesTimer;
    private final BroadcastReceiver asyncTaskExceptionHandler = new AsyncTaskExceptionHandler();

    @Override
    public void onCreate() {

        DbLog.d(TAG, "Starting app");

        super.onCreate();

        TelvoMex.context = this.getApplicationContext();
        NetworkManager.init((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
        Storage.init(this);
        // Must follow Storage.init, because Config.init reads the client UUID from Storage.
        Config.init(this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        broadcastManager.registerReceiver(this.asyncTaskExceptionHandler, new IntentFilter(HANDLE_EXCEPTION_ACTION));
        // Both receivers listen for the same action, so one HANDLE_EXCEPTION broadcast both runs
        // the handler and stops the background work.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Threads are only interrupted and keep their references. The timer is cancelled
                // and set to null, because a cancelled Timer cannot schedule again and a new one
                // has to be supplied through setProcessingResourcesTimer.
                if (null != cacheThread) {
                    cacheThread.interrupt();
                }
                if (null != compressThread) {
                    compressThread.interrupt();
                }
                if (null != uploadThread) {
                    uploadThread.interrupt();
                }
                if (null != processingResourcesTimer) {
                    processingResourcesTimer.cancel();
                    processingResourcesTimer = null;
                }
            }
        }, new IntentFilter(HANDLE_EXCEPTION_ACTION));

        // The headers are computed each time a request is built, so later requests use a refreshed
        // access token or user agent without reconfiguring Ion.
        AsyncHttpRequestFactory factory = (uri, method, headers) -> {
            AsyncHttpRequest req = new AsyncHttpRequest(uri, method, headers);
            Headers asyncHeaders = req.getHeaders();
            asyncHeaders.set("user-agent", Config.getUserAgent());
            asyncHeaders.set("Authorization", getAuthorizationHeader());
            return req;
        };

        Ion.getDefault(this)
           .getHttpClient()
           .insertMiddleware(new IonHttpClientMiddleware(this));

        Ion.getDefault(this)
           .configure()
           .setLogging("Ion", Log.WARN)
           .setAsyncHttpRequestFactory(factory);

        HttpManager.initializeTrustManager(this.getApplicationContext());

        WebView.setWebContentsDebuggingEnabled(false);

        String token = Storage.readDeviceToken();
        // A missing stored token leaves deviceToken null until setDeviceToken is called.
        if (token != null) {
            this.deviceToken = token;
        }
    }

    public static String getAuthorizationHeader() {
        return "bearer " + AuthStateManager.getInstance().getAccessToken();
    }

    public static Context getContext() {
        return context;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public Thread getCacheThread() {
        return cacheThread;
    }
    public void setCacheThread(Thread cacheThread) {
        this.cacheThread = cacheThread;
    }

    public Thread getCompressThread() {
        return compressThread;
    }
    public void setCompressThread(Thread compressThread) {
        this.compressThread = compressThread;
    }

    public Thread getUploadThread() {
        return uploadThread;
    }
    public void setUploadThread(Thread uploadThread) {
        this.uploadThread = uploadThread;
    }

    public Timer getProcessingResourcesTimer() {
        return processingResourcesTimer;
    }
    public void setProcessingResourcesTimer(Timer processingResourcesTimer) {
        this.processingResourcesTimer = processingResourcesTimer;
    }
}
