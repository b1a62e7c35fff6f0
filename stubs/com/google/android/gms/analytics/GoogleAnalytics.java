// Stand-in for Google Play services analytics (GoogleAnalytics), which no registry serves: it
// hands out trackers that log their hits locally and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private volatile boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The configuration resource (res/xml) names the tracker in the log. */
	public Tracker newTracker(int configResId) {
		// The resource is never read here; the real library takes the tracker's settings, such as
		// its tracking ID, from it.
		return new Tracker(this, "tracker:" + Integer.toHexString(configResId));
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public void reportActivityStart(Activity activity) {
		log("start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		log("stop " + activity.getClass().getSimpleName());
	}

	void log(String message) {
		if (!appOptOut) {
			Log.d("GoogleAnalytics", message);
		}
	}
}
