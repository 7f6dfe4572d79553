/*
 * Wraps one Bluetooth piano through the library's connect proxy. The constructor registers
 * listeners and requests modulation, key-count and pitch attributes, whose answers arrive later as
 * callbacks rather than return values. Outgoing methods send key and LED commands. Incoming events
 * are mapped to fixed tags and handed through onJCommand to native onCommand on the GL thread. The
 * key count is cached in keyNum and, through eventListener, reported to attrListener.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.util.Log;

import com.innoplay.piano.BluetoothConnectProxy;
import com.innoplay.piano.BluetoothListenerInterface;
import com.innoplay.piano.util.LEDType;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PianoDevice implements BluetoothListenerInterface.OnPianoEventListener {
	
	/**
	 * Tags 1..132 (MIN..MAX) are keys, and higher tags carry other events: 133 pitch, 134
	 * modulation, 135 and 136 the mode and select flags, and 150 the key count.
	 */
	public static int MIDI_PIANO_KEY_TAG_TOTAL_NUM = 150;
	public static int MIDI_PIANO_KEY_TAG_PITCH = 133;
	public static int MIDI_PIANO_KEY_TAG_MODULATION = 134;
	public static int MIDI_PIANO_KEY_TAG_SOUND_LEFT = 135;
	public static int MIDI_PIANO_KEY_TAG_SOUND_RIGHT = 136;
	public static int MIDI_PIANO_KEY_TAG_MIN = 1;
	public static int MIDI_PIANO_KEY_TAG_MAX = 132;
		
	private static final String TAG = PianoDevice.class.getName();
	
	private BluetoothConnectProxy mConncetManager = null;
	public String name;
	public String mac;
	/**
	 * Inside the listener callbacks, alive gates forwarding of key events only; pitch, modulation,
	 * status and key-count events are forwarded regardless.
	 */
	public boolean alive = true;
	
	public void setAlive(boolean arg) {
		this.alive = arg;
	}
	
	float waterFlowTime = 0.025f;
	int keyNum = 0;
	
	public PianoDevice(Context c,String name,String mac) {
		this.name = name;
		this.mac = mac;
		mConncetManager = BluetoothConnectProxy.getConnectProxyInstance(c);
		mConncetManager.setOnPianoEventListener(this);
		mConncetManager.setOnPianoEventListener(eventListener);
		mConncetManager.readModAttributesFromDevice();
		mConncetManager.readPianoAmountFromDevice();
		mConncetManager.readPitchAttrsFromDevice();
	}
	
	public void destroyed() {
		// After the listener is cleared the proxy has no listener left to call back on this
		// device.
		if(mConncetManager!=null)
			mConncetManager.setOnPianoEventListener(null);
	}
	
	public synchronized void onKeyAdded(int tag) {
		// A key press is sent at value 127 with press true. Release at 202 sends 0 with false.
		mConncetManager.sendKeyevent(tag, 127, true);
	}
	
	public synchronized void onKeyRemoved(int tag) {
		mConncetManager.sendKeyevent(tag, 0, false);
	}
	
	public synchronized void onAllKeyAdded(boolean on) {
		if(on) {
			turnOnLights();
		}
		else {
			turnOffLights();
		}
	}
	
	private void turnOffLights() {
		mConncetManager.sendDataToLED(LEDType.TYPE_ALL_CLOSE);
	}
	
	private void turnOnLights() {
		mConncetManager.sendDataToLED(LEDType.TYPE_ALL_OPEN);
	}
	
	/**
	 * Receives the key count whenever eventListener learns it, either from a tag-150 key event or
	 * from onPianoAmountReceived.
	 */
	public interface PianoDeviceAttrListener {
		public void onKeyNum(int keyNum);
	}
	
	public PianoDeviceAttrListener attrListener;
	
	public void readKeyNum() {
		mConncetManager.readPianoAmountFromDevice();
	}
	
	public void readPitchValue() {
		mConncetManager.readPitchAttrsFromDevice();
	}
	
	public void readModValue() {
		mConncetManager.readModAttributesFromDevice();
	}
	
	/**
	 * Unlike the outer methods, this listener reports the key count to attrListener.
	 */
	BluetoothListenerInterface.OnPianoEventListener eventListener = new BluetoothListenerInterface.OnPianoEventListener() {
		
		@Override
		public void onKeyeventReceived(int tag, int s, boolean press) {
			int keyId = tag%24;
			// A key event carrying tag 150 is treated as a key-count report: s becomes keyNum
			// before the event is forwarded.
			if(tag == PianoDevice.MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
				keyNum = s;
				if(attrListener!=null) {
					attrListener.onKeyNum(keyNum);
				}
			}
			if(alive) {
				onJCommand(tag, s, press?1:0);
			}
			Log.d(TAG, tag+"s:"+s+"press:"+press);
		}
		
		@Override
		public void onPitchChanged(int value) {
			Log.d(TAG, "pitch:"+value);
			onJCommand(MIDI_PIANO_KEY_TAG_PITCH, value, 1);
		}
		
		@Override
		public void onModulationWheelChanged(int value) {
			Log.d(TAG, "mod:"+value);
			onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, value, 1);
		}
		
		@Override
		public void onModeStatusChanged(boolean flag) {
			Log.d(TAG, "mode"+flag);
			// A boolean flag becomes tag 135 at value 127 with press 1 or 0; for example, flag
			// true gives onCommand(135, 127, 1).
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, flag?1:0);
		}
		
		@Override
		public void onSelectStatusChanged(boolean flag) {
			Log.d(TAG, "onSelectStatusChanged:"+flag);
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, flag?1:0);
		}
		
		@Override
		public void onPianoAmountReceived(int number) {
			keyNum = number;
			if(attrListener!=null) {
				attrListener.onKeyNum(keyNum);
			}
			// The count is forwarded as tag 150 with press 1, the same tag used for key events
			// that carry the count.
			onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM,number,1);
		}
	};
	
	@Override
	public void onKeyeventReceived(int tag, int s, boolean press) {
		int keyId = tag%24;
		if(tag == MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
			keyNum = s;
		}
		// When alive is false the event is only logged and nothing reaches native code.
		if(alive) {
			Log.d(TAG, "onJCommand"+tag +"s:"+s+"press:"+press);
			onJCommand(tag, s, press?1:0);
		} else {
			Log.d(TAG, "onJCommand not alive");
		}
		Log.d(TAG, tag+"s:"+s+"press:"+press);
	}
	
	@Override
	public void onModeStatusChanged(boolean flag) {
		Log.d(TAG, "mode"+flag);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, flag?1:0);
	}
	
	
	@Override
	public void onModulationWheelChanged(int arg0) {
		Log.d(TAG, "onModulationWheelChanged:" + arg0);
		onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, arg0, 1);
	}
	
	@Override
	public void onPitchChanged(int arg0) {
		Log.d(TAG, "onPitchChanged:"+arg0);
		onJCommand(MIDI_PIANO_KEY_TAG_PITCH, arg0, 1);
	}
	
	@Override
	public void onSelectStatusChanged(boolean arg0) {
		Log.d(TAG, "onSelectStatusChanged:"+arg0);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, arg0?1:0);
	}
	
	@Override
	public void onPianoAmountReceived(int arg0) {
		// This forwards the count as tag 150 only; keyNum is not updated on this path.
		onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM,arg0,1);
	}
	
	private void onJCommand(final int tag,final int s,final int press) {
		if (!alive){}
		Log.i(TAG, "onJCommand");
		Cocos2dxActivity mContext = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		// All arguments are final captures, so the Runnable delivers the values from the time of
		// the call when it later runs on the GL thread.
		mContext.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onCommand(tag, s, press);
			}
		});
	}

	/**
	 * Implemented in native code and always called from the GL thread by onJCommand.
	 */
	public native void onCommand(int tag, int s, int press);
}
