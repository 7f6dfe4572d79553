package com.jalritec.pianolearn.db;

public class Score {
	private long lessonId;
	private int relust;

	/**
	 * @return the lessonId
	 */
	public long getLessonId() {
		return lessonId;
	}

	/**
	 * @param lessonId
	 *            the lessonId to set
	 */
	public void setLessonId(long lessonId) {
		this.lessonId = lessonId;
	}

	/**
	 * @return the relust
	 */
	public int getRelust() {
		return relust;
	}

	/**
	 * @param relust
	 *            the relust to set
	 */
	public void setRelust(int relust) {
		this.relust = relust;
	}
}
