/*
 * Shows progress in a dialog fragment: a determinate layout with a bar, a count, a percentage and
 * an optional list of sub-progress rows, or an indeterminate layout with a message. The factory
 * methods store mode, title, maximum and row count as arguments. onCreate builds the dialog's own
 * State from those arguments, and onCreateView binds the views and hands that State's sub-progress
 * list to the row adapter. Callers fill in a matching State and pass it to update, which copies
 * the values into the dialog's State, so the adapter keeps the same list, and then redraws.
 * Cancelling is forwarded to the target fragment.
 */
package com.norvovik.powergrasp;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A progress dialog, showing either determinate or indeterminate progress.
 */
public class DialogProgress extends DialogFragment {
	
	/**
	 * Bound in onCreateView; shows State.title, not the window title taken from the arguments.
	 */
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView progressText;
	
	/**
	 * Shared by every instance; the static block sets zero fraction digits, so one third shows as
	 * 33%.
	 */
	private final static NumberFormat percentFormat = NumberFormat.getPercentInstance();
	static {
		percentFormat.setMaximumFractionDigits(0);
	}
	
	/**
	 * Package-visible so ProgressLayoutListener can measure it; null when the inflated layout has
	 * no such list.
	 */
	ListView subProgressList;
	/**
	 * Created once in onCreate and afterwards only overwritten value by value through update,
	 * because the row adapter holds this State's sub-progress list.
	 */
	private State state; 
	
	public static DialogProgress newDeterminate(Fragment target, String title, int max, int subProgressesCount) {
		return create(true, target, title, max, subProgressesCount);
	}
	
	public static DialogProgress newIndeterminate(Fragment target, String title) {
		return create(false, target, title, 0, 0);
	}
	
	/**
	 * A null title is left out of the arguments, which makes onCreateView hide the title bar; max
	 * and row count are stored only for determinate dialogs.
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
		// Back still cancels through onCancel, while onCreateView stops touches outside from
		// cancelling.
		setCancelable(true);
		
		Bundle bundle = getArguments();
		boolean determinate = bundle.getBoolean("Determinate");
		// Starts with no message; any State later passed to update must match this one's mode and
		// maximum, or copyTo throws.
		state = determinate ? 
			State.determinate(
				bundle.getInt("MaxProgress"), 
				bundle.getInt("SubProgressesCount")) :
			State.indeterminate(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();

		// If there's a title added to the bundle, use it as the dialog title. If not, hide the title bar
		if(args.containsKey("Title")) {
			getDialog().setTitle(args.getString("Title"));
		} else {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		getDialog().setCanceledOnTouchOutside(false);

		FragmentActivity activity = getActivity();
		// The determinate layout must contain the bar, both texts and the list, since refreshViews
		// uses them without null checks.
		int layout = state.determinate ? R.layout.dialog_progress : R.layout.dialog_progress_indeterminate;
		View view = DialogUtils.getInflater(activity).inflate(layout, container, false);

		messageView = (TextView) view.findViewById(R.id.title);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressText = (TextView) view.findViewById(R.id.progress_text);
		percentText = (TextView) view.findViewById(R.id.progress_percent);
		subProgressList = (ListView) view.findViewById(R.id.sub_progress_list);
		
		if(subProgressList!=null) {
			SubProgressAdapter adapter = new SubProgressAdapter(activity, state.subProgresses);
			subProgressList.setAdapter(adapter);
			// After the first layout this checks whether every row fits and hides the bars if not.
			subProgressList.getViewTreeObserver().addOnGlobalLayoutListener(
				new ProgressLayoutListener(this, adapter));
		}
		
		return view;
	}

	/**
	 * The target fragment must implement DialogInterface.OnCancelListener, or the cast fails.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		((DialogInterface.OnCancelListener)getTargetFragment()).onCancel(dialog);
	}
	
	/**
	 * Call only after onCreateView, since refreshViews writes to the bound views; the argument is
	 * only read, so the caller may keep reusing it.
	 */
	public void update(State state) {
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
			// Example: max 1 with three rows hides the main bar, count and percentage, leaving
			// only the rows.
			if(state.max == 1 && !state.subProgresses.isEmpty()) {
				// if there is only 1 main progress, and there are sub-progresses to display, don't show
				// the main progress.
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				percentText.setVisibility(View.GONE);
			} else {
				// A State that was never incremented holds -1, shown as 0.
				int progress = state.progress < 0 ? 0 : state.progress; 
				progressBar.setProgress(progress);
				progressBar.setMax(state.max);
				progressText.setText(new StringBuilder().append(progress).append("/").append(state.max));
				// Example: progress 1 and max 3 give 0.333…, formatted as 33% and drawn in bold.
				double fractionDone = progress/(double)state.max;
				SpannableString percentString = new SpannableString(percentFormat.format(fractionDone));
				percentString.setSpan(new StyleSpan(Typeface.BOLD), 0, percentString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				percentText.setText(percentString);
			}
	
			// Rows read the dialog's State directly, so notifying redraws them with the values
			// just copied.
			SubProgressAdapter adapter = (SubProgressAdapter) subProgressList.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Represents the state of a dialog such as {@link DialogProgress}. The state contains a title
	 * and an optional list of {@link SubProgress} objects, each having a title, as well as
	 * secondary and (optionally) tertiary progresses.
	 */
	public static class State
	{
		/**
		 * Starts at -1; a new State incremented three times holds 2.
		 */
		int progress = -1;
		String title;
	
		/**
		 * A list of {@link SubProgress} objects, or <em>null</em> if this has been set
		 * to <em>indeterminate</em> mode.
		 */
		final List subProgresses;
	
		/**
		 * <em>true</em> if the dialog should display determinate progress, or <em>false</em>
		 * if it should display indeterminate progress.
		 */
		final boolean determinate;
		/**
		 * 0 for indeterminate states; compared in copyTo, so it is fixed for the life of the
		 * dialog.
		 */
		final int max;

		/**
		 * Determinate states get listCount fresh rows with every counter at -1; indeterminate
		 * states have no list.
		 */
		private State(boolean determinate, String title, int allProgressMax, int listCount) {
			this.title = title;
			this.determinate = determinate;
			if(determinate) {
				max = allProgressMax;
				subProgresses = new ArrayList(listCount);
				for(int i=0; i<listCount; i++)
					subProgresses.add(new SubProgress());
			} else {
				max = 0;
				subProgresses = null;
			}
		}
	
		/**
		 * Creates an indeterminate <tt>State</tt> object with the given title.
		 * @param title the title to display.
		 * @return a <tt>State</tt> object that is to be used with an indeterminate dialog.
		 */
		public static State indeterminate(String title) {
			return new State(false, title, 0, 0);
		}
	
		/**
		 * Creates a determinate <tt>State</tt> object with the given maximum of the primary progress,
		 * and the given number (possibly 0) of sub-progresses which the primary will be trackig.
		 * @param allProgressMax the maximum of the primary progress, i.e. the progress level that is
		 *   to be reached for this progress to be considered done.
		 * @param subProgressCount the number of sub-progresses to track. 
		 * @return a <tt>State</tt> object for use with a determinate dialog.
		 */
		public static State determinate(int allProgressMax, int subProgressCount) {
			return new State(true, null, allProgressMax, subProgressCount);
		}

		/**
		 * Increments the progress by 1.
		 */
		public void increment() {
			progress++;
		}
	
		public void setTitle(String title) {
			this.title = title;
		}
	
		public SubProgress getSubProgress(int index) {
			return (SubProgress) subProgresses.get(index);
		}
	
		/**
		 * Only for determinate states; the list is null otherwise.
		 */
		public int getSubProgressCount() {
			return subProgresses.size();
		}
	
		public int getMax() {
			return max;
		}

		/**
		 * Both states must share mode and max, and this one may not have more rows than the
		 * target, or the indexed get fails. Only values are copied, never the list or row objects.
		 */
		void copyTo(State target) {
			if(target.determinate != determinate)
				throw new IllegalArgumentException("One of the states is for a determinate dialog, the other one is not");
			if(target.max != max)
				throw new IllegalArgumentException("Max progress values are unequal");
			target.title = title;
			target.progress = progress;
			if(subProgresses!=null) {
				for(int i=0; i<subProgresses.size(); i++) {
					getSubProgress(i).copyTo(target.getSubProgress(i));
				}
			}
		}

		/**
		 * One list row: a secondary progress held in longs and shown as sizes, plus a tertiary
		 * count; -1 in a max or progress field marks that value as unused.
		 */
		public static class SubProgress {
			String label = null;
			long progress = -1;
			long max = -1;
			int tertiaryProgress = -1;
			int tertiaryMax = -1;
			String tertiaryLabel = null;
	
			String savedLabel = null;
			long savedProgress = -1;
			long savedMax = -1;
	
			public void setLabel(String label) { 
				this.label = label;
			}
			/**
			 * Example: 1024 sets max 1024 and progress 0, while any negative value sets both to
			 * -1, hiding the row's bar and size text; 0 is a valid maximum.
			 */
			public void setSecondaryMax(long max) { 
				this.max = max>=0 ? max : -1;
				progress = max>=0 ? 0 : -1;
			}
			public void advanceSecondary(long increment) {
				if(progress==-1) throw new IllegalStateException("Secondary progress hasn't been set to be used");
				progress += increment;
			}
	
			/**
			 * Unlike the secondary setter, a max of 0 also disables the tertiary count; the label
			 * is stored either way.
			 */
			public void setTertiary(String label, int max) {
				this.tertiaryLabel = label;
				tertiaryMax = max>0 ? max : -1;
				tertiaryProgress = max>0 ? 0 : -1;
			}
			public void advanceTertiary() {
				if(tertiaryProgress==-1) throw new IllegalStateException("Tertiary progress hasn't been set to be used");
				tertiaryProgress++;
			}
	
			/**
			 * Only the label and the secondary values are saved; tertiary values are not saved or
			 * restored.
			 */
			public void saveState() { 
				savedLabel = label; 
				savedProgress = progress;
				savedMax = max;
			}
			public void restoreState() { 
				label = savedLabel; 
				progress = savedProgress;
				max = savedMax;
			}
	
			/**
			 * Saved values are copied too, so a later restoreState on the target gives the same
			 * result as on the source.
			 */
			void copyTo(SubProgress target) {
				target.label = label;
				target.progress = progress;
				target.max = max;
				target.tertiaryProgress = tertiaryProgress;
				target.tertiaryMax = tertiaryMax;
				target.tertiaryLabel = tertiaryLabel;
				target.savedLabel = savedLabel;
				target.savedProgress = savedProgress;
				target.savedMax = savedMax;
			}
		}
	}

	/**
	 * Draws one row per SubProgress of the dialog's own State list, so values copied into that
	 * State appear after notifyDataSetChanged.
	 */
	static class SubProgressAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context context;
		private final List subProgresses;
	
		/**
		 * Set by ProgressLayoutListener when not every row fits; GONE bars free their vertical
		 * space.
		 */
		private boolean hideBars = false;
	
		SubProgressAdapter(Context context, List subProgresses) {
			this.context = context;
			this.inflater = DialogUtils.getInflater(context);
			this.subProgresses = subProgresses;
		}

		public void setHideBars(boolean hideBars) {
			this.hideBars = hideBars;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		@Override
		public int getCount() {
			return subProgresses.size();
		}

		@Override
		public Object getItem(int position) {
			return subProgresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position serves as the id; this is stable because a State's row count never changes
			// after creation.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			// A recycled view is reused only if it is a ViewGroup, since the loop below walks its
			// children.
			if(convertView==null || !(convertView instanceof ViewGroup)) {
				row = (ViewGroup) inflater.inflate(R.layout.list_item_progress, parent, false);
			} else {
				row = (ViewGroup) convertView;
			}
			State.SubProgress state = (State.SubProgress) subProgresses.get(position);
		
			// Each direct child is matched by id; any other id raises AssertionError, so the row
			// layout may hold only these five views.
			for(int i=0; i<row.getChildCount(); i++) {
				View child = row.getChildAt(i);
				switch(child.getId()) {
				case R.id.title :
					String title = state.label;
					if(title==null) {
						// INVISIBLE keeps the row height steady while no label is set.
						child.setVisibility(View.INVISIBLE);
					} else {
						child.setVisibility(View.VISIBLE);
						((TextView)child).setText(title);
					}
					break;
				case R.id.sub_progress_bar:
					if(hideBars) {
						child.setVisibility(View.GONE);
					} else {
						boolean isIndeterminate = state.max == -1;
						child.setVisibility(isIndeterminate ? View.INVISIBLE : View.VISIBLE);
						if(!isIndeterminate) {
							long progress = state.progress;
							long max = state.max;
							// halve both values until they fit into an int
							while(progress>Integer.MAX_VALUE || max>Integer.MAX_VALUE) {
								// Example: 6,000,000,000 of 8,000,000,000 needs two halvings,
								// giving 1,500,000,000 of 2,000,000,000 and keeping the 3:4 ratio.
								progress = progress>>>1;
								max = max>>>1;
							}
							((ProgressBar)child).setProgress((int)progress);
							((ProgressBar)child).setMax((int)max);
						}
					}
					break;
				case R.id.sub_progress_text:
					boolean hideText = state.max == -1;
					child.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
					if(!hideText) {					
						String progress = Formatter.formatSize(context, state.progress, false);
						String max = state.max == -1 ? null : Formatter.formatSize(context, state.max, false);
						((TextView)child).setText(new StringBuilder().append(progress).append("/").append(max));
					}
					break;
				case R.id.tertiary_label : {
						// Needs both a maximum and a label.
						hideText = state.tertiaryMax == -1 || state.tertiaryLabel==null;
						child.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
						if(!hideText)
							((TextView)child).setText(state.tertiaryLabel);
					}
					break;
				case R.id.tertiary_progress_text : {
						// Shown as plain counts, such as 2/5.
						hideText = state.tertiaryMax == -1;
						child.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
						if(!hideText)
							((TextView)child).setText(new StringBuilder().append(state.tertiaryProgress).append("/").append(state.tertiaryMax));
					}
					break;
				default :
					throw new AssertionError("View with id "+ child.getId()+" is not handled");
				}
			}
			return row;
		}
	}
}
