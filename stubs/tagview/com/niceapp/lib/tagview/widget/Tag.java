/*
 * Replacement for the tag-view library's Tag (com.niceapp.lib.tagview.widget): one tag of a
 * TagListView, its id (its index in the string the tags came from) and its title.
 */
package com.niceapp.lib.tagview.widget;

public class Tag {

	private final int mId;
	private final String mTitle;

	public Tag(int id, String title) {
		mId = id;
		mTitle = title;
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}
}
