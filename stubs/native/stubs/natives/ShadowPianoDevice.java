/*
 * Stand-in for the native side of com.jalritec.blepiano.PianoDevice: records onCommand.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.jalritec.blepiano.PianoDevice")
public class ShadowPianoDevice {

	@Implementation
	protected void onCommand(int tag, int s, int press) {
		NativeCalls.record("onCommand", tag, s, press);
	}
}
