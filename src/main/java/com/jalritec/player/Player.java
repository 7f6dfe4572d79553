/*
 * Plays one audio URL at a time through a single MediaPlayer and mirrors its state onto
 * AudioPlayButton views and an optional OnPlayListener. playUrl plays a cached file, streams the
 * URL, or downloads it on a background thread before playing; it then calls prepareAsync, and
 * onPrepared starts playback when autoStart is set. play posts updateThread, which reports the
 * position every 100 ms while playing. Every state change is sent as a message to handleProgress,
 * so button callbacks run on the looper of the thread that built the Player. controlBar is the
 * button of the current request and preControlBar the one it replaced; both are reset on stop.
 */
package com.jalritec.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	public MediaPlayer mediaPlayer; // 媒体播放器

	/**
	 * These values also serve as the message codes for handleProgress, alongside STATE_DOWNLOADED.
	 */
	public static final int STATE_PREPARE = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_STOP = 0;

	/**
	 * Replaced on each playUrl call, and the old value moves to preControlBar, so a stop clears
	 * the old button and the new one.
	 */
	private AudioPlayButton controlBar;
	private AudioPlayButton preControlBar;

	private String currentUrl;
	private OnPlayListener mListener = null;
	
	/**
	 * Cleared on each new load and set in onPrepared; autoStart decides whether onPrepared calls
	 * play, and playLocalFile clears it so its caller must start playback.
	 */
	public boolean prepared = false;
	public boolean autoStart = true;
	Handler handler = new Handler();

	/**
	 * Reschedules itself every 100 ms while the player is playing; the first run that finds it not
	 * playing (paused, stopped or finished) calls onEnded once and ends the chain.
	 */
	Runnable updateThread = new Runnable() {

		public void run() {

			if (mediaPlayer != null && mediaPlayer.isPlaying()) {

				handler.postDelayed(updateThread, 100); // 0.1초 마다 쓰레드 반복
				if (mListener != null) {
					mListener.onUpdate(mediaPlayer.getCurrentPosition());
				}
			} else {
				if (mListener != null) {
					mListener.onEnded();
				}
			}

		}

	};

	public void setOnPlayListener(OnPlayListener listener) {
		mListener = listener;
	}

	public Player() {
		try {
			initMediaPlayer();
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
	}

	

	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void play() {

		mediaPlayer.start();

		if (mListener != null) {
		}
		handler.post(updateThread);

	}
	
	TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (mediaPlayer != null && controlBar == null) {
				
			}
			

		}
		
	};
	
	
	public boolean isPlaying()
	{
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	/**
	 * Example: same URL, a different button, and still playing: the old button is reset and the
	 * new one shows playing, with no reload. In every other case the source is reloaded: the
	 * cached file if it exists, else the URL streamed directly when s is true, else a download
	 * followed by STATE_DOWNLOADED.
	 */
	public void playUrl(final String url, AudioPlayButton controlbar, boolean s) {

		boolean samevoiceicon = false;

		// True only when the very same non-null button instance is passed again.
		if (controlBar != null && controlBar == controlbar) {
			samevoiceicon = true;
		} else {
			samevoiceicon = false;
		}
		preControlBar = controlBar;
		controlBar = controlbar;

		boolean samecurrurl = false;

		// The URLs are compared ignoring case, and an empty URL on either side counts as a
		// different URL.
		if (!TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(url)
				&& currentUrl.equalsIgnoreCase(url)) {
			samecurrurl = true;
		} else {
			samecurrurl = false;
		}

		if (samecurrurl && !samevoiceicon && isPlaying()) {
			// 同一个url、不同的view，并且正在播放
			if (preControlBar != null) {
				preControlBar.onPause();
				preControlBar.onStop();
			}
			handleProgress.sendEmptyMessage(STATE_PLAYING);
		} else {
			// 否则重新加载并播放
			prepared = false;
			autoStart = true;
			currentUrl = url;
			// STOP is queued before PREPARE, so both buttons are reset before the new button shows
			// loading.
			handleProgress.sendEmptyMessage(STATE_STOP);
			handleProgress.sendEmptyMessage(STATE_PREPARE);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}

			try {

			
				// reset returns the player to the idle state, the only state in which
				// setDataSource is allowed.
				mediaPlayer.reset();
				if (PTTJDownLoadUtil.fileexits(MusicApplication.shareInstance()
						.getFileStreamPath(
								PTTJDownLoadUtil.MD5Encode(currentUrl))
						.getAbsolutePath()))

				{

					mediaPlayer.setDataSource(MusicApplication.shareInstance()
							.getFileStreamPath(
									PTTJDownLoadUtil.MD5Encode(currentUrl))
							.getAbsolutePath());
					mediaPlayer.prepareAsync();
				} else {
					if (s) {
						mediaPlayer.setDataSource(url);
						mediaPlayer.prepareAsync();
						
					} else {
						// On failure this sends STOP only if the URL is still current, so a stale
						// download cannot reset a newer playback.
						new Thread(new Runnable() {
							@Override
							public void run() {
								PTTJDownLoadUtil pttjDownLoadUtil = new PTTJDownLoadUtil(
										MusicApplication.shareInstance());
								if (pttjDownLoadUtil.downFiletoDecive(url,
										PTTJDownLoadUtil.MD5Encode(url))) {
									// The URL travels in msg.obj so the handler can discard a
									// download that a later playUrl call has superseded.
									handleProgress
											.sendMessage(handleProgress.obtainMessage(STATE_DOWNLOADED, url));

								} else if (url.equals(currentUrl)) {
									handleProgress.sendEmptyMessage(STATE_STOP);
								}

							}
						}).start();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				handleProgress.sendEmptyMessage(STATE_STOP);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				handleProgress.sendEmptyMessage(STATE_STOP);
			} catch (IOException e) {
				e.printStackTrace();
				handleProgress.sendEmptyMessage(STATE_STOP);
			}

		}
	}
	public void setControllbar(AudioPlayButton controlbar){
		controlBar = controlbar;
	}

	/**
	 * Releases and rebuilds the player, then prepares synchronously on the calling thread;
	 * currentUrl is left unchanged.
	 */
	public void playLocalFile(String localFilePath) {
		prepared = false;
		autoStart = false;

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
		mediaPlayer = null;

		initMediaPlayer();

		try {
			mediaPlayer.setDataSource(localFilePath);
			mediaPlayer.prepare();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts only while playing, and any exception is swallowed.
	 */
	public void pause() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				handleProgress.sendEmptyMessage(STATE_PAUSE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * STOP is queued before stop() runs; the buttons update once the handler gets the message.
	 */
	public void stop() {

		if (mediaPlayer != null) {
			handleProgress.sendEmptyMessage(STATE_STOP);
			mediaPlayer.stop();
			

		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		handleProgress.sendEmptyMessage(STATE_PLAYING);
		if (mListener != null) {
			mListener.onPrepared(mediaPlayer.getDuration());
		}
		if (autoStart)
			play();

	}

	public void onBufferingUpdate(MediaPlayer mp,
			int bufferingProgress) {
		
				if (controlBar==null)
				{
			
				}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.d("mediaPlayer", "onCompletion");
		handleProgress.sendEmptyMessage(STATE_STOP);

	}

	/**
	 * Returning false also makes MediaPlayer call onCompletion, which sends a second STOP.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		handleProgress.sendEmptyMessage(STATE_STOP);
		if (mListener != null) {
			mListener.onEnded();
		}
		return false;
	}
	protected static final int STATE_DOWNLOADED = 10;
	/**
	 * Runs on the looper of the thread that created the Player, so the button and listener calls
	 * here all share that one thread.
	 */
	Handler handleProgress = new Handler() {

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case STATE_PREPARE:
				
				if (controlBar != null) {

					controlBar.onLoad();

				} 
				
				break;

			case STATE_PLAYING:
				
				if (controlBar == null) {

				} else {
					controlBar.onStart();
				}

				break;
			case STATE_PAUSE:
				
				if (controlBar == null) {

				} else {
					controlBar.onPause();
				}
				break;
				

			// Resets both the previous and the current button, then tells the listener playback
			// ended.
			case STATE_STOP:
				
				if (preControlBar == null) {

				} else {
					preControlBar.onPause();
					preControlBar.onStop();
				}

				if (controlBar == null) {

				} else {

					controlBar.onPause();
					controlBar.onStop();
				}
				if (mListener != null) {
					mListener.onEnded();
				}
				break;
				

			// A finished download whose url is no longer current is ignored.
			case STATE_DOWNLOADED:
				
				if (!TextUtils.equals((String) msg.obj, currentUrl)) {
					break;
				}
				// The download was saved under the name that MD5Encode gives for this URL, and the
				// URL equals currentUrl here, so the same path is rebuilt.
				String fileUrl = MusicApplication.shareInstance()
						.getFileStreamPath(
								PTTJDownLoadUtil.MD5Encode(currentUrl))
						.getAbsolutePath();
				try {
					mediaPlayer.setDataSource(fileUrl);
					mediaPlayer.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// A failed load goes through the same STOP path as failures in playUrl.
					sendEmptyMessage(STATE_STOP);
				} catch (SecurityException e) {
					e.printStackTrace();
					sendEmptyMessage(STATE_STOP);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					sendEmptyMessage(STATE_STOP);
				} catch (IOException e) {
					e.printStackTrace();
					sendEmptyMessage(STATE_STOP);
				}
				break;

			default:
				break;
			}
		}
	};

	

	public interface OnPlayListener {
		void onPrepared(int duration);

		void onStarted();

		/**
		 * Receives the position in milliseconds from getCurrentPosition.
		 */
		void onUpdate(int postion);

		void onEnded();
		
		void onPaused();
	}

	
	/**
	 * Copies the response body to a fixed file in 1024-byte chunks until read returns -1; the
	 * nested finally blocks close the output and then the input, even when a write fails.
	 */
	public void down_file(String myURL) throws IOException {

		URL url = new URL(myURL);

		URLConnection conn = url.openConnection();

		conn.connect();

		InputStream is = conn.getInputStream();

		if (is == null)
			throw new RuntimeException("stream is null");

		String temp = "/sdcard/temp";

		try {
			OutputStream os = new FileOutputStream(temp);
			try {

				byte buf[] = new byte[1024];

				do {

					int numread = is.read(buf);

					if (numread == -1) {

						break;

					}

					os.write(buf, 0, numread);

				}

				while (true);

			} finally {
				os.close();
			}
		} finally {
			is.close();
		}

	}

}
