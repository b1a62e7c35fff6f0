/*
 * Fragment host for the same Settings logic on Honeycomb and later, making the same create, resume
 * and destroy calls as the activity host.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements
		Settings.SettingsHost {

	private Settings settings;
	private Context activityContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured in onCreate so getContext keeps returning the activity for Settings callbacks
		// even after getActivity would return null once detached.
		this.activityContext = getActivity();
		settings = new Settings(this);
		settings.initPreferences(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		settings.refreshSummaries();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings.release();
	}

	@Override
	public Context getContext() {
		return activityContext;
	}

	/**
	 * Finishing means finishing the host activity, which is skipped when the fragment is no longer
	 * attached.
	 */
	@Override
	public void finish() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

}
