/*
 * Callbacks receiving test completion progress and rest accuracy, each returning an int.
 */
package com.jalritec.pianolearn.gui;

public interface LearnProgress {
	public int onTestComplete(float progress);
	
	public int onTestRest(float acc);
	
}
