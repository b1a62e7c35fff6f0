/*
 * The four outcomes a tagged dialog reports through ActionListener.onAction.
 */
package com.norvovik.powergrasp.tasks;

public enum Action {
	POSITIVE, NEGATIVE, NEUTRAL, CANCEL
}
