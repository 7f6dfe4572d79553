/*
 * Replacement for the PhotoView fork's PhotoViewAttacherEx (com.fanhl.photoview): the served
 * PhotoViewAttacher plus the CROP_TOP scale type (the image fills the width, top edge at the top)
 * and, for a vertically scrolling parent, handing drags to the parent at the top and bottom edges.
 */
package com.fanhl.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * applyCropTop resets the matrix, scales the fitted rect to the view width and moves its top-left
 * to the origin, raising the maximum scale if needed; onGlobalLayout reapplies it after bounds
 * change. onDrag lets the parent intercept one-finger drags down at the top, up at the bottom, or
 * when the image fits vertically.
 */
public class PhotoViewAttacherEx extends PhotoViewAttacher {

	public enum ScaleTypeEx {
		CROP_TOP
	}

	private ScaleTypeEx mScaleTypeEx;
	private boolean mParentIsVertical;
	private boolean mMultiTouch;
	private int mCropLeft, mCropTop, mCropRight, mCropBottom;

	public PhotoViewAttacherEx(ImageView imageView) {
		super(imageView);
	}

	public void setScaleType(ScaleTypeEx scaleType) {
		mScaleTypeEx = scaleType;
		applyCropTop();
	}

	public void setParentIsVertical(boolean parentIsVertical) {
		mParentIsVertical = parentIsVertical;
	}

	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		ImageView imageView = getImageView();
		// The base matrix (and with it the crop) is reset whenever the view's bounds change.
		if (mScaleTypeEx == ScaleTypeEx.CROP_TOP && imageView != null
				&& (imageView.getLeft() != mCropLeft || imageView.getTop() != mCropTop
						|| imageView.getRight() != mCropRight || imageView.getBottom() != mCropBottom)) {
			applyCropTop();
		}
	}

	private void applyCropTop() {
		ImageView imageView = getImageView();
		if (mScaleTypeEx != ScaleTypeEx.CROP_TOP || imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		if (drawable == null || viewWidth <= 0) {
			return;
		}
		mCropLeft = imageView.getLeft();
		mCropTop = imageView.getTop();
		mCropRight = imageView.getRight();
		mCropBottom = imageView.getBottom();

		setDisplayMatrix(new Matrix());
		RectF fitted = getDisplayRect();
		if (fitted == null || fitted.width() <= 0) {
			return;
		}
		float scale = viewWidth / fitted.width();
		if (scale > getMaximumScale()) {
			setMaximumScale(scale);
		}
		Matrix crop = new Matrix();
		crop.setScale(scale, scale);
		crop.postTranslate(-fitted.left * scale, -fitted.top * scale);
		setDisplayMatrix(crop);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		mMultiTouch = ev.getPointerCount() > 1;
		return super.onTouch(v, ev);
	}

	@Override
	public void onDrag(float dx, float dy) {
		super.onDrag(dx, dy);
		if (!mParentIsVertical || mMultiTouch) {
			return;
		}
		ImageView imageView = getImageView();
		RectF rect = getDisplayRect();
		if (imageView == null || rect == null || imageView.getParent() == null) {
			return;
		}
		ViewParent parent = imageView.getParent();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		boolean atTop = rect.top >= -0.5f;
		boolean atBottom = rect.bottom <= viewHeight + 0.5f;
		boolean toParent = (atTop && atBottom) || (atTop && dy >= 1f) || (atBottom && dy <= -1f);
		parent.requestDisallowInterceptTouchEvent(!toParent);
	}
}
