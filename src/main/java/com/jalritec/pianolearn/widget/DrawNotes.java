/*
 * Contract for views that take a note picker and redraw from it.
 */
package com.jalritec.pianolearn.widget;

import com.jalritec.pianolearn.note.NotePickAble;

public interface DrawNotes {

	void setNotePicker(NotePickAble picker);
}
