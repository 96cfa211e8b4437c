/*
 * Plugs into the Ion HTTP client so that each request it handles first triggers a synchronous
 * token refresh through TaskHelper. Every other hook is empty or returns false or null, so the
 * refresh is its only effect.
 */
package com.telvomex.studio.util;

import android.content.Context;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncHttpRequest;

public class IonHttpClientMiddleware implements AsyncHttpClientMiddleware {

    private final Context context;

    public IonHttpClientMiddleware(Context context) {
        this.context = context;
    }
    @Override
    public void onRequest(OnRequestData data) {
        // If this request was an ion request, verify the access token is valid before requesting
        TaskHelper.refreshTokensSynchronously(context);
    }

    /**
     * Returning false leaves the header exchange to the client.
     */
    @Override
    public boolean exchangeHeaders(OnExchangeHeaderData data) {
        return false;
    }

    @Override
    public Cancellable getSocket(GetSocketData data) {
        return null;
    }

    @Override
    public void onBodyDecoder(OnBodyDecoderData data) {

    }

    @Override
    public void onHeadersReceived(OnHeadersReceivedData data) {
    }

    @Override
    public void onRequestSent(OnRequestSentData data) {

    }

    @Override
    public void onResponseComplete(OnResponseCompleteData data) {

    }

    @Override
    public AsyncHttpRequest onResponseReady(OnResponseReadyData data) {
        return null;
    }
}
