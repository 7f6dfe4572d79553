/*
 * Stand-in for the native side of com.jalritec.blepiano.PianoConnector: records the connection
 * callbacks.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.jalritec.blepiano.PianoConnector")
public class ShadowPianoConnector {

	@Implementation
	protected void onConnected() {
		NativeCalls.record("onConnected");
	}

	@Implementation
	protected void onDisconnected(int errorCode) {
		NativeCalls.record("onDisconnected", errorCode);
	}
}
