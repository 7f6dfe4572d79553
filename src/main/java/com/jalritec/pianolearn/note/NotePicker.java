/*
 * Top of the picker chain: splits the piece's notes, given by setNotes, into lines of three
 * measures.
 */
package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;

public class NotePicker extends NotePickAble {
	
	public NotePicker(MidiFile mf)
	{
		midiFile=mf;
	}
	@Override
	public NotePickAble getPicker(int poi) {
		BlockPicker bp = new BlockPicker(this.midiFile);
	
		bp.setIndex(poi);
		
		for(Note n: notes)
		{
			if (inRange(n.start, getLinePulse()*poi,getLinePulse()*(poi+1))){//same line
				bp.addNote(n);
			}
		}
		return bp;
		
	}

	@Override
	public int sizeOfPcker() {
		if (midiFile != null) {
			// Example: 12000 pulses with 1920-pulse measures gives 12000/5760 = 2, plus 1 for the
			// partial last line, so 3.
			return midiFile.getTotalPulses()/(midiFile.getTime().getMeasure()*NotePickAble.measuresPerline)+1;		
		}
		else
			return 0;
		
	}

}
