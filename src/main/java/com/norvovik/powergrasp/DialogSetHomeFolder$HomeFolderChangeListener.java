package com.norvovik.powergrasp;

import com.norvovik.powergrasp.file.FilePath;

/**
 * Optional callbacks for the activity hosting DialogSetHomeFolder.
 */
public interface DialogSetHomeFolder$HomeFolderChangeListener {
	public void onDismissed();
	public void onHomeFolderChanged(FilePath path, BrowserFragment$Position position);
}
