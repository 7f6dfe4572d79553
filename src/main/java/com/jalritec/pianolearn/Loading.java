/*
 * Splash activity that, when no user id is stored, registers the device under its Android ID and
 * keeps the returned id, and on first start loads the piano samples into a shared static SoundPool
 * on a worker thread. Each queued sample posts a progress message to a main-thread handler, which
 * updates the tip text and, on the last note, opens PianoActivity and finishes. Other screens play
 * notes through playSound, which reads the static pool and key map filled here, so they rely on
 * this loading having run first.
 */
package com.jalritec.pianolearn;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.mode.ErrorInfo;
import com.jalritec.pianolearn.util.MyStyle;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class Loading extends Activity {

	/**
	 * Static so playSound can still reach it after this activity finishes; replaced on every load.
	 */
	public static SoundPool pool;;
	/**
	 * Maps a note key (24 to total-1) to the sound ID returned by SoundPool.load, e.g. key 60
	 * holds the ID for resource piano_57.
	 */
	public static HashMap<Integer, Integer> soundsMap;
	private TextView tips = null;
	public final static String path = "http://192.168.1.13:8080/growth/open/song/feed";

	/**
	 * Exclusive upper bound for note keys; the handler treats key total-1 = 111 as the final
	 * progress message.
	 */
	int total = 112;
	private boolean soundLoadStarted = false;
	/**
	 * Built during activity construction on the main thread, so it is bound to the main looper and
	 * the loader thread's messages update the UI there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("test", msg.obj.toString());
			tips.setText(msg.obj.toString());
			// Messages are sent in key order, so key 111 arrives last and starts the hand-off to
			// PianoActivity once.
			if (msg.arg1 == total - 1) {
				listIsNull();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.setCatchUncaughtExceptions(true);
		setContentView(R.layout.loading);
		tips = (TextView) findViewById(R.id.tips);

		// Registration runs only without a stored user id; failure and network callbacks do
		// nothing, so the splash continues either way.
		if (UserInfoKeeper.getUserId(this) == null){
			BabyApi.getInstance(this).excuteUserregister(getDeviceId_2(), "123456", new DownloadPublication.myOnsendInfomationListener() {
				
				@Override
				public void onSendSuccess(Object result) {
					try{
						ErrorInfo<Long> errorInfo = ((Response) result).asDataView(ErrorInfo.class);
						JSONObject jsonObject = ((Response) result).asJSONObject();
						// Both the user id and the device id are stored only when the reply's
						// error code is 0.
						if ((errorInfo != null) && errorInfo.getErrorCode() == 0){
							UserInfoKeeper.setUserId( Loading.this, jsonObject.optLong("id"));
							UserInfoKeeper.setUserMac(Loading.this, getDeviceId_2());
						}
					}catch (Exception e) {
						Log.e("Loading", "register response parse failed", e);
					}
				}
				
				@Override
				public void onSendFaild(Object result) {
				}
				
				@Override
				public void onNetWorksError() {
					
				}
				
				@Override
				public void onFinaly() {
					
				}
			});	
		}
	}

	/**
	 * Loading starts on the first start of this instance, replacing the static pool and map.
	 */
	protected void onStart() {
		// Stops a restart of the activity from reloading, which would release the pool while it is
		// still being filled.
		if (!soundLoadStarted) {
			soundLoadStarted = true;
			connectionType();
		}
		super.onStart();
	}

	private String getDeviceId_2() {
		final String id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id;
	}

	private void connectionType() {
		setProgressBarIndeterminateVisibility(true);
		tips.setText(getString(R.string.piano_sound_loading));
		tips.setVisibility(View.VISIBLE);
		tips.setTextColor(MyStyle.COLOR_TEXT_WHITE);
		// Loading runs off the UI thread; progress returns through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initSoundPool(null);
			}
		}).start();

	}

	private void listIsNull() {
		setProgressBarIndeterminateVisibility(false);
		tips.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.setClass(Loading.this, PianoActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressWarnings("deprecation")
	private void initSoundPool(SoundPool.OnLoadCompleteListener listener) {
		// Frees the previous pool's resources before the static reference is replaced.
		if (pool != null) {
			pool.release();
		}
		// int maxStreams, int streamType, int srcQuality
		pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		if (null != listener) {
			pool.setOnLoadCompleteListener(listener);
		}
		pool.load(this, R.raw.piano_21, 1);
		soundsMap = new HashMap<Integer, Integer>();

		// Key i loads resource piano_(i-3): key 24 gives piano_21 and key 111 gives piano_108.
		for (int i = 24; i < total; i++) {
			soundsMap.put(i, pool.load(Loading.this, getResources()
					.getIdentifier("piano_" + (i - 24 + 21), "raw", getPackageName()), 1));
			
			Message msg = new Message();
			// Progress is i/total, so the first message shows 24/112 ≈ 21.43% and the last 111/112
			// ≈ 99.11%; it counts load calls issued, not decodes finished.
			msg.obj = getString(R.string.piano_sound_loading)
					+ formatPercent((i + 0.0f) / total);
			msg.arg1 = i;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Formats a fraction as a locale percentage with at least two decimals, e.g. 0.5f gives
	 * "50.00%" in English locales.
	 */
	public static String formatPercent(Object globals) {
		// percent--百分比
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMinimumFractionDigits(2);// 设置最小的小数的位数
		return format.format(globals);
	}

	public static void playSound(int playId) {
		Log.d("playId", "playId=" + playId);
		try {
			// A key missing from the map returns null, whose unboxing throws, as does a null pool;
			// the catch logs and nothing plays.
			pool.play(soundsMap.get(playId), 1, 1, 0, 0, 1);
		} catch (Exception e) {
			Log.d("playIdBad", "playId=" + playId);
		}
	}

}
