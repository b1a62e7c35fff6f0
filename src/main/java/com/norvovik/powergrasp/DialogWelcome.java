/*
 * Shows the welcome text in a dialog titled with the app name and the version passed to
 * newInstance. The message is HTML from a string resource, and buildMessage turns recognised
 * custom links into in-app actions. onStart then makes those links respond to taps once the
 * dialog's views exist.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DialogWelcome extends DialogFragment {

	/**
	 * Maps the part after "activity:" in a link to the activity class it opens. It is read-only
	 * after static init, so no other link targets can be added.
	 */
	private static final Map activityClasses;

	static {
		Map activityClassesMap = new HashMap() ;
		activityClassesMap.put ("DonationsActivity", DonationsActivity.class) ;
		activityClassesMap.put ("SettingsActivity", SettingsActivity.getSettingsActivityClass()) ;
		activityClasses = Collections.unmodifiableMap (activityClassesMap) ;
	}

	/**
	 * The version goes into the fragment arguments rather than a field, so it is kept when the
	 * framework recreates the fragment.
	 */
	public static DialogWelcome newInstance (String versionName) {

		DialogWelcome fragment = new DialogWelcome();

		Bundle args = new Bundle() ;
		args.putString ("version", versionName) ;
		fragment.setArguments (args) ;

		return fragment;

	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		// Expects the "version" argument that newInstance sets.
		String versionName = getArguments().getString ("version") ;

		CharSequence msg = buildMessage();

		// A positive button with a null listener only dismisses the dialog.
		return new AlertDialog.Builder (activity)
			    	.setTitle (getString (R.string.powergrasp) + " " + versionName)
				    .setMessage (msg)
				    .setPositiveButton (R.string.ok, null)
				    .create();

    }

	// Replaces "dialog:" and "activity:" links in the welcome text with spans that open them in-app
	private CharSequence buildMessage() {

		Spanned message = Html.fromHtml (getString (R.string.welcome_message)) ;
		final Spannable spm = new SpannableString (message) ;

		// Anchors whose scheme or target is not recognised keep their URLSpan and so keep the
		// default URL handling.
		for (final URLSpan span : spm.getSpans (0, spm.length(), URLSpan.class)) {

			final Uri uri = Uri.parse (span.getURL()) ;
			final String scheme = uri.getScheme() ;
			final String spart = uri.getSchemeSpecificPart() ;

			ClickableSpan span2 = null;

			// Only "dialog:DialogAbout" is handled; for example, "dialog:Other" leaves span2 null
			// and the link unchanged.
			if (scheme.equals ("dialog")) {
				if (spart.equals ("DialogAbout")) {
					span2 = new ClickableSpan() {
						@Override
						public void onClick (View widget) {
							new DialogAbout().show (getFragmentManager(), "AboutFragment") ;
						}
					} ;
				}
			}

			else if (scheme.equals ("activity")) {
				// For example, "activity:DonationsActivity" yields DonationsActivity.class, while
				// an unlisted name yields null and the link is left alone.
				final Class activityClass = (Class) activityClasses.get (spart) ;
				if (activityClass != null) {
					span2 = new ClickableSpan() {
						@Override
						public void onClick (View widget) {
							Intent intent = new Intent (getActivity(), activityClass) ;
							startActivity (intent) ;					
						}
					} ;
				}
			}

			if (span2 != null) {
				// The bounds must be read before removeSpan, because a detached span reports -1
				// for its start and end.
				int start = spm.getSpanStart (span);
				int end = spm.getSpanEnd (span);
				spm.removeSpan (span);
				spm.setSpan (span2, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

		}

		// Returns a SpannedString that keeps the replaced spans.
		return TextUtils.stringOrSpannedString (spm) ;

	}

	@Override
	public void onStart (){

		super.onStart();

		// getDialog is null when the fragment is not shown as a dialog. The message TextView only
		// exists after super.onStart has shown the dialog, which is why this is not done in
		// onCreateDialog.
		Dialog dlg = getDialog();

		if (dlg != null) {
			TextView tv = (TextView) dlg.findViewById (android.R.id.message) ;
			// Without LinkMovementMethod, ClickableSpans in the message never receive taps.
			tv.setMovementMethod (LinkMovementMethod.getInstance());
		}

	}

}
