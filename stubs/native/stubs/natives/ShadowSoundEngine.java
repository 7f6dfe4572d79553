/*
 * Stand-in for the native side of com.eldetia.sound.SoundEngine: records onLoadedVedio.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.eldetia.sound.SoundEngine")
public class ShadowSoundEngine {

	@Implementation
	protected void onLoadedVedio(int isOpenReal) {
		NativeCalls.record("onLoadedVedio", isOpenReal);
	}
}
