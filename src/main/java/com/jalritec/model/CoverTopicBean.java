package com.jalritec.model;

/**
 * The "topic" banner on top of the classroom, market, classes and concerts lists (Gson bean of
 * the reply's "topic" object): title, description, cover attachment id and the page it opens.
 */
public class CoverTopicBean {

	private String title;
	private String detail;
	private String cover;
	private String link;

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	/** Attachment id of the cover image. */
	public String getCover() {
		return cover;
	}

	public String getLink() {
		return link;
	}
}
