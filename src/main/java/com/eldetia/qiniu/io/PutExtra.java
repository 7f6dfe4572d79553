package com.eldetia.qiniu.io;

/**
 * Extra settings of one IO.putFile upload.
 */
public class PutExtra {

	/** Content type of the uploaded file; null lets the upload host decide. */
	public String mimeType;
}
