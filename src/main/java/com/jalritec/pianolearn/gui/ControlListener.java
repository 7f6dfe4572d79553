/*
 * ControlLayer implements these methods and passes its button presses on to another
 * implementation.
 */
package com.jalritec.pianolearn.gui;

/**
* 控制面板回调
 */
public interface ControlListener {

	public void next();
	public void play();
	public void chooseLesson();
	public void chooseSong();
	public void market();
	public void gift();
	public void vip();
	public void onsetting();
	public void startLogin();
	public void startSineUp();
	
	
}
