package com.norvovik.powergrasp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

/**
 * A view factory that creates EditText, Spinner, CheckBox, RadioButton and CheckedTextView
 * directly with the inflater's context; other views are left to the default inflation.
 */
final class ThemedViewFactory implements LayoutInflater.Factory {
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = null;
		if(name.equals("EditText"))
			view = new EditText(context, attrs);
		else if(name.equals("Spinner"))
			view = new Spinner(context, attrs);
		else if(name.equals("CheckBox"))
			view = new CheckBox(context, attrs);
		else if(name.equals("RadioButton"))
			view = new RadioButton(context, attrs);
		else if(name.equals("CheckedTextView"))
			view = new CheckedTextView(context, attrs);
		return view;
	}
}
