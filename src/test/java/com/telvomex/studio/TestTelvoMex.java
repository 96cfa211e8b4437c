package com.telvomex.studio;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app as a fresh process starts it. Robolectric keeps static state between the tests of one
 * JVM; on a device each start is a new process, so what the previous test left in the
 * process-wide singletons is dropped before the real onCreate runs.
 */
public class TestTelvoMex extends TelvoMex {
    private static TelvoMex previous;

    @Override
    public void onCreate() {
        // the previous process ends: its worker threads and its polling timer stop
        if (previous != null) {
            for (Thread thread : new Thread[]{previous.getCacheThread(), previous.getCompressThread(), previous.getUploadThread()}) {
                if (thread != null) {
                    thread.interrupt();
                }
            }
            if (previous.getProcessingResourcesTimer() != null) {
                previous.getProcessingResourcesTimer().cancel();
            }
        }
        previous = this;
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        TestHost.reset();
    }
}
