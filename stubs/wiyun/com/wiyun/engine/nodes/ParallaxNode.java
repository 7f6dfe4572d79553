/*
 * Stand-in for the WiYun engine's ParallaxNode: children that move by their own ratio of a shared
 * offset, kept within min/max. Nothing renders and no fling runs; a fling's velocity is held.
 */
package com.wiyun.engine.nodes;

import java.util.HashMap;
import java.util.Map;

public class ParallaxNode extends Node {

	private final Map<Node, float[]> ratios = new HashMap<Node, float[]>();
	private float offsetX;
	private float offsetY;
	private float minX = -Float.MAX_VALUE;
	private float maxX = Float.MAX_VALUE;
	private float minY = -Float.MAX_VALUE;
	private float maxY = Float.MAX_VALUE;
	private float flingVelocityX;
	private float flingVelocityY;

	protected ParallaxNode() {
	}

	public static ParallaxNode make() {
		return new ParallaxNode();
	}

	public static ParallaxNode from_2(int pointer) {
		return (ParallaxNode) fromPointer(pointer);
	}

	/** The child's current position is its place at offset zero. */
	public void addChild(Node child, int z, float ratioX, float ratioY) {
		ratios.put(child, new float[] { ratioX, ratioY, child.positionX, child.positionY });
		addChild(child, z);
	}

	public void setMinX(float minX) {
		this.minX = minX;
	}

	public void setMaxX(float maxX) {
		this.maxX = maxX;
	}

	public void setMinY(float minY) {
		this.minY = minY;
	}

	public void setMaxY(float maxY) {
		this.maxY = maxY;
	}

	public void offsetBy(float dx, float dy) {
		offsetX = Math.max(minX, Math.min(maxX, offsetX + dx));
		offsetY = Math.max(minY, Math.min(maxY, offsetY + dy));
		for (Map.Entry<Node, float[]> e : ratios.entrySet()) {
			float[] r = e.getValue();
			e.getKey().setPosition(r[2] + offsetX * r[0], r[3] + offsetY * r[1]);
		}
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void fling(float velocityX, float velocityY) {
		flingVelocityX = velocityX;
		flingVelocityY = velocityY;
	}

	public void stopFling() {
		flingVelocityX = 0;
		flingVelocityY = 0;
	}
}
