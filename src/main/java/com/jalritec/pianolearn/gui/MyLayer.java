/*
 * Shows a horizontally scrolling parallax strip in the upper part of the window and drives it from
 * touches. A press stops any running fling and records the point, each move shifts the strip by
 * the horizontal distance since the last point, and a fling hands its velocity to the parallax
 * node. Touches whose Android y lies below layerHeight are declined with false so other handlers
 * can take them.
 */
package com.jalritec.pianolearn.gui;

import android.view.MotionEvent;

import com.jalritec.pianolearn.R;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.ParallaxNode;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.TiledSprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.ResolutionIndependent;

public class MyLayer extends Layer {
	private int side;
	private int layerHeight;// 整体高度
	WYPoint previousLocation;
	static final int TAG_PARALLAX = 1;
	
	public MyLayer() {
		// 允许接收触摸回调
		setTouchEnabled(true);

		Director.getInstance().getWindowSize();
		WYSize size = Director.getInstance().getWindowSize();
		side = (int) (size.width / 10);
		// The upper 0.65625 of the window is the touch area; for example, a 640-pixel-tall window
		// gives 420.
		layerHeight = (int) (size.height * 0.65625f);
		Sprite bgSprite = Sprite.make(R.drawable.ic_launcher);
		bgSprite.setAnchor(0, 0);
		// Anchor (0,0) with x at the window width starts the sprite just off the right edge. A GL
		// y of height minus layerHeight puts its bottom at the lower border of the touch area.
		bgSprite.setPosition(size.width, size.height - layerHeight);
		TiledSprite blackBlood = TiledSprite.make(Texture2D.makePNG(R.drawable.blackbood));
		blackBlood.setContentSize(size.width, ResolutionIndependent.resolveDp(115));
		blackBlood.setTileDirection(true, false);
		blackBlood.setAnchor(0, 0);
		blackBlood.setPosition(0, size.height - layerHeight);

		ParallaxNode paralaxNode = ParallaxNode.make();
		// Only X scrolls, from 0 back to twice the window width to the left; the zero Y range
		// keeps the node from moving vertically.
		paralaxNode.setMaxX(0);
		paralaxNode.setMinX(-(int) size.width * 2);
		paralaxNode.setMinY(0);
		paralaxNode.setMaxY(0);

		paralaxNode.addChild(blackBlood, -1, 1.0f, 1.0f);
		// Ratio 2.0 makes this sprite move twice as far as the tiled band for the same offset.
		paralaxNode.addChild(bgSprite, 2, 2.0f, 2.0f);

		addChild(paralaxNode, 0, TAG_PARALLAX);

		setGestureEnabled(true);
	}

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		if(event.getY()>layerHeight){
			return false;
		}else{
			previousLocation = WYPoint.make(event.getX(), event.getY());
			ParallaxNode paralaxNode = (ParallaxNode) ParallaxNode
					.from_2(getChildPointer(TAG_PARALLAX));
			// Stopping the fling lets a new drag take over from a strip that is still coasting.
			paralaxNode.stopFling();
		}
		return true;
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {
		if(event.getY()>layerHeight){
			return false;
		}
		return true;
	}

	@Override
	public boolean wyTouchesCancelled(MotionEvent event) {
		if(event.getY()>layerHeight){
			
		}
		return false;
	}

	@Override
	public boolean wyTouchesMoved(MotionEvent event) {
		if(event.getY()>layerHeight){
			return false;
		}else{
			WYPoint diff = WYPoint.makeZero();
			WYPoint touchLocation = WYPoint.make(event.getX(), event.getY());
			WYPoint newGLLocation = Director.getInstance().convertToGL(
					touchLocation.x, touchLocation.y);
			WYPoint previousGLLocation = Director.getInstance().convertToGL(
					previousLocation.x, previousLocation.y);
			diff.x = newGLLocation.x - previousGLLocation.x;
			diff.y = newGLLocation.y - previousGLLocation.y;

			ParallaxNode paralaxNode = (ParallaxNode) ParallaxNode
					.from_2(getChildPointer(TAG_PARALLAX));
			// Only the x difference is applied. Storing the raw touch point afterwards makes each
			// move's delta relative to the previous move.
			paralaxNode.offsetBy(diff.x, 0);

			previousLocation = touchLocation;
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getY() > layerHeight) {
			return false;
		} else {
			ParallaxNode paralaxNode = (ParallaxNode) ParallaxNode
					.from_2(getChildPointer(TAG_PARALLAX));
			paralaxNode.fling(velocityX, velocityY);
		}
		return true;
	}
}
