/*
 * Lays out a fixed number of NoteLine children stacked vertically inside a parent node and fills
 * them from a note picker, one sub-picker per line. setNotePicker also picks each line's gf value
 * from the MIDI track count, the scene mode and the hand mode.
 */
package com.jalritec.pianolearn.gui;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.HandMode;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.SceneMode;
import com.jalritec.pianolearn.note.NotePickAble;
import com.jalritec.pianolearn.widget.DrawNotes;
import com.wiyun.engine.nodes.Node;

import java.util.ArrayList;
import java.util.List;

public class NoteBlock extends Node implements DrawNotes
{
	private final int MAX_LINES;
	List<NoteLine> noteLines;
	
	public NoteBlock(int num, Node n){
		this.MAX_LINES = num;
		this.noteLines = new ArrayList<NoteLine>();
		setContentSize(n.getScaleX() * (n.getWidth() - 100), (n.getHeight()-DP(AppHelper.scale2Ios_H(150))) / 3 * num);
		NoteLine noteLine;
		for (int i = 0; i < MAX_LINES; i++) {
			noteLine = new NoteLine(n);
			noteLine.setAnchor(0, 0.5f);
			noteLine.setPosition(0, n.getHeight() / 3 * (MAX_LINES - i - 1));
			addChild(noteLine);
			noteLines.add(noteLine);
		}
	}
	
	@Override
	public void setNotePicker(NotePickAble notePicker) {
		int num = notePicker.sizeOfPcker(); //获取页面的行数
		// Sub-pickers beyond the built lines are ignored.
		if (num > MAX_LINES) {
			num = MAX_LINES;
		}
		NoteLine noteLine;
		for (int i = 0; i < num; i++) {
			noteLine = noteLines.get(i);
			if (notePicker.getMidiFile().getTracks().size() > 1) {
				noteLine.setGf(i);
			} else if (notePicker.getMidiFile().getTracks().size() == 1) {
				if (MyApp.getSceneMode() == SceneMode.play) {
					if (MyApp.getHandMode() == HandMode.left) {
						noteLine.setGf(1);
					} else if (MyApp.getHandMode() == HandMode.right) {
						noteLine.setGf(0);
					}
				} else {
					noteLine.setGf(notePicker.getMidiFile().getTracks().get(0).trackNumber() - 1);
				}
				noteLine.setSingle(true);
			}
			noteLine.setPageNo(notePicker.getIndex());
			noteLine.setNotePicker(notePicker.getPicker(i));
		}
	}
	
	private float DP(float f) {
		return f;
	}
}
