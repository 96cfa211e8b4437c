/*
 * Starts a background upload thread only when the application holds none. The application's
 * upload-thread slot is set just before the thread starts and cleared by the runnable's completion
 * listener, so a later call can start a new one. Nothing starts when the view model's uploading
 * list is null or empty.
 */
package com.telvomex.studio.util;

import android.app.Activity;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.runnable.UploadRunnable;
import com.telvomex.studio.viewmodel.UploadViewModel;

public class UploadHelper {

    public static void startUploadThread(Activity activity, UploadViewModel uploadViewModel) {
        TelvoMex application = (TelvoMex) activity.getApplication();

        if (application.getUploadThread() == null) {
            // only start upload if there are videos to upload
            if (uploadViewModel.getUploadingVideos().getValue() != null &&
                    !uploadViewModel.getUploadingVideos().getValue().isEmpty()) {

                UploadRunnable uploadRunnable = new UploadRunnable(activity, uploadViewModel);
                uploadRunnable.setUploadCompletedListener(() -> {
                    application.setUploadThread(null);
                });
                Thread uploadThread = new Thread(uploadRunnable);
                application.setUploadThread(uploadThread);
                uploadThread.start();
            }
        }
    }
}
