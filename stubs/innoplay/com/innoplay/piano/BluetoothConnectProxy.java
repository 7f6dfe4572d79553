/*
 * Stand-in for the innoplay piano SDK's connection to a piano. No radio: it connects to the
 * stand-in piano (StandInPiano) by its mac, passes the LED commands and key events the app sends
 * to it, and hands the piano's events to the OnPianoEventListener. Every callback comes on the
 * main looper.
 */
package com.innoplay.piano;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.innoplay.piano.util.LEDType;

public class BluetoothConnectProxy {

	interface Event {
		void to(BluetoothListenerInterface.OnPianoEventListener listener);
	}

	private static BluetoothConnectProxy instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothListenerInterface.BluetoothConnectListener connectListener;
	private BluetoothListenerInterface.OnPianoEventListener pianoListener;
	private volatile boolean connected;
	private String connectedName;
	private String connectedMac;

	private BluetoothConnectProxy() {
	}

	public static synchronized BluetoothConnectProxy getConnectProxyInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothConnectProxy();
		}
		return instance;
	}

	public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener listener) {
		connectListener = listener;
	}

	public void setOnPianoEventListener(BluetoothListenerInterface.OnPianoEventListener listener) {
		pianoListener = listener;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connectDevice(final String mac) {
		final String name = StandInPiano.getName();
		final boolean found = StandInPiano.isBluetoothEnabled() && StandInPiano.getMac().equalsIgnoreCase(mac);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connectListener != null) {
					connectListener.onDeviceConnecting(found ? name : "", mac);
				}
				if (found) {
					connected = true;
					connectedName = name;
					connectedMac = mac;
					if (connectListener != null) {
						connectListener.onDeviceConnected(name, mac);
					}
				} else if (connectListener != null) {
					connectListener.onDeviceConnectFailed("", mac);
				}
			}
		});
	}

	/** A connected piano reports the connection lost. */
	public void disconnect() {
		if (!connected) {
			return;
		}
		connected = false;
		final String name = connectedName;
		final String mac = connectedMac;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connectListener != null) {
					connectListener.onDeviceConnectLost(name, mac);
				}
			}
		});
	}

	public void sendKeyevent(int tag, int velocity, boolean press) {
		if (connected) {
			StandInPiano.received(tag, velocity, press);
		}
	}

	public void sendDataToLED(LEDType type) {
		if (connected) {
			StandInPiano.received(type);
		}
	}

	public void readPianoAmountFromDevice() {
		final int count = StandInPiano.getKeyCount();
		post(new Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onPianoAmountReceived(count);
			}
		});
	}

	public void readPitchAttrsFromDevice() {
		final int pitch = StandInPiano.getPitch();
		post(new Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onPitchChanged(pitch);
			}
		});
	}

	public void readModAttributesFromDevice() {
		final int modulation = StandInPiano.getModulation();
		post(new Event() {
			@Override
			public void to(BluetoothListenerInterface.OnPianoEventListener l) {
				l.onModulationWheelChanged(modulation);
			}
		});
	}

	private void post(final Event event) {
		if (!connected) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothListenerInterface.OnPianoEventListener l = pianoListener;
				if (connected && l != null) {
					event.to(l);
				}
			}
		});
	}

	static void deliver(Event event) {
		BluetoothConnectProxy proxy;
		synchronized (BluetoothConnectProxy.class) {
			proxy = instance;
		}
		if (proxy != null) {
			proxy.post(event);
		}
	}

	static void dropConnection() {
		BluetoothConnectProxy proxy;
		synchronized (BluetoothConnectProxy.class) {
			proxy = instance;
		}
		if (proxy != null) {
			proxy.handler.removeCallbacksAndMessages(null);
			proxy.connected = false;
		}
	}
}
