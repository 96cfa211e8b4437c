package com.telvomex.studio.util;

import android.app.Activity;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.runnable.CompressRunnable;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

public class CompressHelper {
    /**
     * Starts a compress thread whenever the compressing list is non-empty; a null list counts as
     * empty.
     */
    public static void startCompressThread(Activity callingActivity, ManagedVideosViewModel viewModel) {
        TelvoMex app = (TelvoMex) callingActivity.getApplication();

        // If there are videos to compress, then start a compress thread.
        if (viewModel.getCompressingVideos().getValue() != null && !viewModel.getCompressingVideos().getValue().isEmpty()) {
            // Create and assign a listener to the compress runnable.
            CompressRunnable compressRunnable = new CompressRunnable(callingActivity, viewModel);
            compressRunnable.setCompressCompletedListener(() -> {
                // Clear the thread reference once compression has completed.
                app.setCompressThread(null);
            });

            // Create and launch the compress job thread.
            Thread compressThread = new Thread(compressRunnable);
            // Stored before start, so the reference is already set when the runnable's listener
            // clears it.
            app.setCompressThread(compressThread);
            compressThread.start();
        }
        else {
            // Delete all of the compressed videos if nothing is left to compress or upload.
            if (viewModel.getUploadingVideos().getValue() == null || viewModel.getUploadingVideos().getValue().isEmpty()) {
                // Compressed files are kept while the uploading list has entries.
                Storage.deleteAllCompressedVideos(callingActivity);
            }
        }
    }
}
