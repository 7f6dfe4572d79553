/*
 * Shows a text label with a play/pause icon and a loading spinner to its right, and tracks
 * playback of one audio url. The shared player reports progress through the OnPlayListener
 * callbacks. onLoad shows the spinner, onStart shows the pause icon, and onPause and onStop return
 * to the play icon; each also updates currentState. setRecource chooses the url and installs a
 * click listener that either pauses the shared player or asks it to play this url with this view
 * as the listener.
 */
package com.jalritec.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class AudioPlayButton extends RelativeLayout implements OnPlayListener {
	private ImageView button;
	private TextView time;
	private ProgressBar progressBar;
	private int resPlayIcon = R.drawable.btn_bofang_zuopin_0_hd;
	private int resPauseIcon = R.drawable.btn_bofang_zuopin_1_hd;
	private int resLoadingProgress;

	private static final int ID_BUTTON = 10;
	private static final int ID_TIME = 20;
	private static final int ID_PROGRESSBAR = 30;
	public String url;
	public static final int STATE_STOP = 0;
	public static final int STATE_PREPARE = 1;
	public static final int STATE_PLAYING = 2;
	/**
	 * Holds one of the STATE_ constants. The click handler only checks whether it equals
	 * STATE_STOP, so STATE_PREPARE and STATE_PLAYING both make a click pause.
	 */
	public int currentState;
	public ImageView getButton(){
		return button;
	}
	public TextView getTime(){
		return time;
	}
	public ProgressBar getProgressBar(){
		return progressBar;
	}

	public AudioPlayButton(Context context) {
		this(context, null);
	}

	public AudioPlayButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Runs before the children are built, so addButton and reset use the icons read from XML
		// rather than the field defaults.
		init(attrs, defStyle);
		button = new ImageView(context);
		time = new TextView(context);
		progressBar = new ProgressBar(context);
		// The ids let the RIGHT_OF rules in addButton and addProgressBar place those views after
		// the label.
		button.setId(ID_BUTTON);
		time.setId(ID_TIME);
		progressBar.setId(ID_PROGRESSBAR);
		setGravity(Gravity.CENTER);
		addTime();
		addButton();
		addProgressBar();
		reset();
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray typedArray = getContext().obtainStyledAttributes(
				attrs, R.styleable.PFAudioPlayButton, defStyle, 0);

		// getResourceId returns the fallback when the attribute is absent, so a layout without
		// play_drawable keeps the built-in play icon.
		final int play_icon = typedArray.getResourceId(
				R.styleable.PFAudioPlayButton_play_drawable,
				R.drawable.btn_bofang_zuopin_0_hd);
		final int pause_icon = typedArray.getResourceId(
				R.styleable.PFAudioPlayButton_stop_drawable,
				R.drawable.btn_bofang_zuopin_1_hd);
		setResPlayIcon(play_icon);
		setResPauseIcon(pause_icon);
		typedArray.recycle();
	}

	public void setResPlayIcon(int resPlayIcon) {
		this.resPlayIcon = resPlayIcon;
	}

	public void setResPauseIcon(int resPauseIcon) {
		this.resPauseIcon = resPauseIcon;
	}

	public void setResLoadingProgress(int resLoadingProgress) {
		this.resLoadingProgress = resLoadingProgress;
	}

	private void addButton() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, ID_TIME);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		button.setLayoutParams(lp);
		button.setImageResource(resPlayIcon);
		button.setScaleType(ScaleType.CENTER_INSIDE);
		addView(button);
	}

	private void addTime() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = 4;
		time.setLayoutParams(lp);
		addView(time);
		// The size is in raw pixels, so it is not scaled by screen density or the user's font
		// setting.
		time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
		time.setTextColor(Color.WHITE);
	}

	private void addProgressBar() {
		// The 35 by 35 size is in pixels. The spinner uses the same position rules as the button,
		// so onLoad's swap of visibility puts it where the icon was.
		LayoutParams lp = new LayoutParams(35, 35);
		lp.addRule(RelativeLayout.RIGHT_OF, ID_TIME);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(lp);
		addView(progressBar);
	}

	public void reset() {
		progressBar.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(resPlayIcon);
		currentState = STATE_STOP;
	}

	@Override
	public void onLoad() {
		progressBar.setVisibility(View.VISIBLE);
		button.setVisibility(View.GONE);
		currentState = STATE_PREPARE;
	}

	@Override
	public void onStart() {
		progressBar.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(resPauseIcon);
		currentState = STATE_PLAYING;
	}

	@Override
	public void onPause() {
		// The state goes back to STATE_STOP without a full reset, so the next click calls playUrl
		// rather than pause.
		button.setImageResource(resPlayIcon);
		currentState = STATE_STOP;
	}

	@Override
	public void onStop() {
		reset();
	}

	// 设置控件里的值
	public void setRecource(final String[] diarySounds, boolean isStorage) {
		// A null or empty array hides the whole view but keeps the old url. It then falls through
		// to reset and a new click listener.
		if (diarySounds != null && diarySounds.length > 0) {
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			if (isStorage) {
				url = diarySounds[0];
			} else {
				url = PFInterface.attachmentDownloadUrlNoSize(diarySounds[0]);
			}
			Player player = MusicApplication.shareInstance().player;
			// When the shared player is already on this url, the current icon and state are kept
			// instead of being reset to stopped, and only the listener is rebound.
			if (player != null && player.getCurrentUrl() != null
					&& player.getCurrentUrl().equals(url)) {
				Log.d("test_4", "cancel_click" + currentState);
				setClick(isStorage);
				return;
			}
		} else if (getVisibility() != View.GONE) {
			setVisibility(View.GONE);
		}
		reset();
		Log.d("test_4", "set click" + currentState);
		setClick(isStorage);
	}

	private void setClick(final boolean isStorage) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("test_4", "state=" + currentState);
				Player player = MusicApplication.shareInstance().player;
				if (currentState != STATE_STOP) {
					Log.d("test_4", "state_pause=" + currentState);
					player.pause();
				} else {
					Log.d("test_4", "state_start=" + currentState + url);
					// Reads url from the clicked view at click time, so a later setRecource
					// changes what plays. Passing the view as listener routes the player's
					// callbacks back to this button.
					player.playUrl(((AudioPlayButton) v).url,
							(AudioPlayButton) v, isStorage);
				}
			}
		});
	}
}
