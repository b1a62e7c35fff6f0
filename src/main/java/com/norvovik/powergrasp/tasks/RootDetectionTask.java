/*
 * Opens a root shell in the background, installs native helper tools into it and gives it to the
 * fragment, then records on the main thread whether that worked. When requireRoot is true, no
 * shell is opened unless su is available. The result goes to the root_detected preference, which
 * onCreate reads on a later start.
 */
package com.norvovik.powergrasp.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norvovik.powergrasp.nativeio.NativeFile;
import com.norvovik.powergrasp.nativeio.RootShell;

import java.io.IOException;

class RootDetectionTask extends AsyncTask<Void, Void, Boolean> {

	final TaskFragment fragment;
	final boolean requireRoot;

	final Context context;
	final boolean showToast;

	RootDetectionTask(TaskFragment fragment, boolean requireRoot, Context context, boolean showToast) {
		super();
		this.fragment = fragment;
		this.context = context;
		this.showToast = showToast;
		this.requireRoot = requireRoot;
	}

	/**
	 * Detects whether the device is rooted.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		RootShell rootShellCopy = null;

		if (!requireRoot || RootShell.isSuAvailable()) {
			final RootShell openedRootShell = RootShell.open(this.fragment);

			if (openedRootShell != null) {
				try {
					// A shell whose tools fail to install is closed and counts as no root; an
					// IOException also reports the error, and reportError queues that report for
					// the main thread.
					if (NativeFile.installTools(openedRootShell, context)) {
						rootShellCopy = openedRootShell;
					}
					else {
						openedRootShell.close();
					}
				} catch (IOException e) {
					openedRootShell.close();
					fragment.reportError("Couldn't prepare helper tools", e);
				}

				if (rootShellCopy != null) {
					// Checked under the fragment lock, so a shell is not stored once onDestroy has
					// marked the fragment destroyed; the task still returns true in that case.
					synchronized (this.fragment) {
						if (this.fragment.destroyed) {
							// The fragment is gone, so the shell isn't needed.
							rootShellCopy.close();
						}
						else if (this.fragment.rootShell == null) {
							// Keep an existing shell if one is already set.
							this.fragment.rootShell = rootShellCopy;
						}
					}
				}
			}
		}

		return (rootShellCopy != null);
	}

	/**
	 * Stores the result and optionally shows it in a toast.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("root_detected", result).apply();

		if (showToast) {
			int feedback = (result.booleanValue() ? 2131689912 : 2131689913);
			Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show();
		}
	}

}
