/*
 * Collects dots whose notes fit a window of length du aligned to a multiple of du. When a dot
 * falls outside, addDot closes the current group through drawLine, realigns the window to that
 * note and starts over. drawLine fits a slope through the group, raising base by 0.2 while any dot
 * lies within 0.75, then calls loveDot on each adjacent pair.
 */
package com.jalritec.pianolearn.widget;

import android.util.Log;

import com.jalritec.pianolearn.Note;

import java.util.ArrayList;

public class Quator extends ArrayList<Dot>{
	long start;
	long off;
	long du = 0;
	
	public Quator(int start, long note, com.jalritec.pianolearn.gui.NoteLine line) {
		du = note;
		// Aligns down to a multiple of note: start 1000 with note 480 gives 960, so the window
		// ends at 1440.
		this.start = (int)(start/note * note);
		off = this.start + du;
	}

	private boolean isNoteIn(Note note) {
		return note.start >= start && note.duration + note.start <= off;
	}

	public boolean addDot(Dot dot) {
		Note note = dot.note;
		if(isNoteIn(note)) {
			return add(dot);
		} else {
			
			drawLine(1f);
			
			reInit(note);
			clear();
			if(isNoteIn(note)){
				return addDot(dot);
			} else {
				// A note still outside after realigning runs past the window's end, and its dot is
				// not added.
				return false;
			}
		}
	}

	private float average(float x, float y) {
		return (x + y)/2;
	}
	
	public void drawLine(float base) {
		float k = 0;
		int size = size();
		if(size < 2) {
			return ;
		}
		
		switch (size) {
		case 2:
			k = (get(1).getPositionY() - get(0).getPositionY())/(get(1).getPositionX() - get(0).getPositionX());
			break;
		default:
			// With three or more dots, the slope runs between the midpoints of the first two dots
			// and the last two dots.
			k = (average(get(size - 2).getPositionY(), get(size - 1).getPositionY()) - average(get(0).getPositionY(), get(1).getPositionY()))/(average(get(size - 2).getPositionX(), get(size - 1).getPositionX()) - average(get(0).getPositionX(), get(1).getPositionX()));
			break;
		}
		
		
		for(int i = 1; i < size; i++) {
			float dy = get(i).getPositionY() - get(0).getPositionY();
			float dx = get(i).getPositionX() - get(0).getPositionX();
			float sc = caculateScaleY(k, dy, dx, base, get(0).down);
			if(Math.abs(sc) < .75f) {
				drawLine(.2f + base);
				return;
			}
		}
		
		for(int i = 0; i < size - 1; i ++) {
			Log.d("scaleY", "b=" + base+ "s=" + get(i).loveDot(get(i+1), k, base));
		}
		
	}

	private float caculateScaleY(float k, float dy, float dx,
			float base, boolean down) {
		// The gap between the dot and the line of slope k through the first dot, divided by Dot.L,
		// with its sign flipped when the first dot's down is true.
		float scale = (dx * k - dy)/Dot.L;
		
		return base + (down?-1:1) * scale;
	}

	private void reInit(Note note) {
		// A note starting at 1500 with du 480 gives a window from 1440 to 1920.
		this.start = note.start/du * du;
		this.off = du + start;
	}
}
