package com.jalritec.menu;

/**
 * Answer of a DialogCreator dialog: true for the ensure button, false for cancel.
 */
public interface OnEnsureListener {
	void ensure(boolean isOK);
}
