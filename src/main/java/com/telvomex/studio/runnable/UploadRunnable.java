/*
 * Drives each queued upload through its server steps by polling the view model's list and, for
 * every entry not marked processed, handing one task chosen by its state to TaskHelper. Upload
 * tasks clear the processed flag when they publish, so the next pass picks the same video up again
 * in its new state, for example CREATED, then UPLOADING for each chunk, then FINISHED. While the
 * device has no connected network, each pass waits 5000 ms instead and sends nothing. The loop
 * ends when the list is null or empty, or a sleep is interrupted, and both exits call the
 * completion listener.
 */
package com.telvomex.studio.runnable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.task.CancelUploadTask;
import com.telvomex.studio.task.ChunkUploadTask;
import com.telvomex.studio.task.CreateUploadTask;
import com.telvomex.studio.task.FinishUploadTask;
import com.telvomex.studio.util.Storage;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.UploadViewModel;

import java.util.List;

public class UploadRunnable implements Runnable {

    private static final int STATUS_CHECK_PERIOD = 500;
    /**
     * Milliseconds to wait before checking again while the network is down; no entries are touched
     * during this wait.
     */
    private static final int NETWORK_DOWN_RETRY_DELAY = 5000;
    private final Context context;
    private final UploadViewModel viewModel;
    private boolean isRunning = true;
    private UploadCompletedListener uploadCompletedListener;

    public UploadRunnable(final Context context, final UploadViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        while (isRunning) {
            final List<UploadingVideo> uploadingVideos = viewModel.getUploadingVideos().getValue();
            if (uploadingVideos == null || uploadingVideos.isEmpty()) {
                uploadCompletedListener.onCompleted();
                break;
            }
            // The empty-list check runs first, so an emptied queue still ends the loop while
            // offline.
            if (isNetworkDown(context)) {
                sleep(NETWORK_DOWN_RETRY_DELAY);
                continue;
            }
            for (final UploadingVideo uploadingVideo : uploadingVideos) {
                if (!uploadingVideo.isProcessed()) {
                    // Set before dispatch so a task already in flight is not sent again on the
                    // next 500 ms pass.
                    uploadingVideo.setProcessed(true);
                    if (uploadingVideo.getState() == UploadingVideo.State.UPLOADING) {
                        TaskHelper.performUploadTask(context, new ChunkUploadTask(viewModel, uploadingVideo), uploadingVideo);
                    } else if (uploadingVideo.getState() == UploadingVideo.State.CREATED) {
                        TaskHelper.performUploadTask(context, new CreateUploadTask(viewModel, uploadingVideo), uploadingVideo);
                    } else if (uploadingVideo.getState() == UploadingVideo.State.FINISHED) {
                        TaskHelper.performUploadTask(context, new FinishUploadTask(viewModel, uploadingVideo), uploadingVideo);
                        // The local compressed and cached copies are deleted in the same pass the
                        // finish task is handed off.
                        Storage.deleteCompressedVideoIfExists(context, uploadingVideo.getFilepath());
                        Storage.deleteCachedVideoIfExists(context, uploadingVideo.getFilepath());
                    } else if (uploadingVideo.getState() == UploadingVideo.State.CANCELLED) {
                        TaskHelper.performUploadTask(context, new CancelUploadTask(viewModel, uploadingVideo), uploadingVideo);
                        Storage.deleteCompressedVideoIfExists(context, uploadingVideo.getFilepath());
                        Storage.deleteCachedVideoIfExists(context, uploadingVideo.getFilepath());
                    }
                }
            }
            sleep(STATUS_CHECK_PERIOD);
        }
    }

    private void sleep(final int delay) {
        try {
            Thread.sleep(delay);
        } catch (final InterruptedException e) {
            uploadCompletedListener.onCompleted();
            isRunning = false;
        }
    }

    private boolean isNetworkDown(final Context context) {
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service available, the network is treated as down.
        if (conMgr == null) {
            return true;
        }
        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as down.
        return (info == null || !info.isConnected());
    }

    public void setUploadCompletedListener(final UploadCompletedListener uploadCompletedListener) {
        this.uploadCompletedListener = uploadCompletedListener;
    }

    public interface UploadCompletedListener {
        void onCompleted();
    }

}
