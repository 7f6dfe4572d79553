/*
 * Stand-in for the absent native game code: the shadows in this folder take the place of the
 * project's native methods under Robolectric and record each call here, in order, with its
 * arguments and the thread it came on, so that a run can show what Java handed back.
 */
package stubs.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {

	public static final class Call {
		public final String name;
		public final Object[] args;
		public final String thread;

		Call(String name, Object[] args, String thread) {
			this.name = name;
			this.args = args;
			this.thread = thread;
		}

		@Override
		public String toString() {
			return name + Arrays.toString(args) + " on " + thread;
		}
	}

	private static final List<Call> CALLS = new ArrayList<>();

	private NativeCalls() {
	}

	static void record(String name, Object... args) {
		synchronized (CALLS) {
			CALLS.add(new Call(name, args, Thread.currentThread().getName()));
			CALLS.notifyAll();
		}
	}

	public static List<Call> all() {
		synchronized (CALLS) {
			return new ArrayList<>(CALLS);
		}
	}

	public static void clear() {
		synchronized (CALLS) {
			CALLS.clear();
		}
	}

	/** The first call of that name, waiting up to timeoutMs for it; null if none came. */
	public static Call await(String name, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (CALLS) {
			while (true) {
				for (Call call : CALLS) {
					if (call.name.equals(name)) {
						return call;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				CALLS.wait(left);
			}
		}
	}
}
