/*
 * Routes app launches: it keeps the splash screen up, picks the next activity from the stored auth
 * state, forwards what the launch intent carried and then finishes. A viewed link goes on as an
 * "autoplayUrl" extra, unless its host is in the static list. In that case the whole target
 * becomes an https intent pinned to the default browser. A shared image or video is forwarded as
 * ACTION_SEND with its stream.
 */
package com.telvomex.studio.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.telvomex.studio.R;
import com.telvomex.studio.util.AuthStateManager;

import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends SecureActivity {
    private static final String TAG = "LaunchActivity";

    /**
     * Compared exactly with uri.getAuthority(), which includes any port or user info, so
     * "host:443" does not match "host".
     */
    private static final List<String> blacklistedDomainChannelUrls = new ArrayList<>();
    static {
        blacklistedDomainChannelUrls.add("blacklist.devlabs.example");

        // links to these hosts are opened in the default browser instead of the app
        blacklistedDomainChannelUrls.add("email.vendor.example");
        blacklistedDomainChannelUrls.add("resources.vendor.example");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the splash screen shown until this activity finishes
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The condition is true every time, so the splash stays until this activity finishes.
        splashScreen.setKeepOnScreenCondition(() -> true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        AuthStateManager authStateManager = AuthStateManager.getInstance();
        Class mainActivityClass;
        // Authorized with a valid refresh-token timestamp goes to AuthenticationActivity, anything
        // else to WelcomeActivity.
        if (authStateManager.getCurrent().isAuthorized() && authStateManager.isRefreshTokenTimestampValid()) {
            mainActivityClass = AuthenticationActivity.class;
        } else {
            mainActivityClass = WelcomeActivity.class;
        }

        Intent mainActivityIntent = new Intent(this, mainActivityClass);
        // A listed host replaces the whole intent, so auth routing is skipped for it.
        if (isOpeningUrl() && !isOpenedUrlBlacklisted()) {
            mainActivityIntent.putExtra("autoplayUrl", getIntent().getData().toString());
        } else if (isOpeningUrl()) {
            mainActivityIntent = getForcedDefaultBrowserIntent(getIntent().getData());
        }
        // This cannot combine with the link cases, since those need ACTION_VIEW and this needs
        // ACTION_SEND.
        if (isShareGalleryUpload()) {
            mainActivityIntent.setAction(Intent.ACTION_SEND);
            mainActivityIntent.putExtra(Intent.EXTRA_STREAM, (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM));
        }

        startActivity(mainActivityIntent);
        finish();
    }

    private boolean isOpeningUrl() {
        Intent currentIntent = getIntent();
        return Intent.ACTION_VIEW.equals(currentIntent.getAction()) && currentIntent.getData() != null;
    }

    private boolean isOpenedUrlBlacklisted() {
        Uri uri = getIntent().getData();
        return uri != null && blacklistedDomainChannelUrls.contains(uri.getAuthority());
    }

    private boolean isShareGalleryUpload() {
        Intent currentIntent = getIntent();
        // The type is matched by substring, so "video/mp4" and "image/png" both qualify.
        return Intent.ACTION_SEND.equals(currentIntent.getAction()) && currentIntent.getType() != null &&
                (currentIntent.getType().contains("video/") || currentIntent.getType().contains("image/"));
    }

    // Builds an https intent for the given link, targeted at the default browser
    private Intent getForcedDefaultBrowserIntent(Uri uri) {
        Uri platformUri = new Uri.Builder().scheme("https")
                .authority(uri.getAuthority())
                .path(uri.getPath())
                .encodedQuery(uri.getEncodedQuery())
                .fragment(uri.getFragment()).build();
        Intent platformIntent = new Intent(Intent.ACTION_VIEW, platformUri);
        platformIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null package leaves the intent unpinned, so the system resolves it as usual.
        platformIntent.setPackage(getDefaultBrowserPackageName());

        return platformIntent;
    }

    private String getDefaultBrowserPackageName() {
        // A bare http URI is enough to find which browser handles web links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no browser, or none chosen as default (the system's chooser answers), the link is
        // left unpinned.
        if (resolveInfo == null || "android".equals(resolveInfo.activityInfo.packageName)) {
            return null;
        }
        return resolveInfo.activityInfo.packageName;
    }
}
