package com.telvomex.studio.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Window;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telvomex.stub.server.StubServer;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J26: the scan menu item, the camera (frames from an image file) and the link the code holds. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void cameraOff() throws InterruptedException {
        System.clearProperty("telvomex.camera.image");
        // the camera's last frames (a few, 100 ms apart) are read here, not in the next test
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void scannedVideoLinkOpensTheVideo() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the sign-in started is done with
        }
        String link = StubServer.ORIGIN + "/channel/news/welcome";
        pointCameraAt(BarcodeFormat.QR_CODE, link);
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(R.id.action_scan_qr_code));
        ScanCodeActivity scan = TestHost.follow(ScanCodeActivity.class);
        answerCamera(scan, true);

        Intent view = TestHost.nextStarted();
        assertEquals(link, view.getDataString());
        // the system hands the link to the app's own VIEW filter
        ResolveInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LaunchActivity.class.getName(), target.activityInfo.name);
        TestHost.start(LaunchActivity.class, view.setClassName(app, target.activityInfo.name));
        TestHost.follow(AuthenticationActivity.class);
        Intent details = TestHost.nextStarted();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(link, details.getStringExtra("autoplayUrl"));
    }

    @Test
    public void deniedCameraStartsNothingThenTheKeywordOpensTheVendorSite() throws Exception {
        pointCameraAt(BarcodeFormat.DATA_MATRIX, "TelvoMex");
        answerCamera(TestHost.start(ScanCodeActivity.class, new Intent()).get(), false);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());
            Thread.sleep(50);
        }
        answerCamera(TestHost.start(ScanCodeActivity.class, new Intent()).get(), true);
        // the camera sees the code in several frames before the app stops it; the site opens once
        Thread.sleep(600);
        assertEquals("https://vendor.example/", TestHost.nextStarted().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J26: a code of plain text, which nothing opens, ends the scan. */
    @Test
    public void plainTextCodeEndsTheScan() throws Exception {
        pointCameraAt(BarcodeFormat.QR_CODE, "Meeting room 4");
        ScanCodeActivity scan = TestHost.start(ScanCodeActivity.class, new Intent()).get();
        answerCamera(scan, true);
        // as on a device, starting an intent that no activity takes fails
        shadowOf(app).checkActivities(true);
        TestHost.waitUntil(scan::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The system asks for the camera and the user answers. */
    private void answerCamera(ScanCodeActivity scan, boolean grant) {
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** What the camera sees: the code printed on a white card. */
    private static void pointCameraAt(BarcodeFormat format, String text) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 240, 240);
        BufferedImage card = new BufferedImage(code.getWidth() + 80, code.getHeight() + 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < card.getHeight(); y++) {
            for (int x = 0; x < card.getWidth(); x++) {
                boolean inCode = x >= 40 && y >= 40 && x - 40 < code.getWidth() && y - 40 < code.getHeight();
                card.setRGB(x, y, inCode && code.get(x - 40, y - 40) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(card, "png", file);
        System.setProperty("telvomex.camera.image", file.getPath());
    }
}
