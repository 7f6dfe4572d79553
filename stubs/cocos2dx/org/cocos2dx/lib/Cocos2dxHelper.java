/*
 * Stand-in for cocos2d-x's Cocos2dxHelper: only runOnGLThread, on one "GL" thread.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {

	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	public static void runOnGLThread(Runnable runnable) {
		GL_THREAD.execute(runnable);
	}
}
