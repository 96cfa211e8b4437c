/*
 * Scans QR or Data Matrix codes with the back camera, opens the first decoded value as a link and
 * closes. If the detector is not operational, the activity finishes before any camera setup. The
 * camera permission is requested at once. The camera can start from the surface-created callback
 * or from the permission result, and both check the permission, so whichever comes second starts
 * it. The preview view is sized to keep the requested 1920x1080 aspect ratio. Detections arrive
 * off the main thread, so stopping the camera and opening the link are posted to it.
 */
package com.telvomex.studio.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.telvomex.studio.R;
import com.telvomex.studio.util.DbLog;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.regex.Pattern;

public class ScanCodeActivity extends SecureActivity {
    private static final String TAG = "ScanCodeActivity";
    /**
     * Matched in onRequestPermissionsResult to tell this request apart.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 100;
    /**
     * Matches /channel/<id>/<id>, with an optional /iframe segment between them, and captures both
     * alphanumeric ids.
     */
    private static final Pattern VIDEO_LINK_PATTERN = Pattern.compile("/channel/([a-zA-Z0-9]+)(?:/iframe)?/([a-zA-Z0-9]+)");

    SurfaceView cameraPreview;
    CameraSource cameraSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_scan_code);
        cameraPreview = findViewById(R.id.cameraPreview);

        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(getApplicationContext())
                        .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                        .build();
        // Returning right after finish skips the permission request and camera setup.
        if (!barcodeDetector.isOperational()) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedFps(48.0f)
                .setRequestedPreviewSize(1920, 1080)
                .build();

        // Landscape uses 1920/1080 ≈ 1.778. Portrait inverts it to 0.5625 because the frame
        // appears rotated.
        float previewAspectRatio = 1920 / 1080f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewAspectRatio = 1080 / 1920f;
        }
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenAspectRatio = screenWidth / (float) screenHeight;
        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        // The preview fills one screen dimension and scales the other. For a 1080x2340 portrait
        // screen, 0.5625 > 0.4615 gives 1080 wide and 1080/0.5625 = 1920 high. For 2340x1080
        // landscape, 1.778 < 2.167 gives 1920 wide and 1080 high.
        if (previewAspectRatio > screenAspectRatio) {
            params.width = screenWidth;
            params.height = (int) (screenWidth / previewAspectRatio);
        } else {
            params.width = (int) (screenHeight * previewAspectRatio);
            params.height = screenHeight;
        }
        cameraPreview.setLayoutParams(params);
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCameraSource();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        barcodeDetector.setProcessor(
                new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {
                    }

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                        if (barcodes.size() > 0) {
                            // The stop is posted to the main looper, not called on the detector's
                            // thread.
                            new Handler(Looper.getMainLooper()).post(() -> cameraSource.stop()
                            );
                            // Only the first detected code is used, through its display value.
                            String link = barcodes.valueAt(0).displayValue;
                            Uri linkUri;
                            // A value equal to one fixed keyword, ignoring case, is replaced by a
                            // fixed address. Any other value is parsed as a URI as it stands.
                            if (link.toLowerCase().equals("telvomex")) {
                                linkUri = Uri.parse("https://vendor.example/");
                            } else {
                                linkUri = Uri.parse(link);
                            }
                            runOnUiThread(() -> {
                                // Frames seen before the camera stopped bring the same code
                                // again; only the first one opens it.
                                if (isFinishing()) {
                                    return;
                                }
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                                try {
                                    startActivity(linkIntent);
                                } catch (ActivityNotFoundException e) {
                                    // Plain text, or a link nothing opens: the scan ends
                                    // without opening anything.
                                    DbLog.w(TAG, "No activity opens " + linkUri);
                                }
                                // Finishing here also makes later frames return at the isFinishing
                                // check.
                                finish();
                            });
                        }
                    }
                });
    }

    /**
     * The permission is checked here because surfaceCreated can fire before it is granted. Without
     * it nothing starts.
     */
    private void startCameraSource() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException exception) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without a scan releases the camera as well.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for any item, not only home.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Empty result arrays come back when the request is interrupted, so there is nothing to
        // read.
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Only one permission was requested, so the first result decides.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraSource();
            }
        }
    }
}
