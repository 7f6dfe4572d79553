package com.jalritec.pianolearn.util;

/**
 * Paging state of one song list. pageNo is the page the next "load more" asks for. A fresh load
 * always asks for page 1; when it brings songs, reSet() makes page 2 the next one, and every
 * non-empty later page moves the counter on by add().
 */
public class PageCtroller {
	private static final int FIRST_PAGE = 1;

	public int pageNo = FIRST_PAGE;

	/** The first page has just been loaded: the next page to ask for is the second. */
	public void reSet() {
		pageNo = FIRST_PAGE + 1;
	}

	/** One more page has been loaded. */
	public void add() {
		pageNo++;
	}
}
