/*
 * Builds an analytics event for a task that is starting, and sends it.
 * TaskFragment.reportAnalytics supplies the tracking name and the detail label. doInBackground
 * adds a directory-type dimension for the path off the main thread, and onPostExecute passes the
 * built event to the application tracker on the main thread.
 */
package com.norvovik.powergrasp.tasks;

import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.norvovik.powergrasp.PowerGraspApplication;
import com.norvovik.powergrasp.TrackerDimensions;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

class AnalyticsTask extends AsyncTask<Void, Void, HitBuilders.EventBuilder> {

	final TaskFragment fragment;
	final String trackingName;
	final String label;
	final ItemPath itemPath;

	AnalyticsTask(TaskFragment fragment, String trackingName, String label, ItemPath itemPath) {
		super();
		this.fragment = fragment;
		this.trackingName = trackingName;
		this.label = label;
		this.itemPath = itemPath;
	}

	@Override
	protected HitBuilders.EventBuilder doInBackground(Void... params) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("task").setAction(this.trackingName).setLabel(this.label);

		if (this.itemPath != null) {
			// Only file-system paths are checked through FileItem, which may use the fragment's
			// root shell; any other kind of path counts as readable.
			boolean isReadable = (this.itemPath instanceof FilePath)
					? FileItem.fromFilePath(
					(FilePath) this.itemPath, fragment.rootShell).isReadable() : true;
			TrackerDimensions.DirectoryType.setDimension(builder, this.itemPath, isReadable);
		}

		return (builder);
	}

	@Override
	protected void onPostExecute(HitBuilders.EventBuilder builder) {
		PowerGraspApplication.getTracker().send(builder.build());
	}

}
