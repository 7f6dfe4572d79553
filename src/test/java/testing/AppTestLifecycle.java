package testing;

import android.app.Application;
import android.content.ComponentName;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.PFSpiceService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host's part that Robolectric leaves out: each test is a fresh start of the app's process
 * (the account store's singleton is dropped), and bindService hands RoboSpice a running
 * PFSpiceService as Android would.
 */
public class AppTestLifecycle extends DefaultTestLifecycle {

	@Override
	public void beforeTest(Method method) {
		super.beforeTest(method);
		Application app = RuntimeEnvironment.getApplication();
		// each test starts the app afresh: the account store binds to this test's application
		try {
			Field shared = AccountInfoManager.class.getDeclaredField("_sharedManager");
			shared.setAccessible(true);
			shared.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFSpiceService.class),
				Robolectric.setupService(PFSpiceService.class).onBind(null));
	}
}
