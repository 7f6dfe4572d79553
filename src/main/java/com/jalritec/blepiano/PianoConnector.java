/*
 * Connects native game code to a Bluetooth piano device-picker dialog. scan creates the dialog or
 * shows it again on the UI thread, and most other calls pass through to it only while it exists.
 * Connection events from the dialog are posted to the GL thread before they reach the native
 * onConnected and onDisconnected.
 */
package com.jalritec.blepiano;

import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PianoConnector implements BluetoothDeviceDialog.ConnectorListener {

	static String TAG="PianoConnector";

	Cocos2dxActivity mContext;
	private BluetoothDeviceDialog mDialog;
	
	public PianoConnector() {
		// The cast requires the current cocos2d-x context to be a Cocos2dxActivity; any other
		// context throws ClassCastException here.
		mContext = (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}
	
	public void scan() {
		Log.i(TAG, "start in java");
		
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The dialog is reused across scans. It is built only on the first scan or after
				// disconnecte has cleared it.
				if(mDialog != null) {
					mDialog.show();
				}else {
					try {
						mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
					} catch (NullPointerException e) {
						Toast.makeText(mContext, "蓝牙不可用", Toast.LENGTH_LONG).show();
						mDialog = null;
						return;
					}
					mDialog.show();
					// The picker cannot be dismissed by touching outside it.
					mDialog.setCanceledOnTouchOutside(false);
				}
			}
		});
	}

	public void autoConnect() {
		
	}
	
	public void autoDisconnect() {
		
	}
	
	public void disconnecte() {
		Log.i(TAG, "stop in java");
		if(mDialog != null) {
			mDialog.onDestroy();
			mDialog = null;
		}
		// This reports the disconnect synchronously on the calling thread with the initiative
		// error ordinal, unlike onJDisconnected, which posts to the GL thread.
		onDisconnected(BluetoothDeviceDialog.ErrorType.MidiPianoErrorDisconnectInitiative.ordinal());
	}

	public void pause() {
		Log.i(TAG, "pause in java");
		if(mDialog!=null) {
			mDialog.pause();
		}
	}
	
	public void resume() {
		Log.i(TAG, "resume in java");
		if(mDialog!=null) {
			mDialog.resume();
		}
	}
	
	@Override
	public void onJConnected() {
		Cocos2dxActivity mContext = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		mContext.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onConnected();
			}
		});
	}
	
	@Override
	public void onJDisconnected(final int errorCode) {
		Cocos2dxActivity mContext = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		mContext.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onDisconnected(errorCode);
			}
		});
	}
	
	boolean isConnected() {
		// Reports false whenever no dialog exists.
		return mDialog!=null && mDialog.isConnected();
	}
	
	public float standardWaterflowLightOnTime() {
		if(mDialog!=null) {
			return mDialog.standardWaterflowLightOnTime();
		}else {
			// Without a dialog these getters return fixed defaults: 1.0f here and -1 keys below.
			return 1.0f;
		}
	}
	
	public int getTotalKeyNum() {
		if(mDialog!=null){
			return mDialog.getTotalKeyNum();
		}else {
			return -1;
		}
	}
	
	public void getPitchValue() {
		if(mDialog!=null) {
			mDialog.readPitchValue();
		}
	}
	
	public void getModValue() {
		if(mDialog!=null) {
			mDialog.readModValue();
		}
	}
	
	public void writeAllLightOn(boolean on) {
		if(mDialog!=null) {
			mDialog.writeAllLightOn(on);
		}
	}
	
	public void writeLightOn(int index, boolean on) {
		if(mDialog!=null) {
			mDialog.writeLightOn(index,on);
		}
	}
	
	public native void onConnected();
	public native void onDisconnected(int errorCode);
}
