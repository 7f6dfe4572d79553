/*
 * The stand-in Bluetooth piano the innoplay SDK stand-in talks to (no radio here). A run sets up
 * the device (name, mac, key count, Bluetooth state), makes the connected piano send events to
 * the app, and reads what LED commands and key events the app sent to it.
 */
package com.innoplay.piano;

import com.innoplay.piano.util.LEDType;

import java.util.ArrayList;
import java.util.List;

public final class StandInPiano {

	/** A key event the app sent to the piano (to light a key). */
	public static final class SentKey {
		public final int tag;
		public final int velocity;
		public final boolean press;

		SentKey(int tag, int velocity, boolean press) {
			this.tag = tag;
			this.velocity = velocity;
			this.press = press;
		}
	}

	private static boolean bluetoothAvailable = true;
	private static boolean bluetoothEnabled = true;
	private static String name = "Piano";
	private static String mac = "00:11:22:33:44:55";
	private static int keyCount = 88;
	private static int pitch = 64;
	private static int modulation = 0;
	private static final List<LEDType> LED_COMMANDS = new ArrayList<LEDType>();
	private static final List<SentKey> SENT_KEYS = new ArrayList<SentKey>();

	private StandInPiano() {
	}

	public static synchronized boolean isBluetoothAvailable() {
		return bluetoothAvailable;
	}

	public static synchronized boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public static synchronized void setDevice(String deviceName, String deviceMac) {
		name = deviceName;
		mac = deviceMac;
	}

	public static synchronized String getName() {
		return name;
	}

	public static synchronized String getMac() {
		return mac;
	}

	public static synchronized int getKeyCount() {
		return keyCount;
	}

	static synchronized int getPitch() {
		return pitch;
	}

	static synchronized int getModulation() {
		return modulation;
	}

	// ---- the piano sends (delivered to the app on the main looper while connected) ----

	public static void pressKey(final int tag, final int velocity, final boolean press) {
		BluetoothConnectProxy.deliver(new BluetoothConnectProxy.Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onKeyeventReceived(tag, velocity, press);
			}
		});
	}

	public static void movePitchWheel(final int value) {
		synchronized (StandInPiano.class) {
			pitch = value;
		}
		BluetoothConnectProxy.deliver(new BluetoothConnectProxy.Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onPitchChanged(value);
			}
		});
	}

	public static void moveModulationWheel(final int value) {
		synchronized (StandInPiano.class) {
			modulation = value;
		}
		BluetoothConnectProxy.deliver(new BluetoothConnectProxy.Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onModulationWheelChanged(value);
			}
		});
	}

	public static void setMode(final boolean on) {
		BluetoothConnectProxy.deliver(new BluetoothConnectProxy.Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onModeStatusChanged(on);
			}
		});
	}

	public static void setSelect(final boolean on) {
		BluetoothConnectProxy.deliver(new BluetoothConnectProxy.Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onSelectStatusChanged(on);
			}
		});
	}

	// ---- what the app sent to the piano ----

	static synchronized void received(LEDType command) {
		LED_COMMANDS.add(command);
	}

	static synchronized void received(int tag, int velocity, boolean press) {
		SENT_KEYS.add(new SentKey(tag, velocity, press));
	}

	public static synchronized List<LEDType> getLedCommands() {
		return new ArrayList<LEDType>(LED_COMMANDS);
	}

	public static synchronized List<SentKey> getSentKeys() {
		return new ArrayList<SentKey>(SENT_KEYS);
	}

	/** Back to the first state: Bluetooth on, default device, nothing sent, not connected. */
	public static void reset() {
		BluetoothConnectProxy.dropConnection();
		synchronized (StandInPiano.class) {
			bluetoothAvailable = true;
			bluetoothEnabled = true;
			name = "Piano";
			mac = "00:11:22:33:44:55";
			keyCount = 88;
			pitch = 64;
			modulation = 0;
			LED_COMMANDS.clear();
			SENT_KEYS.clear();
		}
	}
}
