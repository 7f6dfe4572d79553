package com.jalritec.pianolearn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens of the lesson program so that exit() can close them all at once.
 */
public class MyApplication {
	private static MyApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	private MyApplication() {
	}

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/** Registers a screen; finished screens are dropped the next time the list is used. */
	public synchronized void addActivity(Activity activity) {
		dropFinished();
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/**
	 * Finishes every registered screen. May be called from any thread; the screens are finished on
	 * the main thread.
	 */
	public void exit() {
		final List<Activity> open;
		synchronized (this) {
			open = new ArrayList<Activity>(activities);
			activities.clear();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Activity activity : open) {
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
		});
	}

	private void dropFinished() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).isFinishing()) {
				activities.remove(i);
			}
		}
	}
}
