/*
 * Lets the user pick a sort field from a single-choice list and confirm it with an ascending or
 * descending button. SortingChoiceListener tracks the checked row in selectedIndex. The button
 * handler here saves field and direction to the activity's preferences, clears the activity's
 * selections and sends an analytics event.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

public class DialogSorting extends DialogFragment implements DialogInterface.OnClickListener {
	int selectedIndex = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		SortType type = SortType.fromLabel(prefs.getString("SortType", "Name"));
		// Reloaded from preferences each time the dialog is built, so an unconfirmed choice is
		// lost when the dialog is recreated.
		selectedIndex = type.id;
		
		Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.pref_sort_title)
			.setSingleChoiceItems(R.array.pref_sort_types, selectedIndex, new SortingChoiceListener(this))
			.setPositiveButton(R.string.ascending, this)
			.setNegativeButton(R.string.descending, this)
			.create();

		return dialog;
		}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(getActivity()!=null) {
			SortType type = SortType.fromId(selectedIndex);
			// which identifies the pressed button, and SortDirection.fromValue turns it into a
			// direction.
			SortDirection direction = SortDirection.fromValue(which);
			getActivity().getPreferences(Context.MODE_PRIVATE).edit()
				.putString("SortType", type.label)
				.putString("SortDirection", direction.symbol)
				.apply();
			((PowerGraspActivity)getActivity()).clearSelections();

			String eventName = type.label+"_"+direction.symbol;
			// Locale.ENGLISH keeps the lowercased label the same whatever the device locale.
			eventName = eventName.toLowerCase(Locale.ENGLISH);
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
				.setCategory("settings_change")
				.setAction("sort")
				.setLabel(eventName);
			PowerGraspApplication.getTracker().send(eventBuilder.build());
		}
	}
}
