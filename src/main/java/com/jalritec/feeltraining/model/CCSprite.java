/*
 * Wraps an engine Sprite in a Node so that one object holds the sprite, a prebuilt action, a tap
 * rectangle and a sound player. The setAction* methods only build an action tree into mAction;
 * nothing moves until one of the runAction variants plays it on the inner sprite, so a build call
 * must come before a run call. Position, scale, anchor and size calls are forwarded to the inner
 * sprite, while the wrapper node keeps its own transform. Touch helpers test a point against the
 * sprite's world bounds or against mRect, then run the action or play the sound. When the node
 * leaves the scene, jOnExit stops actions, frees the player and schedules texture removal; the
 * director lifecycle callbacks reset the player on pause.
 */
package com.jalritec.feeltraining.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.FadeIn;
import com.wiyun.engine.actions.FadeOut;
import com.wiyun.engine.actions.FiniteTimeAction;
import com.wiyun.engine.actions.Hide;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.JumpBy;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.Repeat;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.actions.RotateBy;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.actions.Show;
import com.wiyun.engine.actions.Spawn;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Scheduler;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.Timer;
import com.wiyun.engine.opengl.TextureManager;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

import java.io.IOException;
import java.util.Random;

public class CCSprite extends Node implements Node.ITransparent,
		Animation.IAnimationCallback, INodeVirtualMethods,
		Director.IDirectorLifecycleListener {

	/**
	 * The visible child; every forwarded getter and setter and every runAction acts on this
	 * sprite, not on the wrapper node.
	 */
	public Sprite mSprite;
	/**
	 * Action tree built by the latest setAction* or setAction call; each builder replaces it, and
	 * it stays null until one of them runs.
	 */
	public Action mAction;
	/**
	 * Tap area used by the *InRect methods; it stays null until setRectFromgx or direct
	 * assignment, and a null rectangle makes every point test fail.
	 */
	public WYRect mRect;
	/**
	 * Set only by setAudioManagerForce; when true, playSound starts the player without asking
	 * MyApp.isReadOver().
	 */
	private boolean force = false;
	/**
	 * Set in jOnExit after the player is released, so onDirectorPaused never calls stop or prepare
	 * on a released player.
	 */
	private boolean released = false;

	/**
	 * Registers for director events but creates no inner sprite, so methods that use mSprite
	 * cannot run on an object built this way.
	 */
	private CCSprite() {
		Director.getInstance().addLifecycleListener(this);
	}

	public void setAction(Action action) {
		mAction = action;
	}

	public CCSprite(int mainID) {
		this(mainID, true);
	}

	public CCSprite(int mainId, boolean _isGX) {
		// Routes the engine's native callbacks (jOnEnter, jOnExit, jDraw) to this object; without
		// it jOnExit cleanup would not run.
		setJavaVirtualMethods(this);
		Director.getInstance().addLifecycleListener(this);
		// Recorded so jOnExit knows which texture to remove; an id of 0 skips texture removal.
		resIdTexture = mainId;
		mSprite = Sprite.make(mainId);
		mSprite.setRelativeAnchorPoint(true);
		this.setRelativeAnchorPoint(true);
		addChild(mSprite);
	}

	public void fitTarget(Node node) {
		// Resets to 1 first and then copies the node's x and y scale onto the inner sprite; a null
		// node leaves the scale unchanged.
		if (node != null) {
			reSetScale();
			setScale(node.getScaleX(), node.getScaleY());
		}
	}

	public void reSetScale() {
		setScale(1, 1);
	}

	/**
	 * 恢复目标的比例，传递进来的参数是过大的对象
	 * 
	 * @param node
	 */
	public void reverseTarget(Node node) {
		if (node != null) {
			// Applies the inverse of the node's scale so a child of an enlarged node shows at its
			// natural size; a node scaled 2 by 4 gives 0.5 by 0.25.
			setScale(1 / node.getScaleX(), 1 / node.getScaleY());
		}
	}

	int resIdTexture;

	public CCSprite(Scene scene, int mainId) {
		setJavaVirtualMethods(this);
		Director.getInstance().addLifecycleListener(this);
		resIdTexture = mainId;
		mSprite = Sprite.make(mainId);
		mSprite.setRelativeAnchorPoint(true);
		this.setRelativeAnchorPoint(true);
		addChild(mSprite);
	}

	/**
	 * When interrupte is false and the sprite already has a running action, the call is ignored;
	 * otherwise running actions are stopped before mAction starts.
	 */
	public void runAction(boolean interrupte) {
		if (mAction != null) {
			if (interrupte || !mSprite.hasRunningAction()) {
				mSprite.stopAllActions();
				mSprite.runAction(mAction);
			}
		}
	}

	public void runAction(Action.Callback callback, boolean interrupte) {
		if (mAction != null) {
			if (interrupte || !mSprite.hasRunningAction()) {
				mSprite.stopAllActions();
				mSprite.runAction(mAction);
				// The callback is attached after the action has started, and only when the action
				// actually starts.
				mAction.setCallback(callback);
			}
		}
	}

	public void runAction() {
		runAction(true);
	}

	public void runAction(Action.Callback callback) {
		runAction(callback, true);
	}

	public void runActionIfPointIn(MotionEvent screenPt) {
		if (isPointIn(screenPt)) {
			runAction();
		}
	}

	public void runActionIfPointIn(WYPoint clickPt) {
		if (isPointIn(clickPt)) {
			runAction();
		}
	}

	public void playSoundIfPointIn(WYPoint clickPt) {
		if (isPointIn(clickPt)) {
			playSound();
		}
	}

	/**
	 * Plays through playSoundFource, so a hit here ignores both the force flag and the
	 * MyApp.isReadOver() check; returns whether the point hit the sprite.
	 */
	public boolean playSoundIfPointIn(MotionEvent screenPt) {
		if (isPointIn(screenPt)) {
			playSoundFource();
			return true;
		}
		return false;
	}

	public boolean isPointIn(WYPoint clickPt) {
		// Uses the inner sprite's world bounding box, so the point must already be in world
		// coordinates with y growing upward.
		WYRect controlRect = mSprite.getBoundingBoxRelativeToWorld();
		if (controlRect.containsPoint(clickPt))
			return true;
		else
			return false;
	}

	public boolean isPointIn(MotionEvent screenPt) {
		// Android touch y grows downward from the top while the engine's y grows upward; with a
		// window height of 800, a touch at y 100 becomes 700.
		WYPoint clickPt = WYPoint.make(screenPt.getX(), Director.getInstance()
				.getWindowSize().height - screenPt.getY());
		WYRect controlRect = mSprite.getBoundingBoxRelativeToWorld();
		if (controlRect.containsPoint(clickPt))
			return true;
		else
			return false;
	}

	public void runActionIfPointInRect(WYPoint clickPt) {
		if (isPointInRect(clickPt)) {
			runAction();
		}
	}

	public void playSoundIfPointInRect(WYPoint clickPt) {
		if (isPointInRect(clickPt)) {
			playSound();
		}
	}

	/**
	 * Unlike isPointIn, this tests the fixed mRect, not the sprite's current bounds, so the area
	 * does not follow the sprite when it moves.
	 */
	private boolean isPointInRect(WYPoint clickPt) {
		if (mRect != null && mRect.containsPoint(clickPt))
			return true;
		else
			return false;
	}

	public MediaPlayer mMediaPlayer;

	/**
	 * Requires setAudioManager or setAudioManagerForce to have been called first, since
	 * mMediaPlayer is only created there.
	 */
	public void playSound() {
		if (force) {
			mMediaPlayer.start();
		} else {
			if (MyApp.isReadOver()) {
				mMediaPlayer.start();
			}
		}
	}

	public void playSoundFource() {
		mMediaPlayer.start();
	}

	// scale表示窗口相对于Sprite的比例，0-1,从Sprite的中心开始计算
	public WYRect getRectOfSprite(Sprite sprite, float scale) {
		WYRect returnRect;
		// Offset from the anchor to the corner of a centered window, as a fraction of the size;
		// with anchor 0.5 and scale 0.5 it is (0.5 - 0.25) - 0.5 = -0.25.
		float xOfRect = (0.5f - scale / 2) - sprite.getAnchorX();
		float yOfRect = (0.5f - scale / 2) - sprite.getAnchorY();
		// Continuing the example, a 200-wide sprite at x 100 gives m = 100 - 50 = 50 and w = 100,
		// a window from 50 to 150 centered on the sprite.
		float m = sprite.getPositionX() + sprite.getWidth() * xOfRect;
		float n = sprite.getPositionY() + sprite.getHeight() * yOfRect;
		float w = scale * sprite.getWidth();
		float h = scale * sprite.getHeight();
		returnRect = WYRect.make(m, n, w, h);
		return returnRect;
	};

	/**
	 * Builds one cycle of 10 pixels left and back, then 10 pixels right and back, each leg taking
	 * interval seconds; the net move of a cycle is zero, and it repeats repeat times.
	 */
	public void setActionLeftAndRight(float interval, int repeat) {
		IntervalAction from = (IntervalAction) MoveBy.make(interval, -10f, 0f)
				.autoRelease();
		IntervalAction fromBack = (IntervalAction) from.reverse().autoRelease();

		IntervalAction to = (IntervalAction) MoveBy.make(interval, 10f, 0f)
				.autoRelease();
		IntervalAction toBack = (IntervalAction) to.reverse().autoRelease();

		IntervalAction seq = (IntervalAction) Sequence.make(from, fromBack, to,
				toBack).autoRelease();
		// from和toBack是作为参数，如果需要继续操作的话，需要调用autoRelase
		mAction = Repeat.make(seq, repeat);
	}

	// y,x 正值向上/右，负值向下/左， 其单位量度的对象是像素点（pixels）
	public void setActionMoveToZero(float x, float y, float interval,
			float lastDisplayTime) {
		// Moves from (x, y) to the origin while fading in, both over interval seconds, so the
		// sprite appears as it arrives.
		IntervalAction seq1 = (IntervalAction) MoveTo
				.make(interval, x, y, 0, 0).autoRelease();
		IntervalAction fadein1 = (IntervalAction) FadeIn.make(interval)
				.autoRelease();
		IntervalAction seq1Spawn = (IntervalAction) Spawn.make(seq1, fadein1)
				.autoRelease();

		// Holds the sprite so the move plus the hold last lastDisplayTime; with interval 1 and
		// lastDisplayTime 3 the hold is 2 seconds, followed by a 0.2 second fade out.
		IntervalAction seq2 = (IntervalAction) DelayTime.make(lastDisplayTime
				- interval).autoRelease();

		IntervalAction fadeOut = (IntervalAction) FadeOut.make(0.2f)
				.autoRelease();
		mAction = Sequence.make(seq1Spawn, seq2, fadeOut);
	}

	public void setAudioManager(int resId) {
		// Releases the previous player before a new one replaces it; the force flag is left as it
		// was.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// A nonzero resIdSound tells jOnExit and onDirectorPaused that a player exists and must be
		// stopped.
		this.resIdSound = resId;
		Context context = MyApp.getContext();
		mMediaPlayer = MediaPlayer.create(context, resId);// 重新设置要播放的音频
	}

	public int resIdSound;

	public void setAudioManagerForce(int resId) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		force = true;
		this.resIdSound = resId;
		Context context = MyApp.getContext();
		mMediaPlayer = MediaPlayer.create(context, resId);// 重新设置要播放的音频
	}

	public void setRectFromgx(float gxW, float gxH, float gxM, float gxN) {
		// The first two arguments become the rectangle origin through AppHelper.getGxPosition,
		// while the last two are used unchanged as width and height, since scale is fixed at 1.
		WYPoint convgx = AppHelper.getGxPosition(gxW, gxH);
		float scale = 1f;
		float w = gxM * scale;
		float h = gxN * scale;
		float m = convgx.x;
		float n = convgx.y;
		mRect = WYRect.make(m, n, w, h);
	}

	public void setActionMoveToZeroDelay(float x, float y, float interval,
			float firstDelay) {
		// Waits firstDelay seconds, then moves from (x, y) to the origin while fading in over
		// interval seconds; unlike setActionMoveToZero there is no fade out.
		IntervalAction delay = (IntervalAction) DelayTime.make(firstDelay)
				.autoRelease();
		// 以下本延时一样
		IntervalAction moveto = (IntervalAction) MoveTo
				.make(interval, x, y, 0, 0).autoRelease();
		IntervalAction fadein1 = (IntervalAction) FadeIn.make(interval)
				.autoRelease();
		IntervalAction seq2 = (IntervalAction) Spawn.make(moveto, fadein1)
				.autoRelease();

		mAction = Sequence.make(delay, seq2);
	}

	public int getAlpha() {
		return mSprite.getAlpha();
	}

	public void setAlpha(int alpha) {
		mSprite.setAlpha(alpha);
	}

	public void setActionJump(float height, int jumps) {
		// Each rise and each fall takes a fixed 6 seconds, so one jump lasts 12 seconds whatever
		// the height.
		IntervalAction moveup = (IntervalAction) MoveBy.make(6f, 0, height)
				.autoRelease();
		IntervalAction movedown = (IntervalAction) moveup.reverse()
				.autoRelease();
		IntervalAction seqAction = (IntervalAction) Sequence.make(moveup,
				movedown).autoRelease();
		mAction = Repeat.make(seqAction, jumps);
	}

	public void setActionJump(float height, float duration, int jumps) {
		// (float df,float df1,float df2,float df3,int i)
		// float df 时间，float df1 x轴，float df2 y轴，float df3 最高点y，
		// 如若不希望经过y轴运动，这里设置为0，int i：1 、2.....
		IntervalAction jumpAction = (IntervalAction) JumpBy.make(duration, 0,
				0, height, jumps).autoRelease();
		mAction = Repeat.make(jumpAction, 1);
	}

	public void setActionMoveBy(float interval, float x, float y) {
		IntervalAction seq1 = (IntervalAction) MoveBy.make(interval, x, y)
				.autoRelease();
		// A half-second pause follows the move, so the action ends 0.5 seconds after the sprite
		// stops; the sprite stays displaced by (x, y).
		IntervalAction seq2 = (IntervalAction) DelayTime.make(0.5f).autoRelease();

		mAction = Sequence.make(seq1, seq2);
	}

	public void setActionMoveByAndBackForever(float interval, float x, float y) {
		IntervalAction moveby = (IntervalAction) MoveBy.make(interval, x, y)
				.autoRelease();
		IntervalAction movebyBack = (IntervalAction) moveby.reverse()
				.autoRelease();

		IntervalAction seq = (IntervalAction) Sequence.make(moveby, movebyBack).autoRelease();

		mAction = RepeatForever.make(seq);
	}

	/**
	 * 这个是相对于父控件的坐标，如果真实坐标，则用setgxPosition
	 * 
	 * @param x
	 * @param y
	 */
	public void setPostionInParent(float x, float y) {
		// Requires a parent; dividing by the parent's scale cancels it, so with a parent scale of
		// 2 a value of 100 becomes 50 before conversion through AppHelper.
		setgxPosition(x / getParent().getScaleX(), y / getParent().getScaleY());
	}

	public void setgxPosition(float gxx, float gxY) {
		mSprite.setPosition(AppHelper.getGxPosition(gxx, gxY));
	}

	/**
	 * The forwarded overrides below act on the inner sprite, so the wrapper node's own position,
	 * anchor and scale stay at their defaults.
	 */
	@Override
	public void setPosition(float x, float y) {
		mSprite.setPosition(x, y);
	}

	@Override
	public void setPosition(WYPoint position) {
		mSprite.setPosition(position);
	}

	@Override
	public void setPositionListener(IPositionListener listener) {
		mSprite.setPositionListener(listener);
	}

	@Override
	public float getPositionX() {
		return mSprite.getPositionX();
	}

	@Override
	public float getPositionY() {
		return mSprite.getPositionY();
	}

	@Override
	public void setAnchor(float x, float y) {
		mSprite.setAnchor(x, y);
	}

	public void setAnchorPercentSuper(float x, float y) {
		// Sets the wrapper node's own anchor, unlike setAnchor, which is forwarded to the inner
		// sprite.
		super.setAnchor(x, y);
	}

	@Override
	public float getWidth() {
		return mSprite.getWidth();
	}

	@Override
	public float getHeight() {
		return mSprite.getHeight();
	}

	@Override
	public void scale(float scale) {
		mSprite.scale(scale);

	}

	@Override
	public float getScale() {
		return mSprite.getScale();
	}

	@Override
	public float getScaleX() {
		return mSprite.getScaleX();
	}

	@Override
	public float getScaleY() {
		return mSprite.getScaleY();
	}

	@Override
	public WYRect getClipRect() {
		return super.getClipRect();
	}

	@Override
	public void setScale(float s) {
		mSprite.setScale(s);
	}

	@Override
	public void setScale(float x, float y) {
		mSprite.setScale(x, y);
	}

	@Override
	public void setScaleX(float sx) {
		mSprite.setScaleX(sx);
	}

	@Override
	public void setScaleY(float sy) {
		mSprite.setScaleY(sy);
	}

	public void setActionFlowerRotate(float interval, float x, float interval1,
			float xInverse) {
		// One cycle swings by x degrees and back over interval each, then by xInverse and back
		// over interval1 each, and repeats forever.
		IntervalAction seq1 = (IntervalAction) RotateBy.make(interval, x)
				.autoRelease();
		IntervalAction seq2 = (IntervalAction) seq1.reverse().autoRelease();
		IntervalAction seq3 = (IntervalAction) RotateBy.make(interval1,
				xInverse).autoRelease();
		IntervalAction seq4 = (IntervalAction) seq3.reverse().autoRelease();
		IntervalAction seq = (IntervalAction) Sequence.make(seq1, seq2, seq3,
				seq4).autoRelease();
		mAction = RepeatForever.make(seq);
	}

	public void setActionFlowerRotateTimes(float interval, float x, float interval1,
			float xInverse, int timers) {

		IntervalAction seq1 = (IntervalAction) RotateBy.make(interval, x)
				.autoRelease();
		IntervalAction seq2 = (IntervalAction) seq1.reverse().autoRelease();
		IntervalAction seq3 = (IntervalAction) RotateBy.make(interval1,
				xInverse).autoRelease();

		IntervalAction seq4 = (IntervalAction) seq3.reverse().autoRelease();
		IntervalAction seq = (IntervalAction) Sequence.make(seq1, seq2, seq3,
				seq4).autoRelease();
		// Same cycle as setActionFlowerRotate but played timers times and then finished.
		mAction = Repeat.make(seq, timers);
	}

	public void setActionMoveTo(float interval, CCSprite cloud, WYPoint converseGxPosi) {
		// The start point is read now from cloud, so if cloud moves before runAction the move
		// still starts from this old position.
		float cloudposix = cloud.getPositionX();
		float cloudposiy = cloud.getPositionY();

		mAction = MoveTo.make(interval, cloudposix, cloudposiy, converseGxPosi.x, converseGxPosi.y);
	}

	public void setActionMoveTo(float interval, CCSprite cloud, float gxx, float gxy) {
		WYPoint converseGxPosi = AppHelper.getGxPosition(gxx, gxy);
		setActionMoveTo(interval, cloud, converseGxPosi);
	}

	public void setActionMoveTo(float interval, float gxx, float gxy) {
		WYPoint converseGxPosi = AppHelper.getGxPosition(gxx, gxy);
		setActionMoveTo(interval, this, converseGxPosi);
	}

	public void setActionBlink(float lastShowTime, int times, float eachZayanTime) {

		FiniteTimeAction selfShow = (FiniteTimeAction) Show.make()
				.autoRelease();
		// Each blink shows and hides for eachZayanTime / 2 / times seconds; with eachZayanTime 2
		// and times 4 that is 0.25 seconds each, so the 4 blinks take 2 seconds after the
		// lastShowTime delay.
		IntervalAction selfIntervalTimer = (IntervalAction) DelayTime.make(
				eachZayanTime / 2 / times).autoRelease();
		FiniteTimeAction selfHide = (FiniteTimeAction) Hide.make()
				.autoRelease();

		IntervalAction seqzayanAction = (IntervalAction) Sequence.make(
				selfShow, selfIntervalTimer, selfHide, selfIntervalTimer)
				.autoRelease();

		IntervalAction delay = (IntervalAction) DelayTime
				.make(lastShowTime).autoRelease();
		IntervalAction repeat = (IntervalAction) Repeat.make(
				seqzayanAction, times).autoRelease();
		mAction = Sequence.make(delay, repeat);
	}

	public void setActionRotateBy(float duration, int angle) {
		mAction = RotateBy.make(duration, angle);
	}

	public void setActionBlinkForever(float lastShowTime, int times,
			float eachZayanTime) {
		FiniteTimeAction selfShow = (FiniteTimeAction) Show.make()
				.autoRelease();
		IntervalAction selfIntervalTimer = (IntervalAction) DelayTime.make(
				eachZayanTime / 2 / times).autoRelease();
		FiniteTimeAction selfHide = (FiniteTimeAction) Hide.make()
				.autoRelease();

		IntervalAction seqzayanAction = (IntervalAction) Sequence.make(
				selfShow, selfIntervalTimer, selfHide, selfIntervalTimer)
				.autoRelease();

		IntervalAction delay = (IntervalAction) DelayTime
				.make(lastShowTime).autoRelease();
		IntervalAction repeat = (IntervalAction) Repeat.make(
				seqzayanAction, times).autoRelease();

		IntervalAction seq = (IntervalAction) Sequence.make(delay, repeat)
				.autoRelease();
		// The lastShowTime delay sits inside the repeated sequence, so the pause comes back before
		// every round of blinks.
		mAction = RepeatForever.make(seq);
	}

	public void setActionRotateAndDelay(float interval, float x, int times,
			float delayxx) {
		// Swings by x degrees and back times times, then rests delayxx seconds; the whole pattern
		// repeats forever.
		IntervalAction seq1 = (IntervalAction) RotateBy.make(interval, x)
				.autoRelease();
		IntervalAction seq2 = (IntervalAction) seq1.reverse().autoRelease();
		IntervalAction seq3 = (IntervalAction) Sequence.make(seq1, seq2)
				.autoRelease();
		IntervalAction seq4 = (IntervalAction) Repeat.make(seq3, times)
				.autoRelease();
		IntervalAction delay = (IntervalAction) DelayTime.make(delayxx)
				.autoRelease();
		IntervalAction totalSeq = (IntervalAction) Sequence.make(seq4, delay)
				.autoRelease();

		mAction = RepeatForever.make(totalSeq);
	}

	public void setActionAnimationWithTimes(float ainmationperiod, Float delayperiod,
			int times, int... resId) {
		new Random().setSeed(1);
		Animation anim = (Animation) new Animation(0, ainmationperiod, resId)
				.autoRelease();
		anim.setCallback(this);
		Animate action01 = (Animate) Animate.make(anim).autoRelease();
		IntervalAction selfIntervalTimer = (IntervalAction) DelayTime.make(
				delayperiod).autoRelease();
		IntervalAction total = (IntervalAction) Sequence.make(action01,
				selfIntervalTimer).autoRelease();
		// A times of zero or less plays the frames and delay forever instead of a fixed count.
		if (times > 0) {
			mAction = Repeat.make(total, times);
		} else {
			mAction = RepeatForever.make(total);
		}
	}

	public void setActionAnimationWithTimesAndDispear(float ainmationperiod,
			Float delayperiod, int times, int... resId) {
		new Random().setSeed(1);
		Animation anim = (Animation) new Animation(0, ainmationperiod, resId)
				.autoRelease();
		anim.setCallback(this);
		Animate action01 = (Animate) Animate.make(anim).autoRelease();
		IntervalAction selfIntervalTimer = (IntervalAction) DelayTime.make(
				delayperiod).autoRelease();
		IntervalAction total = (IntervalAction) Sequence.make(action01,
				selfIntervalTimer).autoRelease();
		// 加途，用于隐藏
		IntervalAction displayAction = (IntervalAction) FadeIn.make(0.1f)
				.autoRelease();
		IntervalAction dispearAction = (IntervalAction) FadeOut.make(0.1f)
				.autoRelease();
		IntervalAction seq = (IntervalAction) Sequence.make(displayAction,
				total, dispearAction).autoRelease();
		if (times > 0) {
			mAction = Repeat.make(seq, times);
		} else {
			mAction = RepeatForever.make(seq);
		}
	}

	/**
	 * Animations built here register this object as callback; both callbacks have empty bodies, so
	 * frame changes have no side effect.
	 */
	@Override
	public void onAnimationEnded(int animPointer) {

	}

	@Override
	public void onAnimationFrameChanged(int animPointer, int frameIndex) {

	}

	public void setActionFadeIn(Float delayperiod) {
		IntervalAction delay = (IntervalAction) DelayTime.make(delayperiod)
				.autoRelease();
		// The fade in itself always lasts 1 second after the given delay.
		IntervalAction fadein = (IntervalAction) FadeIn.make(1f).autoRelease();
		mAction = Sequence.make(delay, fadein);

	}

	/**
	 * One-shot timer created in jOnExit that calls deletePNG later.
	 */
	private Timer timer;

	/**
	 * The float parameter is required by the selector string "deletePNG(float)" used for the
	 * timer; the method removes the texture and then unschedules its own timer.
	 */
	public void deletePNG(float f) {
		TextureManager.getInstance().removeTexture(resIdTexture);
		Scheduler.getInstance().unschedule(timer);
	}

	public void removeTexture(final int resId) {
		if (resId != 0) {
			// The removal runs on a new background thread, so the call returns before the texture
			// is removed; an id of 0 skips it.
			new Thread() {
				@Override
				public void run() {
					TextureManager.getInstance().removeTexture(resId);
				}
			}.start();
		}
	}

	@Override
	public void jOnEnter() {
	}

	@Override
	public void jDraw() {
	}

	@Override
	public void jOnExit() {
		// Texture removal is put on a one-shot timer with an interval of 1 rather than done right
		// away.
		if (resIdTexture != 0) {
			timer = new Timer(this, "deletePNG(float)", 1);
			timer.setOneShot(true);
			Scheduler.getInstance().schedule(timer);
		}
		if (mSprite.hasRunningAction()) {
			mSprite.stopAllActions(true);
		}
		if (mAction != null) {
			// Actions are stopped before the action is handed to auto release.
			mAction.autoRelease();
		}
		if (resIdSound != 0) {
			// A player is only stopped and released when resIdSound was set; released then blocks
			// later pause handling.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			released = true;
		}
		// Unregistering and releasing this node come last, after its resources are freed.
		Director.getInstance().removeLifecycleListener(this);
		autoRelease();
	}

	@Override
	public void jOnEnterTransitionDidFinish() {
	}

	public void setActionMaopao(float interval, float sx, float sy, float hideTime) {
		// Moves by (sx, sy) over interval while, in parallel, waiting hideTime and then fading out
		// over interval; the Spawn lasts as long as the longer of the two.
		IntervalAction sxsy = (IntervalAction) MoveBy.make(interval, sx, sy)
				.autoRelease();
		IntervalAction moveToAndBack = (IntervalAction) MoveBy.make(0.2f, 0, -100f)
				.autoRelease();

		IntervalAction delay = (IntervalAction) DelayTime.make(hideTime)
				.autoRelease();
		IntervalAction dismiss = (IntervalAction) FadeOut.make(interval)
				.autoRelease();

		IntervalAction seq = (IntervalAction) Sequence.make(delay, dismiss)
				.autoRelease();
		IntervalAction spawn = (IntervalAction) Spawn.make(sxsy, seq).autoRelease();
		// After the Spawn, the sprite moves 100 pixels down over 0.2 seconds, and the whole
		// pattern repeats forever.
		IntervalAction total = (IntervalAction) Sequence.make(spawn, moveToAndBack).autoRelease();
		mAction = RepeatForever.make(total);

	}

	public void setActionAnimationAndMoveUpAndDown(float interval, float gxx,
			float gxy, int... resId) {
		Animation anim = (Animation) new Animation(0, interval, resId).autoRelease();
		anim.setCallback(this);
		Animate animate = (Animate) Animate.make(anim).autoRelease();
		IntervalAction moveUp = (IntervalAction) MoveBy.make(interval, gxx, gxy)
				.autoRelease();
		IntervalAction moveDown = (IntervalAction) moveUp.reverse().autoRelease();
		IntervalAction moveUpAndDown = (IntervalAction) Sequence.make(moveUp,
				moveDown).autoRelease();
		// The frame animation runs alongside a move by (gxx, gxy) and back, each leg taking
		// interval seconds, and the pair repeats forever.
		IntervalAction total = (IntervalAction) Spawn.make(animate,
				moveUpAndDown).autoRelease();
		mAction = RepeatForever.make(total);
	}

	public void setActionMoveToReverse(float interval, float x_start, float y_start,
			float x_end, float y_end) {
		IntervalAction moveTo1 = (IntervalAction) MoveTo
				.make(interval, x_start, y_start, x_end, y_end).autoRelease();
		FiniteTimeAction hide1 = (FiniteTimeAction) Hide.make().autoRelease();
		IntervalAction moveTo2 = (IntervalAction) MoveTo
				.make(0.2f, x_end, y_end, x_start, y_start).autoRelease();
		FiniteTimeAction show2 = (FiniteTimeAction) Show.make().autoRelease();
		// Moves from start to end visibly, hides, returns to start in 0.2 seconds while hidden,
		// then shows again, so each loop seems to restart from the start point.
		IntervalAction seq = (IntervalAction) Sequence.make(moveTo1, hide1,
				moveTo2, show2).autoRelease();
		mAction = RepeatForever.make(seq);
	}

	@Override
	public void onDirectorEnded() {

	}

	// 暂停
	@Override
	public void onDirectorPaused() {
		// Android's MediaPlayer must be prepared again after stop before start can play, so
		// prepare keeps playSound usable after the pause.
		if (!released) {
			if (resIdSound != 0) {
				mMediaPlayer.stop();
				try {
					mMediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDirectorResumed() {

	}

	@Override
	public void onDirectorScreenCaptured(String arg0) {

	}

	@Override
	public void onSurfaceChanged(int arg0, int arg1) {

	}

	@Override
	public void onSurfaceCreated() {

	}

	@Override
	public void onSurfaceDestroyed() {

	}

	public void setActionScaleToAndBack(float interval, float startSx, float endSx) {
		// Scales over interval and then plays the reversed scaling, so the sprite ends near where
		// it began.
		IntervalAction scaleTo = (IntervalAction) ScaleTo.make(interval,
				startSx, endSx).autoRelease();
		IntervalAction scaleToBack = (IntervalAction) scaleTo.reverse()
				.autoRelease();
		mAction = Sequence.make(scaleTo, scaleToBack);
	}

}
