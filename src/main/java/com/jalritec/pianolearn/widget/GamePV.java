/*
 * A touchable character sprite that answers the CheckAnswerAble callbacks by playing short frame
 * animations built from the res drawables. Each callback replaces whatever animation is running,
 * because the action builder stops all actions first. Lifting a finger on the sprite calls the
 * app's onMore.
 */
package com.jalritec.pianolearn.widget;

import android.view.MotionEvent;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.gui.CheckAnswerAble;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.Repeat;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;

import java.util.Random;

public class GamePV extends Sprite implements CheckAnswerAble, Animation.IAnimationCallback{
	
	Texture2D tex0, tex1, tex2, tex3, tex4;
	Label mLabel;

	final int[] res = {
		    R.drawable.people1,
		    R.drawable.people2,
		    R.drawable.people3,
		    R.drawable.people4,
		    R.drawable.people5
		    
		};
	
	public GamePV(Texture2D tex) {
		super(tex);
		
		setTouchEnabled(true);
		AppHelper.scale2ios(this);
	}

	@Override
	public void onDirect() {
		// Plays res[3] then res[1] once: times 1 selects Repeat rather than RepeatForever, and a
		// zero dispear adds no pause after the frames.
		runAction(getActionAnimationWithTimesAndDispear(.2f, 0, 1, res[3], res[1]));
	}


	@Override
	public void onWrong(int timesWrong) {
		runAction(getActionAnimationWithTimesAndDispear(.2f, 0, 1, res[4], res[3]));
	}

	@Override
	public void onHappy() {
	}

	@Override
	public void onFaild(float delay) {
		runAction(getActionAnimationWithTimesAndDispear(.2f, 0, 1, res[3], res[4]));
	}

	

	@Override
	public void onSleep() {
		runAction(getActionAnimationWithTimesAndDispear(.2f, 0, 1, res[3], res[3]));
	}

    /**
     * Builds an Animation from imagesID with speed passed to it, follows it with a DelayTime of
     * dispear, and repeats that pair times times when positive or forever when times is zero or
     * less.
     */
    public Action getActionAnimationWithTimesAndDispear(
            float speed, float dispear, int times, int ... imagesID) {
        // Running actions are stopped here, so the returned action must be run right away to take
        // their place, as each callback does.
        stopAllActions();
        final Random random = new Random();
        random.setSeed(1);
        
		Animation anim = (Animation) new Animation(0, speed, imagesID).autoRelease();
		anim.setCallback(this);
        Animate animation = (Animate) Animate.make(anim).autoRelease();

        IntervalAction dis = (IntervalAction) DelayTime.make(dispear).autoRelease();
        IntervalAction seq = (IntervalAction) Sequence.make(animation, dis ).autoRelease();
        IntervalAction qeqsaf = (IntervalAction) Sequence.make(seq).autoRelease();
        
        return times > 0 ? Repeat.make(qeqsaf, times) : RepeatForever.make(qeqsaf);
        
    }

	@Override
	public void onAnimationEnded(int count) {
	}

	@Override
	public void onAnimationFrameChanged(int arg0, int arg1) {
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {
		int code = event.getAction();
		// Only ACTION_UP calls onMore, and the event still goes on to the engine's default
		// handling.
		if(code == MotionEvent.ACTION_UP) {
			MyApp.getContext().onMore();
		}
		return super.wyTouchesEnded(event);
	}

}
