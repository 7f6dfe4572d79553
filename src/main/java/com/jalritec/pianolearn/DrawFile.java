/*
 * Parses MIDI data; in play scene it merges tracks into two, then left mode drops the first, right
 * mode drops the second, and hole keeps both.
 */
package com.jalritec.pianolearn;

import com.jalritec.pianolearn.midi.MidiFile;

public class DrawFile extends MidiFile {

	public DrawFile(byte[] filedata, String filename) {
		super(filedata, filename);
		if(MyApp.getSceneMode()==SceneMode.play)
		{
			tracks = CombineToTwoTracks(tracks, getTime().getMeasure());
			switch (MyApp.getHandMode()) {
			case left:
				tracks.remove(0);
				break;

			case right:
				tracks.remove(1);
			default:
				break;
			}
		}
	}
}
