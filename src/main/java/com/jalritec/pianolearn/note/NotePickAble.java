/*
 * Base of a picker chain that narrows a MIDI file's notes level by level: piece, line, track,
 * measure, quarter slot. getPicker(poi) builds the next level from the notes in position poi, and
 * sizeOfPcker gives the number of positions.
 */
package com.jalritec.pianolearn.note;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;

import java.util.ArrayList;
import java.util.List;

public abstract class NotePickAble {
		//{each line has 3 measures by default}
		public static final int measuresPerline=3;
		MidiFile midiFile;
		/**
		 * Null until setNotes or the first addNote; size and getNote treat null as empty.
		 */
		List<Note>notes;
		private int index=0;
	
		//get and set--------------------------------------------------
		public abstract NotePickAble getPicker(int poi);
		public abstract int sizeOfPcker();
		public int getIndex(){
			return index;
		}
		public MidiFile getMidiFile() {
			return midiFile;
		}
		public void setMidiFile(MidiFile midiFile) {
			this.midiFile = midiFile;
		}
		public void setIndex(int index){
			this.index= index;
		}
		public List<Note> getNotes() {
			return notes;
		}
		public void setNotes(List<Note> notes) {
			this.notes = notes;
		}
		public void addNote(Note n)
		{
			if (notes==null)
				notes = new ArrayList<Note>();
			notes.add(n);
		}
		
		public int size()
		{
			return notes!=null?notes.size():0;	
		}
		
		public Note getNote(int poi)
		{
			return notes!=null && poi<notes.size()? notes.get(poi):null;
		}
		
		/**
		 * Pulses in one line, e.g. 3 * 1920 = 5760 for a 1920-pulse measure.
		 */
		public int getLinePulse(){
			return measuresPerline*midiFile.getTime().getMeasure();
		}
		
		//------------------------------------------------------
		//protected method
		//------------------------------------------------------
		protected boolean inRange(float p,int start,int end){
			// Half-open: p equal to end belongs to the next position.
			return p>=start&&p<end;
		}
		
}
