/*
 * Copies a video from its content URI into the app's external cached folder, then hands the copy
 * on to compression or upload. cache checks free space against the source size, marks the video as
 * caching, copies it in 1 KB chunks while its state stays CACHING, and ends in onCompleted or
 * onCanceled. Each stage saves the whole caching list through Storage and the view model. Setting
 * the state to anything else from outside stops the copy after the current chunk.
 */
package com.telvomex.studio.util;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;
import com.linkedin.android.litr.utils.DiskUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VideoCacher {

    private final Activity activity;
    private final ManagedVideosViewModel managedVideosViewModel;

    public VideoCacher(Activity activity, ManagedVideosViewModel managedVideosViewModel) {
        this.activity = activity;
        this.managedVideosViewModel = managedVideosViewModel;
    }
    
    /**
     * Blocks until the copy ends or is cancelled; both toasts go through runOnUiThread, so they
     * reach the UI thread whichever thread calls this.
     */
    public void cache(CachingVideo caching) {
        Uri vidUri = caching.getUri();

        try {
            // open video asset to read its size
            AssetFileDescriptor videoAsset = activity.getContentResolver().openAssetFileDescriptor(vidUri, "r");
            // The source length in bytes serves both the space check and the denominator of the
            // progress percentage.
            long vidSize = videoAsset.getLength();

            // fail if not enough disk space to safely cache (plus estimated 10% buffer for space requirements)
            if (!isEnoughDiskSpace(vidSize)) {
                videoAsset.close();
                // No file has been written yet at this point; the toast uses CONFIRM, so it shows
                // for the long duration.
                onCanceled(caching);
                activity.runOnUiThread(() -> {
                    ToastHelper.showToast(activity, R.string.toast_video_caching_failure, ToastType.CONFIRM);
                });
                return;
            }

            // prepare for caching
            onStarted(caching);
            InputStream in;
            File cachedDir = new File(activity.getExternalFilesDir(null), "cached");
            cachedDir.mkdir();

            // set cached video's file type to video's file type or default of mp4
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(vidUri));
            // A URI with no recognisable extension yields null or an empty string, and either one
            // falls back to mp4.
            if (fileExt == null || fileExt.equals("")) {
                fileExt  = "mp4";
            }

            // set cached video's file path
            File cachedVid = new File(cachedDir.getAbsolutePath() + "/" + caching.getId() + "." + fileExt);
            // The path is recorded before the output file is opened, so a failure from here on
            // lets onCanceled delete the partial file.
            caching.setFilepath(cachedVid.getPath());
            in = activity.getContentResolver().openInputStream(vidUri);
            FileOutputStream out = new FileOutputStream(cachedVid);

            // begin caching video
            byte[] buffer = new byte[1024];
            long totalRead = 0;
            int curProg = 0;
            int newProg;
            int read;
            // The state is tested before each read, so a cancel set from outside stops the copy
            // without reading another chunk.
            while (caching.getState() == CachingVideo.State.CACHING && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                // E.g. a 2,048,000-byte video reaches 5 after 102,400 bytes and is reported. A
                // step that rounds past a multiple of 5 without landing on it reports nothing
                // until the next multiple is hit.
                newProg = Math.round(totalRead * 100f / vidSize);

                // only notify observer on multiples of 5 percent
                if (newProg % 5 == 0 && newProg > curProg) {
                    curProg = newProg;
                    onProgress(caching, curProg);
                }
            }

            // close streams
            videoAsset.close();
            in.close();
            out.close();

            if (caching.getState() == CachingVideo.State.CACHING) {
                onCompleted(caching);
            } else {
                onCanceled(caching);
            }
        } catch (Exception e) {
            // Any exception while opening, copying or closing cancels the video, which removes it
            // from the list and deletes a partial file if its path was set, and then shows an
            // error toast.
            onCanceled(caching);
            activity.runOnUiThread(() -> {
                ToastHelper.showToast(activity, R.string.toast_video_sending_failure, ToastType.ERROR);
            });
        }
    }

    private void onStarted(CachingVideo caching) {
        caching.setState(CachingVideo.State.CACHING);
        caching.setProgress(0);
        Storage.saveCaching(managedVideosViewModel.getCachingVideos().getValue());
        managedVideosViewModel.notifyCachingObserver();
    }

    private void onProgress(CachingVideo caching, int newProg) {
        caching.setProgress(newProg);
        Storage.saveCaching(managedVideosViewModel.getCachingVideos().getValue());
        managedVideosViewModel.notifyCachingObserver();
    }

    /**
     * Removes the video from the view model before saving the list, so the saved list no longer
     * holds it; any cached file is deleted only after that.
     */
    private void onCanceled(CachingVideo caching) {
        caching.setProcessed(false);
        caching.setState(CachingVideo.State.CANCELLED);
        managedVideosViewModel.removeCaching(caching);
        Storage.saveCaching(managedVideosViewModel.getCachingVideos().getValue());

        // delete cached file IF it was created and only after canceled & dequeued!
        if (caching.getFilepath() != null) {
            Storage.deleteCachedVideoIfExists(activity, caching.getFilepath());
        }
    }

    /**
     * isMediaHiResVideo reads the finished copy. The video leaves the caching list before it is
     * queued for compression or upload.
     */
    private void onCompleted(CachingVideo caching) {
        caching.setProcessed(false);
        caching.setState(CachingVideo.State.FINISHED);
        managedVideosViewModel.removeCaching(caching);
        Storage.saveCaching(managedVideosViewModel.getCachingVideos().getValue());
        if (VideoCompressor.isMediaHiResVideo(caching.getFilepath())) {
            startCompress(caching);
        } else {
            startUpload(caching);
        }
    }

    private void startUpload(CachingVideo caching) {
        UploadingVideo uploading = new UploadingVideo(
                caching.getTitle(),
                caching.getDescription(),
                caching.getFilepath(),
                caching.getDeleteMediaUri());
        managedVideosViewModel.addUpload(uploading);
        UploadHelper.startUploadThread(activity, managedVideosViewModel);
    }

    private void startCompress(CachingVideo caching) {
        CompressingVideo compressing = new CompressingVideo(
                caching.getTitle(),
                caching.getDescription(),
                caching.getFilepath(),
                caching.getDeleteMediaUri());
        managedVideosViewModel.addCompressing(compressing);
        CompressHelper.startCompressThread(activity, managedVideosViewModel);
    }

    // NOTE: returns true if at least 10% more space than video is available
    private boolean isEnoughDiskSpace(long videoSize) {
        float bufferPercent = 1.1f;                                      // estimated 10% buffer for safety
        // E.g. a 500,000,000-byte video needs at least 550,000,000 bytes free, as read by LiTr's
        // DiskUtil from the data directory.
        long requiredSize = (long) (videoSize * bufferPercent);          // required (with buffer)
        long availableSize = new DiskUtil().getAvailableDiskSpaceInDataDirectory();
        return requiredSize <= availableSize;
    }
}
