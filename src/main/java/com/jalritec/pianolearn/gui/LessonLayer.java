/*
 * Builds a lesson picker: seven lesson cards side by side in a clipped, scrollable layer, with a
 * VipTip overlay near the top-right corner. Card labels come from a string array resource. Whether
 * the last card is unlocked depends on the stored VIP state, read when the layer is built.
 */
package com.jalritec.pianolearn.gui;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.widget.LessonView;
import com.jalritec.pianolearn.widget.VipTip;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.ScrollableLayer;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

public class LessonLayer extends Node implements ScrollableLayer.IScrollableLayerCallback {

	private ScrollableLayer layer;
	private VipTip tip;
	private float preY;

	public LessonLayer(final Node target, final ControlListener listener) {
		this.target = target;

		float width = target.getWidth();

		// DP returns its argument unchanged, so these sizes are in the same units as the target's.
		this.setContentSize(target.getWidth() - DP(100),
				target.getHeight() - DP(100));

		layer = ScrollableLayer.make_3(WYColor4B.make(0, 0, 0, 0));
		layer.setContentSize(target.getWidth() - DP(AppHelper.scale2Ios_W(100)),
				target.getHeight() - DP(100));
		// Clips to the target's scaled width less 100 scaled units and to its full height, so
		// cards outside that area are hidden.
		layer.setClipRect(
				WYRect.make(0, 0, target.getWidth() * target.getScaleX()
						- AppHelper.scale2Ios_W(100), target.getHeight()), true);
		layer.setAnchor(0, 0);
		layer.setPosition(0, 0);
		layer.setVertical(true);
		layer.setHorizontal(true);
		layer.setCallback(this);
		layer.setRightMargin(AppHelper.scale2Ios_W(100));
		layer.setLeftMargin(AppHelper.scale2Ios_W(50));

		this.addChild(layer);

		tip = new VipTip(listener);
		tip.setAnchorY(0.8f);
		tip.setAnchorX(0.7f);
		tip.setContentSize(360, 240);
		tip.setPosition(getWidth(), getHeight());

		addChild(tip);

		bg_ls = Texture2D.makePNG(R.drawable.lessonkuang);
		lock_ls = Texture2D.makePNG(R.drawable.lock1);
		lock_s_ls = Texture2D.makePNG(R.drawable.lock2);
		unlock_ls = Texture2D.makePNG(R.drawable.startlearn);
		
		float x = 0;

		float margin = AppHelper.scale2Ios_W(50);
		
		for (int i = 0; i < 7; i++) {

			WYPoint point = WYPoint.make(x, 0);

			// The array must hold at least seven items, and it is fetched again on each pass.
			String text = Director.getInstance().getContext().getResources()
					.getStringArray(R.array.piano_lesson_item)[i];

			LessonView convertView = new LessonView(bg_ls, lock_s_ls, lock_ls,
					unlock_ls, text);

			convertView.setAnchor(0, 0);
			convertView.setPosition(point);
			layer.addScrollableChild(convertView);
			// Card indexes are one-based: the first card gets 1.
			convertView.setIndex(i + 1);
			convertView.paid(true);

			// Cards 0 through 5 are always free. The seventh card, index 6, is free only when
			// VipKeepor reports a full purchase, and is otherwise marked unpaid.
			if (i < 5 || i < 6
					|| VipKeepor.isVipPaid(Director.getInstance().getContext())) {
				convertView.free();
			} else {
				convertView.paid(false);
			}

			// Each card starts one card width plus the margin to the right of the previous one.
			x += convertView.getWidth() + margin;

		}

	}
	

	private float DP(float i) {
		return i;
	}

	Texture2D bg_ls;
	Texture2D lock_ls;
	Texture2D lock_s_ls;
	Texture2D unlock_ls;
	private Node target;

	public void onButtonClicked(int index) {
	}

	@Override
	public void onEndFling(int arg0) {

	}

	@Override
	public void onScrollOffsetChanged(int pointer) {
		ScrollableLayer.from(pointer);
	}

	@Override
	public void onScrollableChildNotVisible(int arg0, int arg1) {

	}

	@Override
	public void onStartFling(int arg0) {

	}

}
