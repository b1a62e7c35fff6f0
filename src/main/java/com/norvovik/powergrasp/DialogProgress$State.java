package com.norvovik.powergrasp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state of a dialog such as {@link DialogProgress}. The state contains a title
 * and an optional list of {@link DialogProgress$State$SubProgress} objects, each having a title, as well as
 * secondary and (optionally) tertiary progresses.
 */
public class DialogProgress$State
{
	/**
	 * -1 means no step counted yet, so after n increments it is n-1.
	 */
	int progress = -1;
	String title;
	
	/**
	 * A list of {@link DialogProgress$State$SubProgress} objects, or <em>null</em> if this has been set
	 * to <em>indeterminate</em> mode.
	 */
	final List subProgresses;
	
	/**
	 * <em>true</em> if the dialog should display determinate progress, or <em>false</em>
	 * if it should display indeterminate progress.
	 */
	final boolean determinate;
	/**
	 * Fixed at construction, and 0 in indeterminate mode.
	 */
	final int max;

	/**
	 * listCount empty SubProgress entries are created up front. No method here adds or removes
	 * any; they are reached only by index.
	 */
	private DialogProgress$State(boolean determinate, String title, int allProgressMax, int listCount) {
		this.title = title;
		this.determinate = determinate;
		if(determinate) {
			max = allProgressMax;
			subProgresses = new ArrayList(listCount);
			for(int i=0; i<listCount; i++)
				subProgresses.add(new DialogProgress$State$SubProgress());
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
	public static DialogProgress$State indeterminate(String title) {
		return new DialogProgress$State(false, title, 0, 0);
	}
	
	/**
	 * Creates a determinate <tt>State</tt> object with the given maximum of the primary progress,
	 * and the given number (possibly 0) of sub-progresses which the primary will be trackig.
	 * @param allProgressMax the maximum of the primary progress, i.e. the progress level that is
	 *   to be reached for this progress to be considered done.
	 * @param subProgressCount the number of sub-progresses to track. 
	 * @return a <tt>State</tt> object for use with a determinate dialog.
	 */
	public static DialogProgress$State determinate(int allProgressMax, int subProgressCount) {
		return new DialogProgress$State(true, null, allProgressMax, subProgressCount);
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
	
	/**
	 * Throws NullPointerException in indeterminate mode, where the list is null.
	 */
	public DialogProgress$State$SubProgress getSubProgress(int index) {
		return (DialogProgress$State$SubProgress) subProgresses.get(index);
	}
	
	public int getSubProgressCount() {
		return subProgresses.size();
	}
	
	public int getMax() {
		return max;
	}

	/**
	 * The target must have the same mode and max, and at least as many sub-progresses. Entries are
	 * copied index by index into the target's own objects rather than shared.
	 */
	void copyTo(DialogProgress$State target) {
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
}
