/*
 * Callback that receives a dialog's tag, the chosen Action and the remember flag.
 */
package com.norvovik.powergrasp.tasks;

public interface ActionListener {

	void onAction(String dialogTag, Action action, boolean rememberChoice);
}
