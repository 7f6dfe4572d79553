/*
 * Replacement for the SectorProgressView library (com.timqi.sectorprogressview): a circle whose
 * filled pie sector, clockwise from the top, shows a percentage (0 to 100).
 */
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SectorProgressView extends View {

	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private float mPercent;

	public SectorProgressView(Context context) {
		this(context, null);
	}

	public SectorProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These colours are fixed, and attrs only reach View, unlike the library, which also takes
		// its colours, percent and start angle from XML attributes.
		mBackgroundPaint.setColor(0x66FFFFFF);
		mSectorPaint.setColor(Color.WHITE);
	}

	public void setPercent(float percent) {
		mPercent = Math.max(0f, Math.min(100f, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		float left = getPaddingLeft() + (width - size) / 2;
		float top = getPaddingTop() + (height - size) / 2;
		mOval.set(left, top, left + size, top + size);
		canvas.drawOval(mOval, mBackgroundPaint);
		canvas.drawArc(mOval, -90f, 360f * mPercent / 100f, true, mSectorPaint);
	}
}
