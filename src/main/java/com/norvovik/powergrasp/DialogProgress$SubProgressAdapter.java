package com.norvovik.powergrasp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * One row per sub-progress. Item ids are positions, which stay stable because the list keeps the
 * size it was built with.
 */
class DialogProgress$SubProgressAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final Context context;
	private final List subProgresses;
	
	private boolean hideBars = false;
	
	DialogProgress$SubProgressAdapter(Context context, List subProgresses) {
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
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row = null;
		// A recycled row is reused only when it is a ViewGroup, since its children are walked
		// below.
		if(convertView==null || !(convertView instanceof ViewGroup)) {
			row = (ViewGroup) inflater.inflate(R.layout.list_item_progress, parent, false);
		} else {
			row = (ViewGroup) convertView;
		}
		DialogProgress$State$SubProgress state = (DialogProgress$State$SubProgress) subProgresses.get(position);
		
		// Every child of list_item_progress must have one of the ids handled here; any other id
		// throws AssertionError.
		for(int i=0; i<row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			switch(child.getId()) {
			case R.id.title :
				String title = state.label;
				if(title==null) {
					child.setVisibility(View.INVISIBLE);
				} else {
					child.setVisibility(View.VISIBLE);
					((TextView)child).setText(title);
				}
				break;
			case R.id.sub_progress_bar:
				// Set by ProgressLayoutListener when the last row doesn't fit. The bars are then
				// removed from the layout, not just made invisible.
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
							// Example: progress 5,000,000,000 of 6,000,000,000 is shifted twice to
							// 1,250,000,000 of 1,500,000,000, keeping the ratio.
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
					// The tertiary label is shown only when both a tertiary max and a label are
					// set.
					hideText = state.tertiaryMax == -1 || state.tertiaryLabel==null;
					child.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
					if(!hideText)
						((TextView)child).setText(state.tertiaryLabel);
				}
				break;
			case R.id.tertiary_progress_text : {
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
