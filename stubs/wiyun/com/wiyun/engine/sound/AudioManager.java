/*
 * Stand-in for the WiYun engine's sound effects: nothing plays; it holds which effect resources
 * are preloaded.
 */
package com.wiyun.engine.sound;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioManager {

	private static final Set<Integer> EFFECTS = new CopyOnWriteArraySet<Integer>();

	private AudioManager() {
	}

	public static void preloadEffect(int resId) {
		EFFECTS.add(resId);
	}

	public static void removeAllEffects() {
		EFFECTS.clear();
	}
}
