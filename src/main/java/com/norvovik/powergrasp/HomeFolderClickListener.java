/*
 * Handles OK in the home folder dialog: reads the checked tab option, stores the path for that
 * position and notifies the activity.
 */
package com.norvovik.powergrasp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.norvovik.powergrasp.file.FilePath;

class HomeFolderClickListener implements DialogInterface.OnClickListener {
	final DialogSetHomeFolder folder;
	final RadioGroup radioGroup;
	final FilePath path;
	
	HomeFolderClickListener(DialogSetHomeFolder dialog, RadioGroup radioGroup, FilePath path) {
		this.folder = dialog;
		this.radioGroup = radioGroup;
		this.path = path;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(folder.getActivity());
		int id = radioGroup.getCheckedRadioButtonId();
		// The both-tabs button maps to null, which is passed as is to storage and listener.
		BrowserFragment.Position position = (BrowserFragment.Position) DialogSetHomeFolder.positionByRadioId.get(id);
		// The path is stored in its URI string form.
		Settings.setStoragePathAt(folder.getActivity(), prefs, path.toUri().toString(), position);
		FragmentActivity activity = folder.getActivity();
		// Only activities implementing the dialog's listener interface are told.
		if(activity instanceof DialogSetHomeFolder.HomeFolderChangeListener) {
			((DialogSetHomeFolder.HomeFolderChangeListener)activity).onHomeFolderChanged(path, position);
		}
	}
}
