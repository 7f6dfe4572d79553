package testing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The screen a tap opened, started as Android would start it. */
public final class Screens {

	private Screens() {
	}

	/** Waits for the screen to start another, checks its class and starts it with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Wait.ticking("a screen started from " + from.getClass().getSimpleName(), () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/**
	 * Starts the screen with its pull-to-refresh animations off (as a test device has animations
	 * off: the paused test clock would never end them) and lets a second pass, so the loads it
	 * schedules after a delay go out; then waits until they have answered, as a person waits for a
	 * screen to load before tapping (an answer that came after a tap's would undo what it showed).
	 */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		noAnimations(screen.getWindow().getDecorView());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Wait.until("the loads of " + type.getSimpleName(), Requests::answered);
		return screen;
	}

	private static void noAnimations(View view) {
		if (view instanceof PtrFrameLayout) {
			((PtrFrameLayout) view).setDurationToClose(0);
			((PtrFrameLayout) view).setDurationToCloseHeader(0);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				noAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** What the screen shows, one text a line. */
	public static String text(Activity screen) {
		return Views.text(screen.getWindow().getDecorView());
	}
}
