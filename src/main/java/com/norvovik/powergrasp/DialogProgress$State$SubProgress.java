package com.norvovik.powergrasp;

/**
 * -1 marks a value as unused; the adapter hides the matching view while its max is -1.
 */
public class DialogProgress$State$SubProgress {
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
	 * A negative max turns secondary progress off. 0 is accepted here, while setTertiary needs a
	 * max above 0.
	 */
	public void setSecondaryMax(long max) { 
		this.max = max>=0 ? max : -1;
		progress = max>=0 ? 0 : -1;
	}
	public void advanceSecondary(long increment) {
		if(progress==-1) throw new IllegalStateException("Secondary progress hasn't been set to be used");
		progress += increment;
	}
	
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
	 * Only the label and secondary progress are saved; tertiary values are left as they are.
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
	
	void copyTo(DialogProgress$State$SubProgress target) {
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
