package com.jalritec.model.im;

/**
 * "link_info" of a link message.
 */
public class LinkInfo {

	private String title;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
