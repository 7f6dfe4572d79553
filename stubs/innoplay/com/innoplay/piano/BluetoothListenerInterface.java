/*
 * Stand-in for the innoplay piano SDK's listener interfaces: device search, connection and the
 * piano's own events.
 */
package com.innoplay.piano;

public interface BluetoothListenerInterface {

	interface DeviceFinderListener {
		void onDeviceFindStarted();

		void onNewDeviceFound(String name, String address);

		void onDeviceFindFinished();
	}

	interface BluetoothConnectListener {
		void onDeviceConnecting(String name, String address);

		void onDeviceConnected(String name, String address);

		void onDeviceConnectLost(String name, String address);

		void onDeviceConnectFailed(String name, String address);
	}

	interface OnPianoEventListener {
		/** tag: the key (or control), velocity 0..127, press or release. */
		void onKeyeventReceived(int tag, int velocity, boolean press);

		void onPitchChanged(int value);

		void onModulationWheelChanged(int value);

		void onModeStatusChanged(boolean on);

		void onSelectStatusChanged(boolean on);

		void onPianoAmountReceived(int keyCount);
	}
}
