/*
 * Stores the tapped row index in the sort dialog's selectedIndex; nothing is saved until a button
 * is pressed.
 */
package com.norvovik.powergrasp;

import android.content.DialogInterface;

class SortingChoiceListener implements DialogInterface.OnClickListener {
	final DialogSorting sorting;
	
	SortingChoiceListener(DialogSorting sorting) {
		this.sorting = sorting;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		sorting.selectedIndex = id;
		}
	}
