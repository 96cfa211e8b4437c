/*
 * Polls the view model's list of videos to cache every 500 ms on whatever thread runs it, and
 * hands each entry not yet marked processed to a VideoCacher once. The loop ends when the list is
 * null or empty, or when a sleep is interrupted, and both exits call the completion listener.
 * setCacheCompletedListener must therefore be called before run starts.
 */
package com.telvomex.studio.runnable;

import android.app.Activity;

import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.util.VideoCacher;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

import java.util.List;

public class CacheRunnable implements Runnable {

    private static final int STATUS_CHECK_PERIOD = 500;
    private final ManagedVideosViewModel viewModel;
    private final VideoCacher videoCacher;
    /**
     * Cleared only by an interrupted sleep; the empty-list exit leaves the loop with break
     * instead.
     */
    private boolean isRunning = true;
    private CacheCompletedListener cacheCompletedListener;

    public CacheRunnable(final Activity activity, final ManagedVideosViewModel viewModel) {
        this.viewModel = viewModel;
        this.videoCacher = new VideoCacher(activity, this.viewModel);
    }

    @Override
    public void run() {
        while (isRunning) {
            final List<CachingVideo> cachingVideos = viewModel.getCachingVideos().getValue();
            if (cachingVideos == null || cachingVideos.isEmpty()) {
                cacheCompletedListener.onCompleted();
                break;
            }
            for (final CachingVideo cachingVideo : cachingVideos) {
                // Entries stay in the list after hand-off, so the flag set here is what keeps a
                // video from being cached again on each 500 ms pass.
                if (!cachingVideo.isProcessed()) {
                    cachingVideo.setProcessed(true);
                    videoCacher.cache(cachingVideo);
                }
            }
            sleep();
        }
    }

    private void sleep() {
        try {
            Thread.sleep(STATUS_CHECK_PERIOD);
        } catch (final InterruptedException e) {
            // Interruption is treated like completion, so the listener fires here as well as on
            // the empty-list exit.
            cacheCompletedListener.onCompleted();
            isRunning = false;
        }
    }

    public void setCacheCompletedListener(final CacheCompletedListener cacheCompletedListener) {
        this.cacheCompletedListener = cacheCompletedListener;
    }

    public interface CacheCompletedListener {
        void onCompleted();
    }

}
