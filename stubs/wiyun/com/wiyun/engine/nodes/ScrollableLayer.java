/*
 * Stand-in for the WiYun engine's ScrollableLayer: a layer whose scrollable children move together
 * by an offset. Nothing renders and no fling runs; the layer holds its colour, clip, margins,
 * directions and offset, keeps the scrollable children in an inner node placed at the offset,
 * and reports offset changes to its callback.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYColor4B;

public class ScrollableLayer extends Layer {

	public interface IScrollableLayerCallback {
		void onScrollOffsetChanged(int layerPointer);

		void onStartFling(int layerPointer);

		void onEndFling(int layerPointer);

		void onScrollableChildNotVisible(int layerPointer, int childPointer);
	}

	private final WYColor4B color;
	private final Node content = new Node();
	private boolean vertical;
	private boolean horizontal;
	private float leftMargin;
	private float rightMargin;
	private float bottomMargin;
	private IScrollableLayerCallback callback;

	protected ScrollableLayer(WYColor4B color) {
		this.color = color;
		addChild(content);
	}

	public static ScrollableLayer make_3(WYColor4B color) {
		return new ScrollableLayer(color);
	}

	public static ScrollableLayer from(int pointer) {
		return (ScrollableLayer) fromPointer(pointer);
	}

	public void addScrollableChild(Node child) {
		content.addChild(child);
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	public void setLeftMargin(float margin) {
		leftMargin = margin;
	}

	public void setRightMargin(float margin) {
		rightMargin = margin;
	}

	public void setBottomMargin(float margin) {
		bottomMargin = margin;
	}

	public void setCallback(IScrollableLayerCallback callback) {
		this.callback = callback;
	}

	public void setOffsetY(float offset) {
		content.positionY = offset;
		offsetChanged();
	}

	public float getOffsetX() {
		return content.positionX;
	}

	public float getOffsetY() {
		return content.positionY;
	}

	private void offsetChanged() {
		if (callback != null) {
			callback.onScrollOffsetChanged(getPointer());
		}
	}
}
