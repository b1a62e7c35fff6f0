/*
 * Returns the inflater the dialogs use; before API 11 it is cloned into a context carrying the
 * app's dialog theme and given ThemedViewFactory.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

public class DialogUtils {
	private DialogUtils() {} 
	
	public static LayoutInflater getInflater(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if(Build.VERSION.SDK_INT<11) {
			context = new ContextThemeWrapper(context, R.style.Theme_PowerGrasp_Dialog);
			inflater = inflater.cloneInContext(context);
			inflater.setFactory(new ThemedViewFactory());
		}
		return inflater;
	}
}
