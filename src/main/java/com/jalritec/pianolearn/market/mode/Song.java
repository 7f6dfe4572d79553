package com.jalritec.pianolearn.market.mode;

import com.jalritec.pianolearn.FileUri;

import java.util.ArrayList;
import java.util.List;

/**
 * A song of the market or of the user's collection. file_url is the song's MIDI file, relative to
 * the market file folder.
 */
public class Song {
	private Long id;
	private String name;
	private String type_name;
	private double score;
	private String price;
	private String created_date;
	private int download_times;
	private String user_name;
	private String file_url;
	private boolean commented;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType_name() {
		return type_name;
	}

	public double getScore() {
		return score;
	}

	public String getPrice() {
		return price;
	}

	public String getCreated_date() {
		return created_date;
	}

	public int getDownload_times() {
		return download_times;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getFile_url() {
		return file_url;
	}

	public boolean isCommented() {
		return commented;
	}

	public void setCommented(boolean commented) {
		this.commented = commented;
	}

	/** One downloadable entry per song, in the same order; null gives an empty list. */
	public static List<FileUri> toFileUrls(List<Song> songs) {
		List<FileUri> files = new ArrayList<FileUri>();
		if (songs != null) {
			for (Song song : songs) {
				files.add(new FileUri(song));
			}
		}
		return files;
	}
}
