/*
 * Activity host for the settings screen, chosen below Honeycomb. It applies the stored theme,
 * hands preference setup, resume-time refresh and teardown to a Settings instance, and reports its
 * start and stop to analytics.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.norvovik.powergrasp.Settings.Theme;

public class SettingsActivity extends PreferenceActivity implements
		Settings.SettingsHost {

	private Settings settings;

	/**
	 * Callers launching settings get the fragment-based activity on Honeycomb and later, and this
	 * activity otherwise.
	 */
	public static Class getSettingsActivityClass() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return FragmentSettingsActivity.class;
		} else {
			return SettingsActivity.class;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the preference views are built with it.
		Theme.applyTheme(this, Theme.ActivityStyle.NORMAL_NATIVE);
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
		settings.initPreferences(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		settings.refreshSummaries();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings.release();
	}

	/**
	 * The activity is its own context. PreferenceActivity already provides the other SettingsHost
	 * methods.
	 */
	@Override
	public Context getContext() {
		return this;
	}
}
