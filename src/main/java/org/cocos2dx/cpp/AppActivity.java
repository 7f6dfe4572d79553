package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.eldetia.jni.NativeHelper;
import com.eldetia.qiniu.manager.QiniuManager;
import com.eldetia.record.RecordManager;
import com.eldetia.robospice.RoboSpiceManager;
import com.eldetia.sound.SoundEngine;
import com.jalritec.api.MusicPlatformManager;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: hosts the cocos2d-x game. The game reaches Java through JniHelper, which uses
 * this activity (instance) for toasts, web pages and the UI thread; the managers the game needs
 * (recorder, sound, Qiniu upload, requests) are created here. Platform events (login, logout,
 * property reload, unread messages) are handed to the game on the GL thread.
 */
public class AppActivity extends Cocos2dxActivity implements MusicPlatformManager.MessageListener {

	public static AppActivity instance;

	/** Music volume saved while an ad plays, -1 when none is saved. */
	private int mVolumeBeforeAd = -1;

	private PlatformReceiver mPlatformReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		new RecordManager(this);
		new SoundEngine(this, this);
		QiniuManager.initInstance(this);
		// starts the game's request manager on this context
		RoboSpiceManager.getInstance();

		// the platform's broadcasts (login screens, settings, AccountInfoManager)
		mPlatformReceiver = new PlatformReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFICATION_USER_LOG_IN");
		filter.addAction("NOTIFICATION_USER_LOG_OUT");
		filter.addAction("NOTIFICATION_PROPERTY_SUC");
		registerReceiver(mPlatformReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				NativeHelper.onResumeScene();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		RecordManager.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mPlatformReceiver);
		super.onDestroy();
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void openWeb(String url) {
		startActivity(WebViewActivity.createActivity(this, url));
	}

	/**
	 * onlyRefresh: a web page already open above the game is replaced by this one (CLEAR_TOP),
	 * instead of a second page being stacked on it.
	 */
	public void openWeb(String url, boolean onlyRefresh) {
		Intent intent = WebViewActivity.createActivity(this, url);
		if (onlyRefresh) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}

	/**
	 * While an ad plays (isAd) the music stream is turned down to half; afterwards the volume it
	 * had before is restored.
	 */
	public void changeMusicVolume(boolean isAd) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (isAd) {
			if (mVolumeBeforeAd < 0) {
				mVolumeBeforeAd = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeAd / 2, 0);
		} else if (mVolumeBeforeAd >= 0) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeAd, 0);
			mVolumeBeforeAd = -1;
		}
	}

	@Override
	public void onUnreadMessageNum(final int num) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				NativeHelper.onUnreadMsg(num);
			}
		});
	}

	private class PlatformReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if ("NOTIFICATION_USER_LOG_IN".equals(action)) {
						NativeHelper.getInstance().onUserLogin();
					} else if ("NOTIFICATION_USER_LOG_OUT".equals(action)) {
						NativeHelper.getInstance().onUserLogout();
					} else if ("NOTIFICATION_PROPERTY_SUC".equals(action)) {
						NativeHelper.getInstance().onPropertySuc();
					}
				}
			});
		}
	}
}
