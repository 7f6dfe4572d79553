package testing;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;

import stubs.natives.NativeCalls;

/** The native game's part of a run: the launcher started, and what Java hands back to the game. */
public final class Game {

	private Game() {
	}

	/** Starts AppActivity as the launcher does, with no native call noted yet. */
	public static AppActivity start() {
		NativeCalls.clear();
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** The first native call of that name, letting the main looper run until it comes. */
	public static NativeCalls.Call await(String name) {
		Wait.until(name, () -> find(name) != null);
		return find(name);
	}

	/** The first native call of that name so far, or null. */
	public static NativeCalls.Call find(String name) {
		for (NativeCalls.Call call : NativeCalls.all()) {
			if (call.name.equals(name)) {
				return call;
			}
		}
		return null;
	}
}
