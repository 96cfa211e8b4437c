// Stand-in for play-services-vision's CameraSource (the camera is a device): frames come from the image file
// named by the system property telvomex.camera.image; none set, no frames.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Instead of a camera, start feeds one decoded image to the detector five times, 100 ms apart, on
 * a new thread, and draws nothing on the holder; the builder ignores the facing, focus, frame-rate
 * and preview-size settings, which the real class applies.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    private static final int FRAMES = 5;

    private final Detector<?> detector;
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String path = System.getProperty("telvomex.camera.image");
        if (path == null || running) {
            return this;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        Frame frame = new Frame(bitmap);
        running = true;
        new Thread(() -> {
            for (int i = 0; i < FRAMES && running; i++) {
                detector.receiveFrame(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        return this;
    }

    public void stop() {
        running = false;
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
