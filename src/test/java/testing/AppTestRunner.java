package testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server running once for the whole JVM, outside the Android
 * sandbox, so that the app (through the "pianolearn.server" setting) and the tests (through
 * TestServer) see the same server and store; the app's request service is bound as Android
 * would (AppTestLifecycle), and requests still running when a test ends answer in that test.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestServer.get();
	}

	/** Each test ends with its app's running requests answered (Requests.settle, run in the sandbox). */
	@Override
	protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
		return new HelperTestRunner(bootstrappedTestClass) {
			@Override
			protected Statement methodBlock(FrameworkMethod method) {
				Statement test = super.methodBlock(method);
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						try {
							test.evaluate();
						} finally {
							bootstrappedTestClass.getClassLoader().loadClass("testing.Requests").getMethod("settle").invoke(null);
						}
					}
				};
			}
		};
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
