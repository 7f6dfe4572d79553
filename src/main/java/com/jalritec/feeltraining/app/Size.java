package com.jalritec.feeltraining.app;

/**
 * A width and a height in whole pixels (or in design units, as the caller decides).
 */
public class Size {
	public int width;
	public int height;

	public Size(int w, int h) {
		width = w;
		height = h;
	}
}
