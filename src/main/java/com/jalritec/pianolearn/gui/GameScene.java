/*
 * Runs a drag-and-drop puzzle in which four tilted key sprites must each be dropped so that one of
 * their two target points lies inside them. A touch begin picks the key under the finger and touch
 * moves drag it. The touch end either snaps the key upright onto the matched point or sends it
 * back to its start. The answer counter drops for each placed key, and at zero the touch end
 * notifies MakePianoCompletListener.
 */
package com.jalritec.pianolearn.gui;

import android.view.MotionEvent;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

import java.util.ArrayList;

public class GameScene extends Scene {
	MakePianoCompletListener makePianoCompletListener;

	public void setMakePianoCompletListener(
			MakePianoCompletListener makePianoCompletListener) {
		this.makePianoCompletListener = makePianoCompletListener;
	}

	ArrayList<DragSprite> dragSprites;
	private static final int NUM_ANSWER = 4;
	int answer = NUM_ANSWER;
	private float ax;
	private float ay;
	int x;

	WYPoint[] wyPoints;

	DragSprite currDragSprite;

	Texture2D dkeyTexture1;
	Texture2D dkeyTexture2;

	public GameScene() {
		// Targets sit at one sixth of the height, at 1.5, 5, 8.5 and 12 fourteenths of the width,
		// e.g. 150, 500, 850 and 1200 on a 1400-wide scene.
		ay = getHeight() * 1 / 6f;
		ax = getWidth() * 1 / 14f;
		float[] devide = { 1.5f, 5, 8.5f, 12 };
		wyPoints = new WYPoint[] { WYPoint.make(ax * devide[0], ay),
				WYPoint.make(ax * devide[1], ay),
				WYPoint.make(ax * devide[2], ay),
				WYPoint.make(ax * devide[3], ay) };
		Sprite bg = Sprite.make(R.drawable.bg);

		addChild(bg);
		bg.setPosition(getWidth() / 2, getHeight() / 2);

		AppHelper.scale2Parent(bg);

		dkeyTexture1 = Texture2D.makePNG(R.drawable.dkey1);
		dkeyTexture2 = Texture2D.makePNG(R.drawable.dkey2);

		addBoard(0, dkeyTexture1);
		addBoard(1, dkeyTexture2);
		addBoard(2, dkeyTexture1);
		addBoard(3, dkeyTexture2);

		setTouchEnabled(true);

	}

	private void addBoard(int tag, Texture2D keyTexture2) {
		DragSprite s = new DragSprite(keyTexture2);
		AppHelper.fitTarget(s, this);
		s.setRotation((float) (Math.random() * 180 - 90));

		// x counts calls, so the keys start at 1/5, 2/5, 3/5 and 4/5 of the width, two thirds of
		// the way up.
		s.setPrePosition(((1 + x++) / 5f) * getWidth(), 2f / 3f * getHeight());

		addChild(s, tag, tag);

		// Key t accepts points t and t+2, wrapping to 0 past 3: key 0 gets 0 and 2, key 1 gets 1
		// and 3, key 2 gets 2 and 0, key 3 gets 3 and 0. These arrays share the wyPoints objects,
		// so a point taken by one key is taken for every key.
		WYPoint[] point = new WYPoint[] { wyPoints[tag], null };
		tag += 2;
		if (tag > 3) {
			tag = 0;
		}
		point[1] = wyPoints[tag];

		s.setPoint(point);

		if (dragSprites == null) {
			dragSprites = new ArrayList<GameScene.DragSprite>();
		}
		dragSprites.add(s);
	}

	class DragSprite extends Sprite {
		WYPoint[] point;
		private boolean right;
		WYPoint prePoint;

		protected DragSprite(Texture2D tex) {
			super(tex);
			setTouchEnabled(true);
		}

		public void setPrePosition(float x, float y) {

			setPosition(prePoint = WYPoint.make(x, y));
		}

		public void setPoint(WYPoint... point) {
			this.point = point;

		}

		private void reset() {
			right = false;
			setPosition(prePoint);
		}

		private void fitAnswer(int i) {
			setPosition(point[i]);
			this.setRotation(0);
		}

		public void check() {
			if (!right) {
				boolean b = false;
				// A point is hit when it lies inside the key's world bounding box; the first hit
				// wins.
				for (int i = 0; i < point.length; i++) {
					if (isPointIn(point[i])) {
						b = true;
						fitAnswer(i);
						// move the taken slot out of reach so no other key can snap to it
						point[i].x = Integer.MAX_VALUE;
						right = true;
						answer--;
						break;
					}
				}
				if (!b) {
					reset();
				}

			}

		}

		public boolean isPointIn(WYPoint point) {
			WYRect tempRect = getBoundingBoxRelativeToWorld();
			return tempRect.containsPoint(point);
		}

		public boolean isPointIn(MotionEvent event) {

			// Android's y grows downward, so it is flipped against the window height into engine
			// coordinates.
			WYPoint point = WYPoint.make(event.getX(),
					Director.getInstance().getWindowSize().height
							- event.getY());
			return isPointIn(point);

		}

		public boolean drag(MotionEvent event) {
			if (!right) {
				// The key follows only while the touch stays inside its bounds, so a move that
				// leaves those bounds stops the drag.
				if (isPointIn(event)) {
					WYPoint point = WYPoint.make(event.getX(), Director
							.getInstance().getWindowSize().height
							- event.getY());
					this.setPosition(point);
					return true;
				}

			}

			return false;
		}

	}

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		if (currDragSprite == null) {
			// The loop does not stop at a hit, so among overlapping keys the last one in the list
			// is chosen. All four keys must exist.
			for (int i = 0; i < NUM_ANSWER; i++) {
				if (dragSprites.get(i).isPointIn(event)) {
					currDragSprite = dragSprites.get(i);

				}
			}
		}

		return super.wyTouchesBegan(event);
	}

	@Override
	public boolean wyTouchesMoved(MotionEvent event) {
		if (currDragSprite != null) {
			currDragSprite.drag(event);
		}
		return super.wyTouchesMoved(event);
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {
		if (currDragSprite != null) {
			currDragSprite.check();
		}

		if (answer == 0 && makePianoCompletListener != null) {
			makePianoCompletListener.OnComplet();
		}
		// Cleared after every touch end, so the next touch picks a key afresh.
		currDragSprite = null;
		return super.wyTouchesEnded(event);
	}

	public interface MakePianoCompletListener {
		void OnComplet();
	}

}
