/*
 * Last picker level: holds one quarter slot's notes and has no deeper level, so getPicker gives
 * null.
 */
package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.midi.MidiFile;

public class NoteblockPicker extends NotePickAble {
	
	public NoteblockPicker(MidiFile mf)
	{
		midiFile=mf;
	}

	@Override
	public NotePickAble getPicker(int poi) {
		return null;
	}
	@Override
	public int sizeOfPcker() {
		
		return 0;
	}

}
