package com.telvomex.studio.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.telvomex.studio.Config;

/**
 * Base activity that all other activities in the application should inherit
 * from. It's currently responsible for disabling screenshots/screencasts
 * of the Android device to preserve confidentiality.
 */
public abstract class SecureActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording of every subclass window. Config can
        // turn it off. It runs in onCreate, before subclasses set their content view.
        if (!Config.isDisableSecureActivity()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }
}
