package testing;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/** Lets the main looper run what the app's threads post to it until a condition holds. */
public final class Wait {

	private Wait() {
	}

	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * As until, with the test clock moving on as real time does (from a thread of its own, so that
	 * animations that repost themselves end): delayed posts and animations run too.
	 */
	public static void ticking(String what, BooleanSupplier condition) {
		AtomicBoolean done = new AtomicBoolean();
		Thread clock = new Thread(() -> {
			while (!done.get()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				LockSupport.parkNanos(10_000_000);
			}
		});
		clock.start();
		try {
			until(what, condition);
		} finally {
			done.set(true);
		}
	}
}
