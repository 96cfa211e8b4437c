package com.telvomex.studio.util;

import android.app.Activity;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.runnable.CacheRunnable;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

public class CacheHelper {
    /**
     * At most one cache thread runs per application. The reference stored on the app stays set
     * until the runnable's completion listener clears it.
     */
    public static void startCacheThread(Activity callingActivity, ManagedVideosViewModel viewModel) {
        TelvoMex app = (TelvoMex) callingActivity.getApplication();

        // If no cache thread is already running and there are videos to cache, then start a
        // cache thread.
        if (app.getCacheThread() == null && (viewModel.getCachingVideos().getValue() != null && !viewModel.getCachingVideos().getValue().isEmpty())) {
            // Create and assign a listener to the cache runnable.
            CacheRunnable cacheRunnable = new CacheRunnable(callingActivity, viewModel);
            // Clearing the reference lets a later call start a new cache thread.
            cacheRunnable.setCacheCompletedListener(() -> {
                // Clear the thread reference once caching has completed.
                app.setCacheThread(null);
            });

            // Create and launch the cache job thread.
            Thread cacheThread = new Thread(cacheRunnable);
            // Stored before start, so the reference is already set when the runnable's listener
            // clears it.
            app.setCacheThread(cacheThread);
            cacheThread.start();
        }
        else {
            // Delete all of the cached videos when nothing is being cached, compressed or uploaded.
            if (app.getCacheThread() == null
                    && (viewModel.getCompressingVideos().getValue() == null || viewModel.getCompressingVideos().getValue().isEmpty())
                    && (viewModel.getUploadingVideos().getValue() == null || viewModel.getUploadingVideos().getValue().isEmpty())) {
                // Reached when nothing awaits caching; a running cache thread keeps its files. A
                // null list counts as empty.
                Storage.deleteAllCachedVideos(callingActivity);
            }
        }
    }
}
