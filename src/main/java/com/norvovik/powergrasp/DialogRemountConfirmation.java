/*
 * Asks whether to remount the mount point named in its arguments. The remount and cancel buttons
 * both report to the target fragment, with this dialog's tag. The target fragment must implement
 * ActionListener.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.norvovik.powergrasp.tasks.ActionListener;

public class DialogRemountConfirmation extends DialogFragment {
	
	public static DialogRemountConfirmation newInstance(String path, Fragment target) {
		Bundle args = new Bundle();
		args.putString("MountPoint", path);
		DialogRemountConfirmation dialog = new DialogRemountConfirmation();
		dialog.setArguments(args);
		dialog.setTargetFragment(target, 0);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ActionListener listener = (ActionListener)getTargetFragment();
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.remount_needed, getArguments().getString("MountPoint")))
			.setPositiveButton(R.string.remount, new PositiveClickListener(this, listener))
			.setNegativeButton(R.string.cancel, new CancelClickListener(this, listener))
			.create();
		// Touches outside are ignored, so only the buttons or back close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
