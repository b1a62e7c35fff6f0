// Stand-in for Google Play services analytics (Tracker): a hit is logged locally, unless the app
// opted out, and goes nowhere else.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String name;

	Tracker(GoogleAnalytics analytics, String name) {
		this.analytics = analytics;
		this.name = name;
	}

	public void send(Map<String, String> hit) {
		analytics.log(name + " " + hit);
	}
}
