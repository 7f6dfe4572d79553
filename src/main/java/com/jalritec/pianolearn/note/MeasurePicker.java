package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;

public class MeasurePicker extends NotePickAble{
	
	public MeasurePicker(MidiFile mf)
	{
		midiFile=mf;
	}

	@Override
	public NotePickAble getPicker(int poi) {
		NoteblockPicker nbp = new NoteblockPicker(this.midiFile);
		nbp.setIndex(poi);
		
		// A measure with no notes added yet gives an empty block picker.
		if (notes != null)
		for(Note n: notes)
		{
			// Quarter count compared with the half-open slot [poi, poi+1).
			if (inRange(n.start/midiFile.getTime().getQuarter()- getIndex(), poi, poi+1))
				nbp.addNote(n);
		}
		return nbp;
	}

	@Override
	public int sizeOfPcker() {
		
		return midiFile.getTime().getDenominator();
	}

}
