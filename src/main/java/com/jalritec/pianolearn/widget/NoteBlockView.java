/*
 * A vertical stack of a fixed number of NoteLine staff rows, each filling the width at 200 pixels
 * high, that hands row i the i-th sub-picker of a NotePickAble along with the page index.
 */
package com.jalritec.pianolearn.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.jalritec.pianolearn.note.NotePickAble;

import java.util.ArrayList;
import java.util.List;

public class NoteBlockView extends LinearLayout implements DrawNotes {

	private final int MAX_LINES;
	List<NoteLine> noteLines;
	
	public NoteBlockView(Context context, int numLines) {
		super(context);
		this.MAX_LINES = numLines;
		
		setOrientation(LinearLayout.VERTICAL);
		noteLines = new ArrayList<NoteLine>();
		for (int i = 0; i < MAX_LINES; i++) {
			NoteLine l = new NoteLine(context);
			l.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 200));
			addView(l);
			noteLines.add(l);
		}
	}

	public void setNotePicker(NotePickAble notePicker) {
		int size = notePicker.sizeOfPcker();
		// Sub-pickers beyond the row count are dropped, and rows beyond the picker's size keep
		// their earlier state.
		if(size > MAX_LINES) {
			size = MAX_LINES;
		}
		
		for(int i = 0; i < size; i++){
			NoteLine l = noteLines.get(i);
			// Row 0 gets clef flag 0 and is drawn as G; every later row is drawn as F.
			l.setGf(i);
			l.setPageNo(notePicker.getIndex());
			l.setNotePicker(notePicker.getPicker(i));
		}

	}

}
