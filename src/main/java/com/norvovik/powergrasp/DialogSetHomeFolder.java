/*
 * Asks which browser tab a folder should become the home folder for, using radio buttons for both
 * tabs, left and right. The path and the preselected option arrive as arguments. OK is handled by
 * HomeFolderClickListener, which maps the checked radio id back to a Position through the shared
 * positionByRadioId table. The hosting activity, if it implements HomeFolderChangeListener, hears
 * about the change and about every dismissal.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvovik.powergrasp.file.FilePath;

public class DialogSetHomeFolder extends DialogFragment {
	/**
	 * Implemented by the hosting activity; no target fragment is set.
	 */
	public interface HomeFolderChangeListener {
		public void onDismissed();
		public void onHomeFolderChanged(FilePath path, BrowserFragment.Position position);
	}

	/**
	 * Used in both directions, radio id to position and back; null stands for both tabs.
	 */
	static final SparseArray positionByRadioId;
	static {
		positionByRadioId = new SparseArray(3);
		positionByRadioId.append(R.id.tab_both, null);
		positionByRadioId.append(R.id.tab_left, BrowserFragment.Position.LEFT);
		positionByRadioId.append(R.id.tab_right, BrowserFragment.Position.RIGHT);
	}
	
	public static DialogSetHomeFolder newInstance(FilePath path, BrowserFragment.Position initialTabOption) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("Path", path);
		bundle.putSerializable("InitialTabOption", initialTabOption);
		DialogSetHomeFolder dialog = new DialogSetHomeFolder();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		LayoutInflater inflater = DialogUtils.getInflater(activity);			
		
		View panel = inflater.inflate(R.layout.panel_set_home_folder, null);
		Bundle bundle = getArguments();
		FilePath path = (FilePath) bundle.getParcelable("Path");
		((TextView)panel.findViewById(R.id.path)).setText(path.getPath());
		RadioGroup radioGroup = (RadioGroup) panel.findViewById(R.id.tabs);
				
		BrowserFragment.Position initialPosition = (BrowserFragment.Position) bundle.getSerializable("InitialTabOption");
		// Reverse lookup by value: a null initial option checks the both-tabs button.
		int initialPositionRadioId = positionByRadioId.keyAt(positionByRadioId.indexOfValue(initialPosition));
		radioGroup.check(initialPositionRadioId);
		
		Dialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.title_set_home_folder)
			.setView(panel)
			.setPositiveButton(R.string.ok, new HomeFolderClickListener(this, radioGroup, path))
			.setNegativeButton(R.string.cancel, null)
			.create();
		
		return dialog;
	}
	
	/**
	 * Runs however the dialog closes, so the activity hears of it even when nothing changed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentActivity activity = getActivity();
		if(activity instanceof HomeFolderChangeListener) {
			((HomeFolderChangeListener)activity).onDismissed();
		}
	}
}
