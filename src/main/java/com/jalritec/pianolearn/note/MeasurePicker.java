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
			// Quarter count within the measure compared with the half-open slot [poi, poi+1).
			if (inRange(n.start%midiFile.getTime().getMeasure()/midiFile.getTime().getQuarter(), poi, poi+1))
				nbp.addNote(n);
		}
		return nbp;
	}

	@Override
	public int sizeOfPcker() {
		
		// one slot for each quarter of the measure: 3 in 3/4 and in 6/8
		return midiFile.getTime().getMeasure()/midiFile.getTime().getQuarter();
	}

}
