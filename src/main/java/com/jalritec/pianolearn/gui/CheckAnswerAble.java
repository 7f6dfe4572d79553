/*
 * Callbacks reporting answer-check results: wrong, failed with progress, direct, happy, sleep.
 */
package com.jalritec.pianolearn.gui;

public interface CheckAnswerAble {

	public void  onWrong(int i);
	
	public void  onFaild(float progress);
	
	public void  onDirect();
	
	public void onHappy();
	
	public void onSleep();
	
	
}
