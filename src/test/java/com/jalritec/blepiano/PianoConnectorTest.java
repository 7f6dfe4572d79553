/*
 * Runs a whole Bluetooth piano session against StandInPiano under the game: scan, pick the device
 * from the dialog, connect, receive key and controller events, pause and resume, drive the lights,
 * and disconnect. Everything the piano sends reaches the game as an onCommand native call carrying
 * a tag, a value and a press flag. The helpers search the recorded native calls for an exact
 * triple or wait for one to appear. StandInPiano is reset and given a single device before the
 * game starts, so the scan finds only that one.
 */
package com.jalritec.blepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.innoplay.piano.StandInPiano;
import com.innoplay.piano.util.LEDType;
import com.jalritec.pianolearn.R;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PianoConnectorTest {

	/**
	 * Returns true when any recorded onCommand call has exactly these three boxed ints.
	 * Arrays.equals compares element by element, so the order and every value must match.
	 */
	private static boolean commanded(int tag, int value, int press) {
		for (NativeCalls.Call call : NativeCalls.all()) {
			if (call.name.equals("onCommand") && Arrays.equals(call.args, new Object[] {tag, value, press})) {
				return true;
			}
		}
		return false;
	}

	private static void awaitCommand(int tag, int value, int press) {
		// The description names the triple, so a timeout message shows which command never
		// arrived.
		Wait.until("onCommand " + tag + " " + value + " " + press, () -> commanded(tag, value, press));
	}

	@Test
	public void theGameFindsConnectsHearsAndLightsThePiano() {
		StandInPiano.reset();
		StandInPiano.setDevice("Stage 88", "AA:BB:CC:DD:EE:01");
		AppActivity game = Game.start();
		PianoConnector connector = new PianoConnector();
		connector.scan();
		BluetoothDeviceDialog dialog = (BluetoothDeviceDialog) ShadowDialog.getLatestDialog();
		ListView found = (ListView) dialog.findViewById(R.id.new_devices);
		// The list fills asynchronously as the scan reports devices. Requiring exactly one row
		// also shows the device is not listed twice.
		Wait.until("the piano in the list", () -> found.getChildCount() == 1);
		assertTrue(Views.text(found).contains("Stage 88\n"));
		View piano = found.getChildAt(0);
		found.performItemClick(piano, 0, 0);

		Game.await("onConnected");
		// After connecting, the chosen device's address and name are kept in these shared
		// preferences.
		SharedPreferences kept = game.getSharedPreferences("com_jalritec_piano_mac_android", 0);
		assertEquals("AA:BB:CC:DD:EE:01", kept.getString("mac", null));
		assertEquals("Stage 88", kept.getString("name", null));
		// The total key count arrives as a command with the total-keys tag, and the dialog then
		// shows that count in octaves.
		awaitCommand(PianoDevice.MIDI_PIANO_KEY_TAG_TOTAL_NUM, 88, 1);
		Wait.until("the key count shown", () -> Views.text(dialog.getWindow().getDecorView()).contains("琴键:7个八度"));
		assertEquals(88, connector.getTotalKeyNum());

		StandInPiano.pressKey(60, 100, true);
		StandInPiano.movePitchWheel(90);
		StandInPiano.moveModulationWheel(20);
		// Mode on and select off come out as the left and right sound tags with value 127, with
		// press 1 for on and 0 for off.
		StandInPiano.setMode(true);
		StandInPiano.setSelect(false);
		awaitCommand(60, 100, 1);
		awaitCommand(PianoDevice.MIDI_PIANO_KEY_TAG_PITCH, 90, 1);
		awaitCommand(PianoDevice.MIDI_PIANO_KEY_TAG_MODULATION, 20, 1);
		awaitCommand(PianoDevice.MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, 1);
		awaitCommand(PianoDevice.MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, 0);

		// While paused, key 62 is never reported, even though the main looper is idled. After
		// resume, key 64 arrives and 62 still does not.
		connector.pause();
		StandInPiano.pressKey(62, 90, true);
		ShadowLooper.idleMainLooper();
		connector.resume();
		StandInPiano.pressKey(64, 80, true);
		awaitCommand(64, 80, 1);
		assertTrue(!commanded(62, 90, 1));

		// The all-on call sends TYPE_ALL_CLOSE and then TYPE_ALL_OPEN. Single keys go out as sent
		// keys with velocity 127 for on and 0 for off.
		connector.writeAllLightOn(true);
		connector.writeLightOn(40, true);
		connector.writeLightOn(40, false);
		assertEquals(List.of(LEDType.TYPE_ALL_CLOSE, LEDType.TYPE_ALL_OPEN), StandInPiano.getLedCommands());
		List<StandInPiano.SentKey> lit = StandInPiano.getSentKeys();
		assertEquals(2, lit.size());
		assertEquals(Arrays.asList(40, 127, true, 40, 0, false),
				Arrays.asList(lit.get(0).tag, lit.get(0).velocity, lit.get(0).press, lit.get(1).tag, lit.get(1).velocity, lit.get(1).press));

		// Disconnecting reports 7 to the game. Afterwards a key press records no native call and a
		// light write sends nothing, so the sent-key count stays at 2.
		connector.disconnecte();
		assertEquals(7, Game.await("onDisconnected").args[0]);
		NativeCalls.clear();
		StandInPiano.pressKey(65, 80, true);
		connector.writeLightOn(41, true);
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.all().isEmpty());
		assertEquals(2, StandInPiano.getSentKeys().size());
	}
}
