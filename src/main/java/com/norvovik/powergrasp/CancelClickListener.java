/*
 * Handles the cancel button of the remount confirmation dialog by reporting a cancel action,
 * tagged with that dialog's fragment tag, to the listener it was built with.
 */
package com.norvovik.powergrasp;

import android.content.DialogInterface;

import com.norvovik.powergrasp.tasks.Action;
import com.norvovik.powergrasp.tasks.ActionListener;

class CancelClickListener implements DialogInterface.OnClickListener {
	final DialogRemountConfirmation confirmation;
	final ActionListener listener;
	
	CancelClickListener(DialogRemountConfirmation confirmation, ActionListener listener) {
		this.confirmation = confirmation;
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.onAction(confirmation.getTag(), Action.CANCEL, false);
	}
}
