package com.norvovik.powergrasp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The main application object.
 */
public class PowerGraspApplication extends Application {
    /**
     * Main Google Analytics tracker object.
     */
    private static Tracker tracker;

    /**
     * Call after {@link #onCreate()} to obtain tracker object.
     */
    public static Tracker getTracker() {
        // This is null until onCreate has run.
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        // This runs once per process, before any activity. The static field then holds the tracker
        // for the whole app.
        tracker = analytics.newTracker(R.xml.analytics_tracker);
    }
}
