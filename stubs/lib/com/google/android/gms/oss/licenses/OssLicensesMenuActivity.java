// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (that library is not served): lists the
// libraries the app is built with and their licences.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows a fixed list of library and licence pairs; the real activity reads licence resources
 * generated at build time and opens each licence's full text on tap.
 */
public class OssLicensesMenuActivity extends Activity {
    private static final String APACHE = "Apache License 2.0";
    private static final String[] LIBRARIES = {
            "AndroidX", APACHE,
            "AppAuth", APACHE,
            "Ion", APACHE,
            "AndroidAsync", APACHE,
            "Jackson", APACHE,
            "Gson", APACHE,
            "LiTr", "BSD 2-Clause License",
            "Firebase Messaging", APACHE,
            "Play Core", "Play Core Software Development Kit Terms of Service",
            "Play services base", "Android Software Development Kit License",
            "ExoPlayer", APACHE,
            "ZXing", APACHE,
    };
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        String[] items = new String[LIBRARIES.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = LIBRARIES[2 * i] + " — " + LIBRARIES[2 * i + 1];
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        setContentView(list);
    }
}
