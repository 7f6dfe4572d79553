/*
 * Stand-in for the innoplay piano SDK's device finder. No radio: a search, on the main looper,
 * reports it started, "finds" the stand-in piano (StandInPiano) and reports it finished.
 */
package com.innoplay.piano;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BluetoothDeviceFinder {

	private static BluetoothDeviceFinder instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothListenerInterface.DeviceFinderListener listener;

	private BluetoothDeviceFinder() {
	}

	public static synchronized BluetoothDeviceFinder getInstance(Activity activity) {
		if (instance == null) {
			instance = new BluetoothDeviceFinder();
		}
		return instance;
	}

	public boolean isBluetoothAvailable() {
		return StandInPiano.isBluetoothAvailable();
	}

	public boolean isBluetoothEnabled() {
		return StandInPiano.isBluetoothAvailable() && StandInPiano.isBluetoothEnabled();
	}

	public void setDeviceFindListener(BluetoothListenerInterface.DeviceFinderListener listener) {
		this.listener = listener;
	}

	public void startDiscovery() {
		handler.removeCallbacksAndMessages(null);
		if (!isBluetoothEnabled()) {
			return;
		}
		final String name = StandInPiano.getName();
		final String mac = StandInPiano.getMac();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDeviceFindStarted();
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onNewDeviceFound(name, mac);
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDeviceFindFinished();
				}
			}
		});
	}

	/** Drops what the search has not reported yet. */
	public void stopDiscovery() {
		handler.removeCallbacksAndMessages(null);
	}
}
