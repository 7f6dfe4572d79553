/*
 * Stand-in for the WiYun engine's Director. Nothing renders: it holds the window size (from the
 * context's display, then from the surface view's size), the running scene and the lifecycle
 * listeners, runs runOnGLThread work and scheduled timers in order on one "GL" thread, and hands
 * the surface view's touches to the touch-enabled nodes of the running scene on that thread.
 */
package com.wiyun.engine.nodes;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.microedition.khronos.opengles.GL10;

public class Director {

	public interface IDirectorLifecycleListener {
		void onSurfaceCreated();

		void onSurfaceChanged(int width, int height);

		void onSurfaceDestroyed();

		void onDirectorPaused();

		void onDirectorResumed();

		void onDirectorEnded();

		void onDirectorScreenCaptured(String path);
	}

	private static final String TAG = "Director";
	private static final Director INSTANCE = new Director();

	/** No GL here: nothing renders. */
	public GL10 gl;

	final ScheduledThreadPoolExecutor glThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "WYGLThread");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final List<IDirectorLifecycleListener> listeners = new CopyOnWriteArrayList<IDirectorLifecycleListener>();
	private final List<Node> touchTargets = new ArrayList<Node>();
	private Context context;
	private volatile float windowWidth;
	private volatile float windowHeight;
	private volatile Scene runningScene;
	private volatile boolean paused;
	private boolean displayFPS;

	private Director() {
	}

	public static Director getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return context;
	}

	public WYSize getWindowSize() {
		return WYSize.make(windowWidth, windowHeight);
	}

	/** Window point (y down from the top) to scene point (y up from the bottom). */
	public WYPoint convertToGL(float x, float y) {
		return WYPoint.make(x, windowHeight - y);
	}

	public void addLifecycleListener(IDirectorLifecycleListener listener) {
		listeners.add(listener);
	}

	public void removeLifecycleListener(IDirectorLifecycleListener listener) {
		listeners.remove(listener);
	}

	public void setDisplayFPS(boolean display) {
		displayFPS = display;
	}

	// ---- threads ----

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(guarded(runnable));
	}

	/** Runs the work on a thread of its own. */
	public void runThread(Runnable runnable) {
		new Thread(guarded(runnable), "WYThread").start();
	}

	/** For a run: waits until the work queued on the GL thread so far has run. Not from the GL thread. */
	public void waitForGLThread() {
		try {
			glThread.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Runnable guarded(final Runnable runnable) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					Log.e(TAG, "GL thread work failed", t);
				}
			}
		};
	}

	// ---- scene and lifecycle ----

	public void runWithScene(Scene scene) {
		Scene old = runningScene;
		if (old != null) {
			old.exit();
		}
		runningScene = scene;
		scene.enter();
	}

	public Scene getRunningScene() {
		return runningScene;
	}

	public void pause() {
		paused = true;
		for (IDirectorLifecycleListener l : listeners) {
			l.onDirectorPaused();
		}
	}

	public void resume() {
		paused = false;
		for (IDirectorLifecycleListener l : listeners) {
			l.onDirectorResumed();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/** Ends the running scene and tells the listeners, who are then let go. */
	public void end() {
		Scene scene = runningScene;
		runningScene = null;
		if (scene != null) {
			scene.exit();
		}
		for (IDirectorLifecycleListener l : listeners) {
			l.onDirectorEnded();
		}
		listeners.clear();
	}

	// ---- the surface view's side ----

	/** The surface view's context; the window size starts as its display's size. */
	public void attachContext(Context context) {
		this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		windowWidth = dm.widthPixels;
		windowHeight = dm.heightPixels;
	}

	public void surfaceCreated() {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				for (IDirectorLifecycleListener l : listeners) {
					l.onSurfaceCreated();
				}
			}
		});
	}

	public void surfaceChanged(final int width, final int height) {
		windowWidth = width;
		windowHeight = height;
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				for (IDirectorLifecycleListener l : listeners) {
					l.onSurfaceChanged(width, height);
				}
			}
		});
	}

	public void surfaceDestroyed() {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				for (IDirectorLifecycleListener l : listeners) {
					l.onSurfaceDestroyed();
				}
			}
		});
	}

	/**
	 * A touch goes down to every touch-enabled visible node under it, topmost first, until one
	 * returns true from wyTouchesBegan; the nodes it reached get the moves and the end.
	 */
	public void dispatchTouch(MotionEvent event) {
		final MotionEvent copy = MotionEvent.obtain(event);
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				deliverTouch(copy);
				copy.recycle();
			}
		});
	}

	private void deliverTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchTargets.clear();
			Scene scene = runningScene;
			if (scene == null) {
				return;
			}
			List<Node> touchable = new ArrayList<Node>();
			collectTouchable(scene, touchable);
			Collections.reverse(touchable);
			WYPoint p = convertToGL(event.getX(), event.getY());
			for (Node n : touchable) {
				if (n.getBoundingBoxRelativeToWorld().containsPoint(p)) {
					touchTargets.add(n);
					if (n.wyTouchesBegan(event)) {
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (Node n : touchTargets) {
				n.wyTouchesMoved(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			for (Node n : touchTargets) {
				n.wyTouchesEnded(event);
			}
			touchTargets.clear();
			break;
		case MotionEvent.ACTION_CANCEL:
			for (Node n : touchTargets) {
				n.wyTouchesCancelled(event);
			}
			touchTargets.clear();
			break;
		}
	}

	/** Visible touch-enabled nodes in drawing order: children below 0, the node, the rest. */
	private void collectTouchable(Node node, List<Node> out) {
		if (!node.visible) {
			return;
		}
		for (Node child : node.children) {
			if (child.zOrder < 0) {
				collectTouchable(child, out);
			}
		}
		if (node.touchEnabled) {
			out.add(node);
		}
		for (Node child : node.children) {
			if (child.zOrder >= 0) {
				collectTouchable(child, out);
			}
		}
	}
}
