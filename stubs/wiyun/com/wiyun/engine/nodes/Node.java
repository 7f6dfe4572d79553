/*
 * Stand-in for the WiYun engine's scene-graph node (com.wiyun.engine.nodes.Node). Nothing renders:
 * a node holds its children (with z and tag), parent, position, anchor, size, scale, rotation,
 * visibility, tag and running actions, so that a run can read them back.
 */
package com.wiyun.engine.nodes;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.wiyun.engine.actions.Action;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Node {

	/** Marker a node implements to say it draws see-through. */
	public interface ITransparent {
	}

	/** The project only passes this listener through; it declares no callback. */
	public interface IPositionListener {
	}

	private static final AtomicInteger NEXT_POINTER = new AtomicInteger(1);
	private static final Map<Integer, WeakReference<Node>> POINTERS = new ConcurrentHashMap<Integer, WeakReference<Node>>();

	private final int pointer;
	Node parent;
	final CopyOnWriteArrayList<Node> children = new CopyOnWriteArrayList<Node>();
	int zOrder;
	int tag = -1;
	float positionX;
	float positionY;
	float anchorX;
	float anchorY;
	float width;
	float height;
	float scaleX = 1;
	float scaleY = 1;
	float rotation;
	boolean visible = true;
	boolean touchEnabled;
	boolean relativeAnchorPoint;
	boolean noDraw;
	boolean running;
	WYRect clipRect;
	private INodeVirtualMethods virtualMethods;
	private IPositionListener positionListener;
	// running actions with the uptime at which each was started
	private final Map<Action, Long> actions = new LinkedHashMap<Action, Long>();

	public Node() {
		pointer = NEXT_POINTER.getAndIncrement();
		POINTERS.put(pointer, new WeakReference<Node>(this));
	}

	/** The engine-side handle of this node, as the callbacks and getChildPointer report it. */
	public int getPointer() {
		return pointer;
	}

	static Node fromPointer(int pointer) {
		WeakReference<Node> ref = POINTERS.get(pointer);
		return ref == null ? null : ref.get();
	}

	// ---- tree ----

	public void addChild(Node child) {
		addChild(child, child.zOrder, child.tag);
	}

	public void addChild(Node child, int z) {
		addChild(child, z, child.tag);
	}

	public void addChild(Node child, int z, int tag) {
		child.zOrder = z;
		child.tag = tag;
		child.parent = this;
		// children stay sorted by z; equal z keeps the order of adding
		int index = children.size();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).zOrder > z) {
				index = i;
				break;
			}
		}
		children.add(index, child);
		if (running) {
			child.enter();
		}
	}

	public void removeChild(Node child, boolean cleanup) {
		if (!children.remove(child)) {
			return;
		}
		if (child.running) {
			child.exit();
		}
		if (cleanup) {
			child.stopAllActions(true);
		}
		child.parent = null;
	}

	public Node getParent() {
		return parent;
	}

	/** Children in drawing order (by z). */
	public List<Node> getChildren() {
		return new ArrayList<Node>(children);
	}

	public int getChildPointer(int tag) {
		for (Node child : children) {
			if (child.tag == tag) {
				return child.pointer;
			}
		}
		return 0;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	void enter() {
		running = true;
		if (virtualMethods != null) {
			virtualMethods.jOnEnter();
		}
		for (Node child : children) {
			child.enter();
		}
		if (virtualMethods != null) {
			virtualMethods.jOnEnterTransitionDidFinish();
		}
	}

	void exit() {
		for (Node child : children) {
			child.exit();
		}
		running = false;
		if (virtualMethods != null) {
			virtualMethods.jOnExit();
		}
	}

	// ---- geometry ----

	public void setPosition(float x, float y) {
		positionX = x;
		positionY = y;
	}

	public void setPosition(WYPoint position) {
		positionX = position.x;
		positionY = position.y;
	}

	public float getPositionX() {
		return positionX;
	}

	public float getPositionY() {
		return positionY;
	}

	public void setPositionListener(IPositionListener listener) {
		positionListener = listener;
	}

	public void setAnchor(float x, float y) {
		anchorX = x;
		anchorY = y;
	}

	public void setAnchorX(float x) {
		anchorX = x;
	}

	public void setAnchorY(float y) {
		anchorY = y;
	}

	public float getAnchorX() {
		return anchorX;
	}

	public float getAnchorY() {
		return anchorY;
	}

	/**
	 * True: the anchor point sits at the position. False: the node's corner sits at the position
	 * and the anchor is only the centre of scale and rotation.
	 */
	public void setRelativeAnchorPoint(boolean relative) {
		relativeAnchorPoint = relative;
	}

	public void setContentSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setScale(float scale) {
		scaleX = scale;
		scaleY = scale;
	}

	public void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public void setScaleX(float x) {
		scaleX = x;
	}

	public void setScaleY(float y) {
		scaleY = y;
	}

	/** Multiplies the current scale by the factor. */
	public void scale(float factor) {
		scaleX *= factor;
		scaleY *= factor;
	}

	public float getScale() {
		return scaleX;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	/** Degrees, clockwise. */
	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public void setClipRect(WYRect rect, boolean inWorld) {
		clipRect = rect;
	}

	public WYRect getClipRect() {
		return clipRect;
	}

	/** This node's own box (0, 0, width, height) mapped into the coordinates of the root. */
	public WYRect getBoundingBoxRelativeToWorld() {
		float[][] corners = { { 0, 0 }, { width, 0 }, { 0, height }, { width, height } };
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] p : corners) {
			for (Node n = this; n != null; n = n.parent) {
				n.toParent(p);
			}
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		return WYRect.make(minX, minY, maxX - minX, maxY - minY);
	}

	/** Maps a point of this node's space into its parent's space. */
	private void toParent(float[] p) {
		float ax = anchorX * width;
		float ay = anchorY * height;
		float x = (p[0] - ax) * scaleX;
		float y = (p[1] - ay) * scaleY;
		if (rotation != 0) {
			double r = Math.toRadians(rotation);
			float c = (float) Math.cos(r);
			float s = (float) Math.sin(r);
			float rx = x * c + y * s;
			float ry = -x * s + y * c;
			x = rx;
			y = ry;
		}
		x += positionX;
		y += positionY;
		if (!relativeAnchorPoint) {
			x += ax;
			y += ay;
		}
		p[0] = x;
		p[1] = y;
	}

	// ---- state ----

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setNoDraw(boolean noDraw) {
		this.noDraw = noDraw;
	}

	public void setJavaVirtualMethods(INodeVirtualMethods methods) {
		virtualMethods = methods;
	}

	/** Memory is Java's here: nothing to hand back to the engine. */
	public Node autoRelease() {
		return this;
	}

	public Node autoRelease(boolean includeChildren) {
		return this;
	}

	/** Nothing renders. */
	public void draw() {
	}

	// ---- actions: held, not played ----

	public void runAction(Action action) {
		synchronized (actions) {
			actions.put(action, SystemClock.uptimeMillis());
		}
	}

	public void stopAllActions() {
		synchronized (actions) {
			actions.clear();
		}
	}

	public void stopAllActions(boolean includeChildren) {
		stopAllActions();
		if (includeChildren) {
			for (Node child : children) {
				child.stopAllActions(true);
			}
		}
	}

	/** An action counts as running until its duration has passed since it was started. */
	public boolean hasRunningAction() {
		return !getRunningActions().isEmpty();
	}

	public List<Action> getRunningActions() {
		long now = SystemClock.uptimeMillis();
		synchronized (actions) {
			Iterator<Map.Entry<Action, Long>> it = actions.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Action, Long> e = it.next();
				if (now - e.getValue() >= e.getKey().getDuration() * 1000) {
					it.remove();
				}
			}
			return new ArrayList<Action>(actions.keySet());
		}
	}

	// ---- touches: overridden by nodes that take them; the Director calls these ----

	public boolean wyTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesCancelled(MotionEvent event) {
		return false;
	}
}
