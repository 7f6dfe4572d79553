/*
 * A compound view that shows a time label, a headset/pause icon and a loading spinner, and swaps
 * the icon and spinner as playback callbacks arrive. setRecource stores the audio url, makes the
 * view visible and installs a click listener. A click either pauses the shared player held by
 * MyApp or asks it to play this view's url, passing the view itself as the OnPlayListener. The
 * player then calls onLoad, onStart, onPause and onStop, which update the visuals and
 * currentState. The click handler reads currentState to choose between pause and play.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.util.Player;

public class AudioPlayButton extends RelativeLayout implements OnPlayListener{
	
	
	public ImageView getButton() {
		return button;
	}

	public TextView getTime() {
		return time;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	private ImageView button;
	private TextView time;
	private ProgressBar progressBar;
	public String url;
	/**
	 * These ids let the RIGHT_OF rules point at the time label, so they must stay distinct within
	 * this layout.
	 */
	private static final int ID_BUTTON=10;
	private static final int ID_TIME=20;
	private static final int ID_PROGRESSBAR=30;
	/**
	 * currentState holds one of these values; the click handler treats any value other than
	 * STATE_STOP as playing and sends pause.
	 */
	public static final int STATE_STOP=0;
	public static final int STATE_PREPARE=1;
	public static final int STATE_PLAYING=2;
	public int currentState;
	public AudioPlayButton(Context context) {
		super(context);
		button=new ImageView(context);
		time=new TextView(context);
		progressBar=new ProgressBar(context);
		button.setId(ID_BUTTON);
		time.setId(ID_TIME);
		progressBar.setId(ID_PROGRESSBAR);
		this.setGravity(Gravity.CENTER);
		addTime();
		// The button and spinner get the same rules and sit in the same spot; reset, onLoad and
		// onStart keep only one of them visible.
		addButton();
		addProgressBar();
		// Starts with the spinner hidden, the headset icon shown and the state set to STATE_STOP.
		reset();
	}
	private void addButton() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RIGHT_OF,ID_TIME);
		lp.addRule(CENTER_IN_PARENT);
		button.setLayoutParams(lp);
		button.setImageResource(android.R.drawable.stat_sys_headset);
		addView(button);
	}
	private void addTime(){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		
		
		lp.rightMargin=AppHelper.dip2px_W(4);
		time.setLayoutParams(lp);
		addView(time);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is in raw pixels taken from dip2px_W.
		time.setTextSize(0,AppHelper.dip2px_W(22));
		time.setTextColor(Color.WHITE);
	}
	private void addProgressBar() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				AppHelper.dip2px_W(35),AppHelper.dip2px_W(35));
		lp.addRule(RIGHT_OF,ID_TIME);
		lp.addRule(CENTER_IN_PARENT);
		progressBar.setLayoutParams(lp);
		addView(progressBar);
	}
	public void reset(){
		progressBar.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(android.R.drawable.stat_sys_headset);
		currentState=STATE_STOP;
	}
	@Override
	public void onLoad() {
		// 显示进度条
		progressBar.setVisibility(View.VISIBLE);
		button.setVisibility(View.GONE);
		currentState=STATE_PREPARE;
	}
	@Override
	public void onStart() {
		// 隐藏进度条，显示暂停按钮
		progressBar.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(android.R.drawable.ic_media_pause);
		currentState=STATE_PLAYING;
	}

	@Override
	public void onPause() {
		//显示播放按钮
		button.setImageResource(android.R.drawable.stat_sys_headset);;
		currentState=STATE_STOP;
	}

	@Override
	public void onStop() {
		//隐藏进度条，显示播放按钮
		reset();
	}
	public void setRecource(String diarySound){
		if(getVisibility()!=View.VISIBLE)
		 setVisibility(View.VISIBLE);
		
		url=diarySound;
		Player player=MyApp.getInstance().player;
		// If the shared player already holds this url, the current state is kept instead of reset,
		// so a re-bound view still shows pause; both branches call setClick(false).
		if(player!=null&&player.getCurrentUrl()!=null&&player.getCurrentUrl().equals(url)){
			Log.d("test_4","cancel_click"+currentState);
			setClick(false);
		}else{
			reset();
			Log.d("test_4","set click"+currentState);
			setClick(false);
		}
		
	}
	private void setClick(boolean sql){
		setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.d("test_4","state="+currentState);
				Player player=MyApp.getInstance().player;					
				if(currentState!=STATE_STOP){
					Log.d("test_4","state_pause="+currentState);
					player.pause();					
				}else{
					Log.d("test_4","state_start="+currentState);
					// The cast relies on this listener being attached to an AudioPlayButton; sql
					// is passed through unchanged and is false from every call in this class.
					player.playUrl(((AudioPlayButton)v).url, (OnPlayListener)((AudioPlayButton)v),sql);
				}					
			}
		});
	}
	   
   
}
