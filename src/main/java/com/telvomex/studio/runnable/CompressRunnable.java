/*
 * Polls the view model's list of videos to compress every 500 ms and hands each entry not yet
 * marked processed to a VideoCompressor once. When the list is null or empty, or a sleep is
 * interrupted, it tells the completion listener and then halts the compressor. It shares the
 * processed flag on each entry with whatever clears it, and the listener must be set before run
 * starts.
 */
package com.telvomex.studio.runnable;

import android.app.Activity;

import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.util.VideoCompressor;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

import java.util.List;

public class CompressRunnable implements Runnable {

    private static final int STATUS_CHECK_PERIOD = 500;
    private final ManagedVideosViewModel viewModel;
    private final VideoCompressor videoCompressor;
    private boolean isRunning = true;
    private CompressCompletedListener compressCompletedListener;

    public CompressRunnable(final Activity activity, final ManagedVideosViewModel viewModel) {
        this.viewModel = viewModel;
        this.videoCompressor = new VideoCompressor(activity, this.viewModel);
    }

    @Override
    public void run() {
        while (isRunning) {
            final List<CompressingVideo> compressingVideos = viewModel.getCompressingVideos().getValue();
            if (compressingVideos == null || compressingVideos.isEmpty()) {
                compressCompletedListener.onCompleted();
                // The listener is told before the compressor is halted, on both exits.
                videoCompressor.halt();
                break;
            }
            for (final CompressingVideo compressingVideo : compressingVideos) {
                // Marking before compress means a later pass skips the entry even while the
                // compression is still going on.
                if (!compressingVideo.isProcessed()) {
                    compressingVideo.setProcessed(true);
                    videoCompressor.compress(compressingVideo);
                }
            }
            sleep();
        }
    }

    private void sleep() {
        try {
            Thread.sleep(STATUS_CHECK_PERIOD);
        } catch (final InterruptedException e) {
            compressCompletedListener.onCompleted();
            videoCompressor.halt();
            // Only the interrupt path clears this flag; the empty-list path breaks out directly.
            isRunning = false;
        }
    }

    public void setCompressCompletedListener(final CompressCompletedListener compressCompletedListener) {
        this.compressCompletedListener = compressCompletedListener;
    }

    public interface CompressCompletedListener {
        void onCompleted();
    }

}
