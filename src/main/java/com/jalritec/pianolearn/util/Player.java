package com.jalritec.pianolearn.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jalritec.pianolearn.market.OnPlayListener;

import java.io.IOException;

/**
 * Streams one song preview at a time from its URL and tells the button that started it how the
 * playback goes: loading, playing, paused, stopped.
 */
public class Player implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private MediaPlayer mediaPlayer;
	private String currentUrl;
	private OnPlayListener listener;
	private boolean prepared;
	private boolean paused;

	/** The URL being loaded, played or held paused; null when nothing is. */
	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Plays the URL. A paused preview of the same URL resumes; anything else playing stops first
	 * and its listener hears onStop. The last argument is kept by the callers' interface and
	 * changes nothing here.
	 */
	public void playUrl(String url, OnPlayListener l, boolean sql) {
		if (url != null && url.equals(currentUrl) && prepared && paused) {
			listener = l;
			mediaPlayer.start();
			paused = false;
			l.onStart();
			return;
		}
		stop();
		currentUrl = url;
		listener = l;
		l.onLoad();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			stop();
		} catch (IllegalArgumentException e) {
			stop();
		} catch (IllegalStateException e) {
			stop();
		}
	}

	/** Pauses a playing preview; one still loading is given up. */
	public void pause() {
		if (mediaPlayer == null) {
			return;
		}
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
			if (listener != null) {
				listener.onPause();
			}
		} else if (!prepared) {
			stop();
		}
	}

	private void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		OnPlayListener old = listener;
		currentUrl = null;
		listener = null;
		prepared = false;
		paused = false;
		if (old != null) {
			old.onStop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != mediaPlayer) {
			return;
		}
		prepared = true;
		mp.start();
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == mediaPlayer) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == mediaPlayer) {
			stop();
		}
		return true;
	}
}
