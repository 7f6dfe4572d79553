/*
 * Splits one line's notes by track: getPicker(poi) returns a LinePicker with the notes of track
 * poi, or an empty one when no notes were added.
 */
package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;

public class BlockPicker extends NotePickAble {
	
	public BlockPicker(MidiFile mf)
	{
		midiFile=mf;
	}
	
	@Override
	public NotePickAble getPicker(int poi) {
		LinePicker lp = new LinePicker(this.midiFile);
		// LinePicker needs this line index to count its measures from the start of the line.
		lp.setIndex(this.getIndex());
		if (notes!=null)
		{
			for(Note n : notes)
			{
				if (n.track==poi)
					lp.addNote(n);
			}
			return lp;
		}
		else
		return lp;
	}

	@Override
	public int sizeOfPcker() {

		return this.midiFile.getTracks().size();
	}

}
