/*
 * Short toast that createPreparationTask queues just before it throws because no cache
 * subdirectory was available.
 */
package com.norvovik.powergrasp.tasks;

import android.widget.Toast;

class ExternalStorageToast implements Runnable {

	final TaskFragment fragment;

	ExternalStorageToast(TaskFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Toast.makeText(fragment.getActivity(),
				2131689721, Toast.LENGTH_SHORT).show();
	}

}
