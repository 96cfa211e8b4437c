package com.telvomex.studio.activity;

import android.content.Intent;

import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherWithNoSignInOpensWelcome() {
        TestHost.launch(new Intent(Intent.ACTION_MAIN));
        TestHost.follow(WelcomeActivity.class);
    }
}
