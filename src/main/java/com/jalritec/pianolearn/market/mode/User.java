package com.jalritec.pianolearn.market.mode;

/**
 * The lesson-server account as the login and score replies return it.
 */
public class User {
	private long id;
	private long score;

	public long getId() {
		return id;
	}

	public long getScore() {
		return score;
	}
}
