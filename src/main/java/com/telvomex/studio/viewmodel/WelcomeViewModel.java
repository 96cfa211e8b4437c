/*
 * Holds the result of the SSL certificate check for the Welcome screen and acts as
 * CheckCertificateTask's Model, so that the task's setter feeds a LiveData that screens observe.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.enumerator.SslCertificateState;
import com.telvomex.studio.task.CheckCertificateTask;

public class WelcomeViewModel extends ViewModel implements CheckCertificateTask.Model {

    private final MutableLiveData<SslCertificateState> sslCertificateState = new MutableLiveData<>();

    /**
     * Exposes the field only as read-only LiveData, so callers can observe the value but cannot
     * set it.
     */
    public LiveData<SslCertificateState> getSslCertificateState() {
        return sslCertificateState;
    }

    @Override
    public void setSslCertificateState(SslCertificateState value) {
        // LiveData's setValue must run on the main thread, and each call notifies active
        // observers.
        sslCertificateState.setValue(value);
    }
}
