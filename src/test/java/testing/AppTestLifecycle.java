package testing;

import android.app.Application;
import android.content.ComponentName;

import com.jalritec.robospice.PFSpiceService;

import java.lang.reflect.Method;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host's part that Robolectric leaves out: binding the app's request service, so that
 * bindService hands RoboSpice a running PFSpiceService as Android would.
 */
public class AppTestLifecycle extends DefaultTestLifecycle {

	@Override
	public void beforeTest(Method method) {
		super.beforeTest(method);
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFSpiceService.class),
				Robolectric.setupService(PFSpiceService.class).onBind(null));
	}
}
