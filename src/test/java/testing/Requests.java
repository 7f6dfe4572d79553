package testing;

import android.os.Looper;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.RequestProcessor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Shadows;

/**
 * The app's requests still running when a test ends: they answer in that test, as they would in
 * its process, instead of in the next test's fresh app (AppTestRunner calls settle after each test).
 */
public final class Requests {

	private Requests() {
	}

	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (!answered() && System.currentTimeMillis() < end);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Whether every request the app started has answered (its answer handed to the main looper);
	 * looked at twice, 5 ms apart, as a request passing from a manager's queue to its service is
	 * counted by neither for a moment.
	 */
	public static boolean answered() {
		for (int look = 0; look < 2; look++) {
			if (running(com.jalritec.robospice.RoboSpiceManager.spiceManager)
					|| running(com.eldetia.robospice.RoboSpiceManager.spiceManager)) {
				return false;
			}
			LockSupport.parkNanos(5_000_000);
		}
		return true;
	}

	/**
	 * Counts the requests in the manager's queue and in its service's processor, not the manager's
	 * own pending map: RoboSpice can leave there for good a cache read that it aggregated with the
	 * network request of the same key, though both have answered.
	 */
	private static boolean running(SpiceManager requests) {
		if (!requests.isStarted()) {
			return false;
		}
		try {
			Object service = field(SpiceManager.class, "spiceService").get(requests);
			Object processor = service == null ? null : field(SpiceService.class, "requestProcessor").get(service);
			int processing = processor == null ? 0 : ((Map<?, ?>) field(RequestProcessor.class, "mapRequestToRequestListener").get(processor)).size();
			return processing + requests.getRequestToLaunchCount() > 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
