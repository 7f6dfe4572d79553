package com.jalritec.pianolearn.market.mode;

/**
 * A song category of the market.
 */
public class SongType {
	private int id;
	private String name;

	/** The type number the market's type songs are asked by. */
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
