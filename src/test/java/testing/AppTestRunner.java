package testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server running once for the whole JVM, outside the Android
 * sandbox, so that the app (through the "pianolearn.server" setting) and the tests (through
 * TestServer) see the same server and store; the app's request service is bound as Android
 * would (AppTestLifecycle).
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestServer.get();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return AppTestLifecycle.class;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.server")
				.doNotAcquirePackage("com.google.gson")
				.doNotAcquireClass(TestServer.class)
				.build();
	}
}
