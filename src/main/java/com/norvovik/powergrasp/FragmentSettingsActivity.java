/*
 * Shows SettingsFragment as the whole content of a framework activity, themed before creation. It
 * reports start and stop to Google Analytics, so each visible stretch of the screen is tracked.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The settings screen from Honeycomb on: SettingsFragment in a plain activity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.Theme.applyTheme(this, Settings.Theme.ActivityStyle.NORMAL_NATIVE);
        super.onCreate(savedInstanceState);
        // The fragment is added on a fresh start only; after recreation the fragment manager
        // restores it, and replacing it again would build a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
