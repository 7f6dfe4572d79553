package com.jalritec.model.im;

/**
 * "img_info" of a picture message: the attachment id once uploaded, the local path before, and
 * the picture's size.
 */
public class ImageInfo {

	private String id;
	private String path;
	private int width;
	private int height;

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
