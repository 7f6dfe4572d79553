/*
 * Stand-in for the WiYun engine's Label: a node showing one line (or wrapped lines) of text.
 * Nothing renders; the label holds its text, font size, font, colour and alignment, and takes
 * the size its text measures at that font size.
 */
package com.wiyun.engine.nodes;

import android.graphics.Paint;

import com.wiyun.engine.types.WYColor3B;

public class Label extends Node {

	private static final float DEFAULT_FONT_SIZE = 16;

	private String text;
	private final float fontSize;
	private final String fontPath;
	private final float lineWidth;
	private WYColor3B color = WYColor3B.make(255, 255, 255);
	private int alignment;

	protected Label(String text, float fontSize, String fontPath, float lineWidth) {
		this.fontSize = fontSize;
		this.fontPath = fontPath;
		this.lineWidth = lineWidth;
		anchorX = 0.5f;
		anchorY = 0.5f;
		relativeAnchorPoint = true;
		setText(text);
	}

	public static Label make(String text) {
		return new Label(text, DEFAULT_FONT_SIZE, null, 0);
	}

	public static Label make(String text, float fontSize) {
		return new Label(text, fontSize, null, 0);
	}

	public static Label make(String text, float fontSize, String fontPath, boolean smooth, float lineWidth) {
		return new Label(text, fontSize, fontPath, lineWidth);
	}

	public void setText(String text) {
		this.text = text;
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		float textWidth = text == null ? 0 : paint.measureText(text);
		int lines = 1;
		if (lineWidth > 0 && textWidth > lineWidth) {
			lines = (int) Math.ceil(textWidth / lineWidth);
			textWidth = lineWidth;
		}
		width = textWidth;
		height = fontSize * lines;
	}

	public String getText() {
		return text;
	}

	public void setColor(WYColor3B color) {
		this.color = color;
	}

	public WYColor3B getColor() {
		return color;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	@Override
	public String toString() {
		return "Label(" + text + ")";
	}
}
