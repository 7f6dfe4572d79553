/*
 * Stands in for the Fresco sample app's InstrumentedDraweeView: a SimpleDraweeView whose
 * getListener() gives the controller listener that times each image request and logs its outcome.
 */
package com.facebook.fresco.sample.instrumentation;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class InstrumentedDraweeView extends SimpleDraweeView {

	private static final String TAG = "InstrumentedDraweeView";

	private final ControllerListener<Object> mListener = new BaseControllerListener<Object>() {

		private long mSubmitTime;

		@Override
		public void onSubmit(String id, Object callerContext) {
			mSubmitTime = SystemClock.uptimeMillis();
		}

		@Override
		public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
			Log.d(TAG, id + " loaded in " + (SystemClock.uptimeMillis() - mSubmitTime) + " ms");
		}

		@Override
		public void onFailure(String id, Throwable throwable) {
			Log.d(TAG, id + " failed after " + (SystemClock.uptimeMillis() - mSubmitTime) + " ms", throwable);
		}
	};

	public InstrumentedDraweeView(Context context) {
		super(context);
	}

	public InstrumentedDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControllerListener<Object> getListener() {
		return mListener;
	}
}
