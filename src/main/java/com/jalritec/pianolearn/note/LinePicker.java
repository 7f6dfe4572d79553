/*
 * Splits one track's notes on a line into measures, handing each measure's notes to a
 * MeasurePicker.
 */
package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;

public class LinePicker extends NotePickAble {
	
	public LinePicker(MidiFile mf)
	{
		midiFile=mf;
	}

	@Override
	public NotePickAble getPicker(int poi) {
		MeasurePicker mp = new MeasurePicker(this.midiFile);
		mp.setIndex(poi);
		if (size()>0)
		{
			for(Note n: notes)
			{
				// Example: with 1920-pulse measures and line index 2, a start of 13440 gives
				// 13440/1920 = 7. Subtracting 2*3 leaves 1, so the note goes to measure 1.
				if (inRange(n.start/midiFile.getTime().getMeasure()- getIndex()*sizeOfPcker(), poi, poi+1) )
						mp.addNote(n);
			}
			return mp;
		}
		else
			return mp;
	}

	@Override
	public int sizeOfPcker() {
		
		return measuresPerline;
	}
}
