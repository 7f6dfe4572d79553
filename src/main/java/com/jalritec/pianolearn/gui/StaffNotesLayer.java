/*
 * Builds a vertically scrolling staff over a target node: one NoteBlock per block picker, stacked
 * top to bottom in rows dy tall, plus a seek-bar sprite, a prompt label and a tip widget at the
 * top-right. update reads the piano's current pulse time, scrolls the layer to the row holding it,
 * and moves the seek bar across that row. Scroll callbacks only reposition the seek bar. dy and
 * pulsePerPx, fixed in the constructor, are the shared scale that converts pulse time to pixels.
 */
package com.jalritec.pianolearn.gui;

import android.util.Log;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoMode;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.note.BlockPicker;
import com.jalritec.pianolearn.note.NotePicker;
import com.jalritec.pianolearn.widget.VipTip;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.ScrollableLayer;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYRect;

public class StaffNotesLayer extends Node implements ScrollableLayer.IScrollableLayerCallback {

	NotePicker notePicker;
	VipTip tip;
	private ScrollableLayer layer;
	private Sprite seekBar;
	private int dy;
	private float preY;
	private Node target;

	/**
	 * Number of pulses covered by one horizontal pixel of a staff row.
	 */
	float pulsePerPx;
	private Label mLabel;

	
	public StaffNotesLayer(NotePicker picker, Node t, ControlListener l) {
		notePicker = picker;
		target = t;
		this.setContentSize(target.getWidth()-NoteLine.LEFT_START, target.getHeight() - 100);
		
		Log.d("target", target.getWidth()+";"+target.getHeight());
		layer = ScrollableLayer.make_3(WYColor4B.make(0, 0, 0, 0));
		layer.setContentSize(target.getWidth()-NoteLine.LEFT_START, target.getHeight() - AppHelper.scale2Ios_H(100));
 		layer.setRelativeAnchorPoint(true);
		layer.setAnchor(0, .5f);
		// Children outside the target width and its scaled height (less 50 scaled units) are
		// clipped.
		layer.setClipRect(WYRect.make(0, 0, target.getWidth(), target.getHeight()* target.getScaleY()-AppHelper.scale2Ios_H(50)), true);
		layer.setPosition(0, getHeight() / 2);
		layer.setVertical(true);
		layer.setBottomMargin(AppHelper.scale2Ios_H(300));
		layer.setCallback(this);
		
		seekBar = Sprite.make(R.drawable.move_line);
		// Added with z order -10, below the layer's other children.
		layer.addChild(seekBar,-10);
		seekBar.setAnchorX(.75f);
		seekBar.setContentSize(30, layer.getHeight());
		seekBar.setPosition(0, layer.getHeight());

		addChild(layer);
		
		tip= new VipTip(l);
		tip.setAnchorY(.8f);
		tip.setAnchorX(.7f);
		tip.setContentSize(360, 240);
		tip.setPosition(getWidth(),getHeight());
		addChild(tip);

		notePicker = picker;
		// 每一行谱的高度，与音轨数成正比
		dy = (int) (layer.getHeight() / 2 * notePicker.getMidiFile()
				.getTracks().size())+AppHelper.scale2Ios_W(50);
		// dy is half the layer height times the track count plus 50 scaled units: a 400-high layer
		// with 2 tracks gives 400 plus that margin. Scaling the bar by dy over the height makes it
		// span one row.
		seekBar.setScaleY(dy / layer.getHeight());

		// Row i sits at dy*(count-i+1), so the first block is highest; 3 blocks give rows at 4dy,
		// 3dy and 2dy.
		for (int i = 0; i < picker.sizeOfPcker(); i++) {
			NoteBlock scrollableNode = new NoteBlock(picker.getPicker(i)
					.sizeOfPcker(), t);
			BlockPicker bPicker = (BlockPicker) picker.getPicker(i);
			scrollableNode.setNotePicker(bPicker);
			scrollableNode.setAnchor(0, 1.6f);
			scrollableNode.setPosition(0, dy * (picker.sizeOfPcker() - i + 1));
			layer.addScrollableChild(scrollableNode);
			// An empty label is anchored at each row's top-left corner, beside its block.
			Label label = Label.make("");
			label.setAnchor(0, 1);
			label.setPosition(0, dy * (picker.sizeOfPcker() - i + 1));
			layer.addScrollableChild(label);
		}
		// Added with addChild rather than addScrollableChild, so it stays at the layer origin
		// instead of scrolling with the rows.
		mLabel = Label.make("", 20, null, false, layer.getWidth());
		mLabel.setAnchor(0, 0);
		mLabel.setPosition(0, 0);

		layer.addChild(mLabel);
		

		// The line pulse spans the width minus LEFT_START twice: 1920 pulses over 960 px gives 2
		// pulses per pixel.
		pulsePerPx = notePicker.getLinePulse() / (target.getWidth()-NoteLine.LEFT_START -NoteLine.LEFT_START);
		
	}
	
	private float DP(float f){
		return f;
	}

	public void onButtonClicked(int index) {

	}

	@Override
	public void onEndFling(int layerPointer) {

	}

	@Override
	public void onScrollOffsetChanged(int layerPointer) {
		try {
			ScrollableLayer.from(layerPointer);
			// Exceptions, such as an absent piano, are discarded so scrolling continues without
			// moving the bar.
			int curTime = (int) MyApp.getContext().piano.currentPulseTime+ (MyApp.getContext().piano.getTime().getQuarter()/8);
			updateSeekBar(curTime);
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onStartFling(int layerPointer) {

	}

	@Override
	public void onScrollableChildNotVisible(int layerPointer, int childPointer) {

	}
	
	
	public void updateSeekBar(int curTime){
		// x is LEFT_START plus the position inside the current row: with a line pulse of 1920, 2
		// pulses per pixel and curTime 2400, x = LEFT_START + 240.
		float x = DP(NoteLine.LEFT_START)+curTime%notePicker.getLinePulse()/pulsePerPx;
		float y = layer.getHeight()-curTime/notePicker.getLinePulse()*dy;
		// Adding the layer's scroll offset keeps the bar aligned with the scrolled rows.
		seekBar.setPosition(x, layer.getOffsetY()+y-dy);
		
		PianoMode mode = MyApp.getPianoMode();
		// Hidden in free mode, which PianoLesson.getCurrentFile selects for test files.
		if(mode == PianoMode.free)
			seekBar.setVisible(false);
		else
			seekBar.setVisible(true);
	}

	public void update() {
		int curTime = (int) MyApp.getContext().piano.currentPulseTime+(MyApp.getContext().piano.getTime().getQuarter()/8);
		// Scroll target is the row position times dy plus 20; setOffsetY runs only when this value
		// changes.
		float offy = (curTime/ notePicker.getLinePulse() * dy)+20;
		if(offy!=preY){
			preY = offy;
			layer.setOffsetY(preY);
		}
		updateSeekBar(curTime);
		
		layer.draw();
	}
	
	public Label getPrompt(){
		return mLabel;
	}


}
