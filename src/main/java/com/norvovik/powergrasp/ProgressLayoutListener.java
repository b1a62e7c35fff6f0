/*
 * Runs once after the first layout of the sub-progress list and hides the rows' bars if the last
 * row is off screen or cut off.
 */
package com.norvovik.powergrasp;

import android.view.ViewTreeObserver;

class ProgressLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final DialogProgress progress;
	final DialogProgress.SubProgressAdapter adapter;
	
	ProgressLayoutListener(DialogProgress progress, DialogProgress.SubProgressAdapter adapter) {
		this.progress = progress;
		this.adapter = adapter;
	}
	
	@Override
	public void onGlobalLayout() {
		int lastPosition = progress.subProgressList.getCount() - 1;
		// Either the last row lies beyond the visible range, or its bottom passes the list's
		// height.
		if(lastPosition>=0 && 
				   (progress.subProgressList.getLastVisiblePosition()<lastPosition ||
					progress.subProgressList.getChildAt(lastPosition).getBottom()>progress.subProgressList.getHeight())) {
			// last position not visible in list, so hide progress bars
			adapter.setHideBars(true);
			adapter.notifyDataSetChanged();
		}
		// Removed after the first call, so later layouts, including the one after hiding bars, do
		// not recheck.
		progress.subProgressList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
}
