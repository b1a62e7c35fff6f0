package com.norvovik.powergrasp;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * A progress dialog, showing either determinate or indeterminate progress.
 */
public class DialogProgress extends DialogFragment {
	
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView progressText;
	
	/**
	 * Whole percentages only: a fraction of 1/3 is shown as "33%".
	 */
	private final static NumberFormat percentFormat = NumberFormat.getPercentInstance();
	static {
		percentFormat.setMaximumFractionDigits(0);
	}
	
	ListView subProgressList;
	private DialogProgress$State state; 
	
	/**
	 * Determinate dialog: max is the main progress target and subProgressesCount the number of
	 * sub-progress rows, possibly 0. The target fragment must implement
	 * DialogInterface.OnCancelListener.
	 */
	public static DialogProgress newDeterminate(Fragment target, String title, int max, int subProgressesCount) {
		return create(true, target, title, max, subProgressesCount);
	}
	
	public static DialogProgress newIndeterminate(Fragment target, String title) {
		return create(false, target, title, 0, 0);
	}
	
	/**
	 * Parameters go into the arguments bundle so they survive the fragment being recreated; max
	 * and the sub-progress count are stored only in determinate mode.
	 */
	private static DialogProgress create(boolean determinate, Fragment target, String title, int max, int subProgressesCount) {
		Bundle bundle = new Bundle();
		if(title!=null) {
			bundle.putString("Title", title);
		}
		bundle.putBoolean("Determinate", determinate);
		if(determinate) {
			bundle.putInt("MaxProgress", max);
			bundle.putInt("SubProgressesCount", subProgressesCount);
		}
		DialogProgress dialog = new DialogProgress();
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		
		Bundle bundle = getArguments();
		boolean determinate = bundle.getBoolean("Determinate");
		// Rebuilt from the arguments, so a recreated dialog starts with no title and progress -1
		// until the next update.
		state = determinate ? 
			DialogProgress$State.determinate(
				bundle.getInt("MaxProgress"), 
				bundle.getInt("SubProgressesCount")) :
			DialogProgress$State.indeterminate(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();

		// If there's a title added to the bundle, use it as the dialog title. If not, hide the title bar
		if(args.containsKey("Title")) {
			getDialog().setTitle(args.getString("Title"));
		} else {
			// Requested here because a window feature has to be set before the dialog's content
			// view is.
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		getDialog().setCanceledOnTouchOutside(false);

		FragmentActivity activity = getActivity();
		int layout = state.determinate ? R.layout.dialog_progress : R.layout.dialog_progress_indeterminate;
		View view = DialogUtils.getInflater(activity).inflate(layout, container, false);

		messageView = (TextView) view.findViewById(R.id.title);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressText = (TextView) view.findViewById(R.id.progress_text);
		percentText = (TextView) view.findViewById(R.id.progress_percent);
		subProgressList = (ListView) view.findViewById(R.id.sub_progress_list);
		
		// Only the determinate layout may have a sub-progress list. The adapter shares the state's
		// list, so updates show up without a new adapter.
		if(subProgressList!=null) {
			DialogProgress$SubProgressAdapter adapter = new DialogProgress$SubProgressAdapter(activity, state.subProgresses);
			subProgressList.setAdapter(adapter);
			subProgressList.getViewTreeObserver().addOnGlobalLayoutListener(
				new ProgressLayoutListener(this, adapter));
		}
		
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		((DialogInterface.OnCancelListener)getTargetFragment()).onCancel(dialog);
	}
	
	/**
	 * Copies into the existing state instead of replacing it, so the adapter keeps seeing the same
	 * sub-progress objects. Throws IllegalArgumentException if the mode or max differ, and must
	 * only be called after onCreateView.
	 */
	public void update(DialogProgress$State state) {
		state.copyTo(this.state);
		refreshViews();
	}

	private void refreshViews() {
		String title = state.title;
		if(title == null) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(title);
		}
	
		if(state.determinate) {
			if(state.max == 1 && !state.subProgresses.isEmpty()) {
				// if there is only 1 main progress, and there are sub-progresses to display, don't show
				// the main progress.
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				percentText.setVisibility(View.GONE);
			} else {
				// Progress is -1 before the first increment and is shown as 0.
				int progress = state.progress < 0 ? 0 : state.progress; 
				progressBar.setProgress(progress);
				progressBar.setMax(state.max);
				progressText.setText(new StringBuilder().append(progress).append("/").append(state.max));
				double fractionDone = progress/(double)state.max;
				SpannableString percentString = new SpannableString(percentFormat.format(fractionDone));
				percentString.setSpan(new StyleSpan(Typeface.BOLD), 0, percentString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				percentText.setText(percentString);
			}
	
			DialogProgress$SubProgressAdapter adapter = (DialogProgress$SubProgressAdapter) subProgressList.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
}
