/*
 * Re-encodes a video to H.264 scaled to full HD with LiTr's MediaTransformer and queues the result
 * for upload. The constructor builds one target MediaFormat and one transformer that every call
 * shares. compress writes each video's width and height into that format, checks disk space, and
 * starts an asynchronous transform whose listener saves state and progress through the view model
 * and Storage. Completion switches the video's path to the compressed file before uploading. An
 * error or too little space uploads the uncompressed file instead, while a cancel deletes both
 * files and uploads nothing.
 */
package com.telvomex.studio.util;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;
import com.linkedin.android.litr.MediaTransformer;
import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;
import com.linkedin.android.litr.utils.DiskUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCompressor {

    private final Activity activity;
    private final ManagedVideosViewModel managedVideosViewModel;
    private MediaTransformer mediaTransformer;
    private MediaFormat targetVideoFormat;

    /**
     * These are fixed encoder settings; width and height are added per video in compress.
     */
    private static final int FRAMES_PER_SEC = 30;
    private static final int BITRATE = 10485760;                 // 10 Mibit/s
    private static final int IFRAME_INTERVAL = 5;                // 5 seconds between I-frames

    // full HD resolution
    public static final int FULL_HD_WIDTH = 1920;
    public static final int FULL_HD_HEIGHT = 1080;

    public VideoCompressor(Activity activity, ManagedVideosViewModel managedVideosViewModel) {
        this.activity = activity;
        this.managedVideosViewModel = managedVideosViewModel;
        setUp();
    }

    private void setUp() {
        // set target video format for compression
        targetVideoFormat = new MediaFormat();
        targetVideoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        targetVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SEC);
        targetVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        targetVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // COLOR_FormatSurface makes the encoder take its frames from an input Surface rather than
        // from byte buffers.
        targetVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        mediaTransformer = new MediaTransformer(activity);
    }

    public void compress(CompressingVideo compressing) { 
        String filepath = compressing.getFilepath();

        // set compressor resolution based on compressing video resolution
        Map<String, Integer> resolution = getCompressorResolution(filepath);
        // The format is shared, so each call replaces the size written by the previous one.
        targetVideoFormat.setInteger(MediaFormat.KEY_WIDTH, resolution.get("width"));
        targetVideoFormat.setInteger(MediaFormat.KEY_HEIGHT, resolution.get("height"));

        // fail if not enough disk space to safely compress video (plus estimated 10% buffer for space requirements)
        if (!isEnoughDiskSpace(compressing)) {
            // Too little space cancels only the compression: the entry leaves the compressing list
            // and the uncompressed file still goes to upload.
            compressing.setProcessed(false);
            compressing.setState(CompressingVideo.State.CANCELLED);
            managedVideosViewModel.removeCompressing(compressing);
            Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());

            // even though compression failed, still should send video
            startUpload(compressing);
            return;
        }

        // prepare to compress video resolution to 1080p quality
        File compressDir = new File(activity.getExternalFilesDir(null), "compressed");
        compressDir.mkdir();
        // The output is always an .mp4 named by the video's id, whatever the source container.
        File compressedVid = new File(compressDir.getAbsolutePath() + "/" + compressing.getId() + ".mp4");
        String compressedPath = compressedVid.getPath();

        // The video's id is used as the request id, and it is the id that onProgress passes to
        // cancel.
        mediaTransformer.transform(
                compressing.getId(),
                Uri.parse(filepath),
                compressedPath,
                targetVideoFormat,
                null,
                createListener(compressing, compressedPath),
                null);
    }

    /**
     * Releases the transformer and clears the field; nothing here recreates it, so halt ends this
     * instance's use.
     */
    public void halt() {
        mediaTransformer.release();
        mediaTransformer = null;
    }

    private TransformationListener createListener(CompressingVideo compressing, String compressedPath) {
        return new TransformationListener() {
            @Override
            public void onStarted(@NonNull String id) {
                // Progress restarts at 0, and the whole compressing list is saved before observers
                // are told.
                compressing.setState(CompressingVideo.State.COMPRESSING);
                compressing.setProgress(0);
                Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());
                managedVideosViewModel.notifyCompressingObserver();
            }

            @Override
            public void onProgress(@NonNull String id, float progress) {
                // Cancelling is cooperative: another component sets CANCELLED, and the next
                // progress callback asks the transformer to cancel this id, which leads to
                // onCancelled. Progress arrives as a fraction, so 0.427 becomes 43.
                if (compressing.getState() != CompressingVideo.State.CANCELLED) {
                    compressing.setProgress(Math.round(progress * 100));
                    Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());
                    managedVideosViewModel.notifyCompressingObserver();
                } else {
                    mediaTransformer.cancel(compressing.getId());
                }
            }

            @Override
            public void onCancelled(@NonNull String id, @Nullable List<TrackTransformationInfo> trackTransformationInfos) {
                // A cancel removes the video from the list and deletes both the compressed output
                // and the cached source, so nothing is uploaded.
                compressing.setProcessed(false);
                compressing.setState(CompressingVideo.State.CANCELLED);
                managedVideosViewModel.removeCompressing(compressing);
                Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());

                // delete compressed file & source file
                Storage.deleteCompressedVideoIfExists(activity, compressedPath);
                Storage.deleteCachedVideoIfExists(activity, compressing.getFilepath());
            }

            @Override
            public void onCompleted(@NonNull String id, @Nullable List<TrackTransformationInfo> trackTransformationInfos) {
                // The path is switched first so that startUpload builds its entry from the
                // compressed file.
                compressing.setFilepath(compressedPath);
                compressing.setProcessed(false);
                compressing.setState(CompressingVideo.State.FINISHED);
                managedVideosViewModel.removeCompressing(compressing);
                Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());
                startUpload(compressing);
            }

            @Override
            public void onError(@NonNull String id, @Nullable Throwable cause,
                                @Nullable List<TrackTransformationInfo> trackTransformationInfos) {
                compressing.setProcessed(false);
                compressing.setState(CompressingVideo.State.CANCELLED);
                managedVideosViewModel.removeCompressing(compressing);
                Storage.saveCompressing(managedVideosViewModel.getCompressingVideos().getValue());

                // The cached source is kept: it is the file the upload below sends.
                Storage.deleteCompressedVideoIfExists(activity, compressedPath);

                // even with compression failing, still should send video
                startUpload(compressing);
            }
        };
    }

    /**
     * Uploads whatever path the video currently holds: the compressed file after onCompleted, or
     * the cached source after an error or a failed space check.
     */
    private void startUpload(CompressingVideo compressing) {
        UploadingVideo uploading = new UploadingVideo(
                compressing.getTitle(),
                compressing.getDescription(),
                compressing.getFilepath(),
                compressing.getDeleteMediaUri());
        managedVideosViewModel.addUpload(uploading);
        UploadHelper.startUploadThread(activity, managedVideosViewModel);
    }

    /**
     * Returns true when any video track is wider than 1920 or taller than 1080: 2560×1440 and a
     * portrait 1080×1920 both count, while 1920×1080 does not. If the source can't be read, the
     * value found so far is returned, which is false when nothing was read. The extractor is
     * released on every exit.
     */
    public static boolean isMediaHiResVideo(String videoPath) {
        boolean isHighRes = false;
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(videoPath);
            final int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType != null && mimeType.startsWith("video/")) {
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // any video track above full HD makes the media high resolution
                    if (width > FULL_HD_WIDTH || height > FULL_HD_HEIGHT) {
                        isHighRes = true;
                    }
                }
            }
        } catch (IOException e) {
            return isHighRes;
        } finally {
            extractor.release();
        }
        return isHighRes;
    }

    /**
     * Scales the last video track found to full-HD size while keeping its height-to-width ratio: a
     * width above 1920 pins the width at 1920, otherwise the height is set to 1080. E.g. 3840×2160
     * gives 1920×1080, and 1280×720 also gives 1920×1080. An unreadable source throws
     * IllegalArgumentException out of compress.
     */
    private Map<String, Integer> getCompressorResolution(String videoPath) {
        MediaExtractor extractor = new MediaExtractor();
        Map<String, Integer> resolution = new HashMap<>();

        // maintain aspect ratio so the video doesn't stretch
        try {
            extractor.setDataSource(videoPath);
            final int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);

                if (mimeType != null && mimeType.startsWith("video/")) {
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    float aspectRatio = (float) height / width;
                    int newWidth, newHeight;

                    if (width > FULL_HD_WIDTH) {
                        newWidth = FULL_HD_WIDTH;
                        newHeight = Math.round(newWidth * aspectRatio);
                    } else {
                        newHeight = FULL_HD_HEIGHT;
                        newWidth = Math.round(newHeight / aspectRatio);
                    }

                    resolution.put("width", newWidth);
                    resolution.put("height", newHeight);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            extractor.release();
        }
        return resolution;
    }

    // NOTE: returns true if at least 10% more space than video is available
    private boolean isEnoughDiskSpace(CompressingVideo compressing) {
        float bufferPercent = 1.1f;                              // estimated 10% buffer for safety
        // The size comes from LiTr's estimate for the target format, not from the source file.
        // E.g. an estimate of 200,000,000 bytes needs 220,000,000 bytes free.
        long vidSize = mediaTransformer.getEstimatedTargetVideoSize(
                Uri.parse(compressing.getFilepath()),
                targetVideoFormat,
                null);
        long requiredSize = (long) (vidSize * bufferPercent);         // required (with buffer)
        long availableSize = new DiskUtil().getAvailableDiskSpaceInDataDirectory();
        return requiredSize <= availableSize;
    }
}
