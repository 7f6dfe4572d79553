/*
 * Scans for Bluetooth pianos, lists them and connects to the one the user taps or to a MAC passed
 * to connectMac, then forwards light and read commands to the connected PianoDevice. The finder
 * reports scan progress through mDeviceFinderLinstener, which fills beanArrayList and switches
 * between the loading, list and empty views. The connect proxy reports connection changes back to
 * this dialog, which creates or clears mDevice and forwards the result to the ConnectorListener. A
 * non-null mDevice is what counts as connected, and device commands do nothing while it is null.
 * onCreate has to run before discovery callbacks or onStart, because both use views that initView
 * looks up.
 */
package com.jalritec.blepiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.innoplay.piano.BluetoothConnectProxy;
import com.innoplay.piano.BluetoothDeviceFinder;
import com.innoplay.piano.BluetoothListenerInterface;
import com.jalritec.pianolearn.R;

import java.util.ArrayList;

/**
 * Dialog that scans for nearby Bluetooth pianos, lists them and connects to
 * the one the user picks. Connection state is reported via the
 * ConnectorListener.
 */
@SuppressLint("NewApi")
public class BluetoothDeviceDialog extends Dialog implements
		BluetoothListenerInterface.BluetoothConnectListener,
		PianoDevice.PianoDeviceAttrListener {

	/**
	 * Created in onDeviceConnected and set back to null on connection loss, connection failure or
	 * disconnect(), so isConnected and every device command depend on this field.
	 */
	private PianoDevice mDevice = null;

	// Member fields
	private BluetoothDeviceFinder mBluetoothFinder;

	private Activity mActivity;
	private BluetoothConnectProxy mBtConnectManager;

	/**
	 * Gets connection results; disconnect reasons arrive as ErrorType ordinals, not as the enum
	 * itself.
	 */
	public ConnectorListener mListener;
	private BluetoothListenerInterface.DeviceFinderListener mDeviceFinderLinstener = new BluetoothListenerInterface.DeviceFinderListener() {
		@Override
		public void onDeviceFindStarted() {
			// Hides the list and empty views and shows the loading view while a scan is running.
			view_empty.setVisibility(View.GONE);
			view_scan.setVisibility(View.GONE);
			view_loading.setVisibility(View.VISIBLE);
			findViewById(R.id.loading_icon_scan_layout).setVisibility(
					View.VISIBLE);
		}

		@Override
		public void onNewDeviceFound(String name, String address) {

			Log.i("Bluetooth", "onNewDeviceFound");
			// The list is created lazily here, so the adapter and click handlers must allow for it
			// still being null before the first result.
			if (beanArrayList == null) {
				beanArrayList = new ArrayList<>();
			}
			view_loading.setVisibility(View.GONE);
			view_scan.setVisibility(View.VISIBLE);
			Bean bean = new Bean(name, address);
			// Devices are told apart by MAC, ignoring case, so a device reported twice, for
			// example once as "aa:bb:…" and once as "AA:BB:…", is listed only once.
			boolean hasAdded = false;
			for (int i = 0; i < beanArrayList.size(); i++) {
				Bean tempBean = beanArrayList.get(i);
				if (bean.mac.equalsIgnoreCase(tempBean.mac)) {
					hasAdded = true;
				}
			}
			if (!hasAdded) {
				beanArrayList.add(new Bean(name, address));
			}
			// The status line always shows the current list size, even when the new result was a
			// duplicate.
			mAdapter.notifyDataSetChanged();
			setStatus_left("搜索到" + beanArrayList.size() + "个设备");
		}

		@Override
		public void onDeviceFindFinished() {
			// Turns the rescan buttons back on once the scan ends; the click handler disables
			// button_scan so a second scan cannot start while one is running.
			Button button_scan = (Button) findViewById(R.id.button_scan);
			button_scan.setVisibility(View.VISIBLE);
			button_scan.setEnabled(true);
			findViewById(R.id.button_scan_empty).setEnabled(true);
			findViewById(R.id.button_scan_empty).setVisibility(View.VISIBLE);
			setStatus("扫描结束");
			findViewById(R.id.loading_icon_scan_layout).setVisibility(
					View.GONE);

			// The empty view is shown only if the scan found nothing; otherwise the list stays
			// visible.
			if (beanArrayList == null || beanArrayList.size() == 0) {
				view_empty.setVisibility(View.VISIBLE);
			} else
				view_scan.setVisibility(View.VISIBLE);
			view_loading.setVisibility(View.GONE);
		}
	};

	private BaseAdapter mAdapter;
	private ArrayList<Bean> beanArrayList;
	private Animation anim;
	private Animation anim2;

	public static final String TOAST = "toast";
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 2;
	public static final int MESSAGE_TOAST = 3;
	public static final String DEVICE_NAME = "device_name";
	public static final int REQUEST_ENABLE_BT = 1;
	private View view_info;
	private View view_scan;
	private View view_empty;
	private View view_loading;

	/**
	 * Callback from PianoDevice carrying the key count, shown as whole octaves: 88 keys gives 88 /
	 * 12 = 7, and the leftover keys are dropped by integer division.
	 */
	@Override
	public void onKeyNum(int keyNum) {
		TextView keyNumTextView = (TextView) findViewById(R.id.device_info_num);
		keyNumTextView.setText(String.format("琴键:%d个八度", keyNum / 12));
		findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
	}

	/**
	 * true shows the device panel and hides the list and empty views. The key count spinner stays
	 * visible until a positive keyNum is known, either already on mDevice or later through
	 * onKeyNum.
	 */
	private void showInfo(boolean show) {
		if (show) {

			TextView keyNumTextView = (TextView) findViewById(R.id.device_info_num);
			keyNumTextView.setText("琴键:");
			findViewById(R.id.device_info_loading_layout).setVisibility(
					View.VISIBLE);
			view_info.setVisibility(View.VISIBLE);
			view_scan.setVisibility(View.GONE);
			view_empty.setVisibility(View.GONE);
			if (mDevice != null) {
				String name = mDevice.name;
				TextView mDeviceNameTextView = (TextView) findViewById(R.id.device_info_name);
				mDeviceNameTextView.setText(name);
				if (mDevice.keyNum > 0) {
					keyNumTextView
							.setText(String.format("琴键:%d个八度", mDevice.keyNum / 12));
					findViewById(R.id.device_info_loading_layout).setVisibility(
							View.GONE);
				}
			}
		} else {
			view_info.setVisibility(View.GONE);
			view_scan.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the device as inactive and switches off every key light. resume() only restores the
	 * active flag, so the lights stay off until they are written again.
	 */
	public void pause() {
		if (mDevice != null) {
			mDevice.setAlive(false);
			mDevice.onAllKeyAdded(false);
		}
	}

	public void resume() {
		if (mDevice != null) {
			mDevice.setAlive(true);
		}
	}

	/**
	 * Uses the device's own timing when one is connected and the fixed fallback otherwise.
	 */
	public float standardWaterflowLightOnTime() {
		return mDevice != null ? mDevice.waterFlowTime : 0.025f;
	}

	/**
	 * Requests a new key count, then returns whatever keyNum holds right after that request.
	 * Returns -1 when no device is connected.
	 */
	public int getTotalKeyNum() {
		if (mDevice != null) {
			mDevice.readKeyNum();
			return mDevice.keyNum;
		}
		return -1;
	}

	public void readPitchValue() {
		if (mDevice != null) {
			mDevice.readPitchValue();
		}
	}

	public void readModValue() {
		if (mDevice != null) {
			mDevice.readModValue();
		}
	}

	public void writeAllLightOn(boolean on) {
		if (mDevice != null) {
			mDevice.onAllKeyAdded(on);
		}
	}

	/**
	 * Synchronized so that on and off writes from different threads reach the device one at a
	 * time; on maps to onKeyAdded and off to onKeyRemoved.
	 */
	public synchronized void writeLightOn(int keyNum, boolean on) {
		if (mDevice != null) {
			if (on)
				mDevice.onKeyAdded(keyNum);
			else
				mDevice.onKeyRemoved(keyNum);
		}
	}

	/**
	 * Throws NullPointerException, not a Bluetooth-specific exception, when the finder says
	 * Bluetooth is unavailable, so callers must catch that type to handle a device without
	 * Bluetooth.
	 */
	public BluetoothDeviceDialog(Context context, Activity activity,
			ConnectorListener listener) throws NullPointerException {
		super(context, R.style.MyAlertDialog);
		mActivity = activity;
		mListener = listener;
		mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);
		if (!mBluetoothFinder.isBluetoothAvailable()) {
			throw new NullPointerException("蓝牙不可用");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bluetoothdevice);

		// The order matters: managers first so the listeners are registered, views next so the
		// view fields exist, and discovery last, because its callbacks use those view fields at
		// once.
		initBtManagers();
		initView();
		doDiscovery();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only asks the activity to turn Bluetooth on; the result arrives at the activity with
		// REQUEST_ENABLE_BT, and this dialog does not restart a scan by itself.
		if (!mBluetoothFinder.isBluetoothEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// Two separate Animation objects are loaded, so each spinner keeps its own animation
		// state.
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
		anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
		findViewById(R.id.loading_icon).startAnimation(anim);
		findViewById(R.id.loading_icon_scan).startAnimation(anim2);
		findViewById(R.id.device_info_loading).startAnimation(
				AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading));
	}

	/**
	 * Not a Dialog lifecycle method, so the owner has to call it. Each listener is cleared before
	 * its disconnect or stop call, so later callbacks from the proxy or finder no longer reach
	 * this dialog.
	 */
	public void onDestroy() {
		if (mBtConnectManager != null) {
			mBtConnectManager.setConnectListener(null);
			mBtConnectManager.disconnect();
		}
		if (mBluetoothFinder != null) {
			mBluetoothFinder.setDeviceFindListener(null);
			mBluetoothFinder.stopDiscovery();
		}
	}

	private void initBtManagers() {

		// Fetches the shared finder again and repeats the availability check from the constructor.
		// If Bluetooth is unavailable, the listener gets the NotSupported ordinal, which is 1.
		mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);

		if (!mBluetoothFinder.isBluetoothAvailable()) {

			Toast.makeText(mActivity, "蓝牙不可用", Toast.LENGTH_LONG).show();
			dismiss();
			mDevice = null;
			if (mListener != null) {
				mListener
						.onJDisconnected(ErrorType.MidiPianoErrorNotSupported
								.ordinal());
			}
		} else {
			mBluetoothFinder.setDeviceFindListener(mDeviceFinderLinstener);
			mBtConnectManager = BluetoothConnectProxy
					.getConnectProxyInstance(getContext());
			mBtConnectManager.setConnectListener(this);
		}

	}

	private void initView() {
		// One handler serves both scan buttons. It clears the old results so the count restarts
		// from zero. Only button_scan is hidden, and onDeviceFindFinished shows it again.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v0) {

				if (v0.getId() == R.id.button_scan) {
					v0.setEnabled(false);
					v0.setVisibility(View.GONE);
				}
				if (beanArrayList != null) {
					beanArrayList.clear();
					mAdapter.notifyDataSetChanged();
				}
				doDiscovery();
			}
		};

		Button button_scan = (Button) findViewById(R.id.button_scan);
		button_scan.setOnClickListener(listener);
		button_scan.setEnabled(false);
		button_scan.setVisibility(View.GONE);
		Button button_scan2 = (Button) findViewById(R.id.button_scan_empty);
		button_scan2.setOnClickListener(listener);

		// Disconnects and also clears the saved piano MAC, so disconnecting through this button
		// forgets the piano.
		findViewById(R.id.btn_disconnect).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						disconnect();
						PianoMacKeeper.clear(getContext());
					}
				});

		findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		view_info = findViewById(R.id.device_info);
		view_scan = findViewById(R.id.device_scan);
		view_empty = findViewById(R.id.empty_layout);
		view_loading = findViewById(R.id.loading_layout);

		findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
		view_loading.setVisibility(View.GONE);
		view_info.setVisibility(View.GONE);
		view_scan.setVisibility(View.GONE);

		mAdapter = new DeviceAdapter();

		ListView mNewDevicesListView = (ListView) findViewById(R.id.new_devices);
		mNewDevicesListView.setAdapter(mAdapter);
		// Stops discovery before connecting, shows a spinner on the tapped row and saves the MAC
		// and name through PianoMacKeeper. The spinner stays until a later notifyDataSetChanged
		// rebuilds the row.
		mNewDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long l) {
				Bean bean = beanArrayList.get(pos);

				mBluetoothFinder.stopDiscovery();
				mBtConnectManager.connectDevice(bean.mac);
				v.findViewById(R.id.loading_icon_connect_layout).setVisibility(
						View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getContext(),
						R.anim.anim_loading);
				v.findViewById(R.id.loading_icon_connect).startAnimation(anim);
				TextView mDeviceNameTextView = (TextView) findViewById(R.id.device_info_name);
				mDeviceNameTextView.setText(bean.name);
				PianoMacKeeper.savePianoMac(getContext(), bean.mac);
				PianoMacKeeper.savePianoName(getContext(), bean.name);
			}
		});
	}

	/**
	 * Connects to a known MAC without the list UI. An empty or null name leaves the name label
	 * unchanged.
	 */
	public void connectMac(String mac, String name) {
		if (mBluetoothFinder != null)
			mBluetoothFinder.stopDiscovery();
		mBtConnectManager.connectDevice(mac);
		if (!TextUtils.isEmpty(name)) {
			TextView mDeviceNameTextView = (TextView) findViewById(R.id.device_info_name);
			mDeviceNameTextView.setText(name);
		}
	}

	/**
	 * mDevice is cleared only when a proxy exists. The proxy's connection callbacks may still
	 * arrive afterwards.
	 */
	public void disconnect() {
		if (mBtConnectManager != null) {
			mBtConnectManager.disconnect();
			mDevice = null;
		}
	}

	/**
	 * Does nothing while Bluetooth is off, so no scan starts before the user turns it on.
	 */
	private void doDiscovery() {
		if (mBluetoothFinder.isBluetoothEnabled()) {
			findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
			mBluetoothFinder.startDiscovery();
		}
	}

	/**
	 * Despite its name, shows the text as a short toast rather than in a view.
	 */
	private final void setStatus(CharSequence subTitle) {

		Toast.makeText(mActivity, subTitle, Toast.LENGTH_SHORT).show();

	}

	private final void setStatus_left(CharSequence subTitle) {
		TextView mTitle = (TextView) findViewById(R.id.title_new_devices);
		mTitle.setText(subTitle);
	}

	public boolean isConnected() {
		return mDevice != null;
	}

	@Override
	public void onDeviceConnecting(String name, String address) {
		setStatus("正在连接" + name);
		TextView mDeviceNameTextView = (TextView) findViewById(R.id.device_info_name);
		mDeviceNameTextView.setText(name);
	}

	/**
	 * The device is created before the listener hears of the connection, so isConnected already
	 * returns true inside onJConnected. Refreshing the adapter hides the spinner on the tapped
	 * row.
	 */
	@Override
	public void onDeviceConnected(String name, String address) {

		mDevice = new PianoDevice(getContext(), name, address);
		mDevice.attrListener = this;
		if (mListener != null) {
			mListener.onJConnected();
		}
		mDevice.readKeyNum();
		setStatus("已连接到" + name);
		mAdapter.notifyDataSetChanged();
		showInfo(true);

	}

	/**
	 * Reports the Disconnect ordinal, which is 6, after the device has been cleared.
	 */
	@Override
	public void onDeviceConnectLost(String name, String address) {
		setStatus("断开连接" + name);
		showInfo(false);
		mDevice = null;
		if (mListener != null) {
			mListener
					.onJDisconnected(ErrorType.MidiPianoErrorDisconnect
							.ordinal());
		}
	}

	/**
	 * Reports the ConnectFail ordinal, which is 5, and refreshes the list to remove the row
	 * spinner.
	 */
	@Override
	public void onDeviceConnectFailed(String name, String address) {
		setStatus("连接失败" + name);
		mAdapter.notifyDataSetChanged();
		showInfo(false);
		mDevice = null;
		if (mListener != null) {
			mListener
					.onJDisconnected(ErrorType.MidiPianoErrorConnectFail
							.ordinal());
		}
	}

	public interface ConnectorListener {
		void onJDisconnected(int error);

		void onJConnected();
	}

	/**
	 * Only the ordinal reaches listeners, so reordering or inserting constants changes the numbers
	 * they receive; for example, NotSupported is 1 only because it is declared second.
	 */
	enum ErrorType {
		MidiPianoErrorUnknown, MidiPianoErrorNotSupported, MidiPianoErrorBLEState, MidiPianoErrorNotFound, MidiPianoErrorTimeOut, MidiPianoErrorConnectFail, MidiPianoErrorDisconnect, MidiPianoErrorDisconnectInitiative, MidiPianoErrorCancelConnect,
	}

	private static class ViewHolder {

		TextView mac;
		TextView name;

	}

	class Bean {
		String name, mac;
		private CardView cardView;

		public Bean(String name, String mac) {
			this.name = name;
			this.mac = mac;
		}

	}

	/**
	 * getItem and getItemId return placeholders, so click handling reads beanArrayList by position
	 * instead.
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return beanArrayList == null ? 0 : beanArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reuses a row view only if it carries a holder tag, and inflates a new row otherwise.
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {

				convertView = View.inflate(getContext(), R.layout.device_name,
						null);
				viewHolder = new ViewHolder();
				viewHolder.mac = (TextView) convertView.findViewById(R.id.mac);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			}

			Bean bean = beanArrayList.get(position);

			viewHolder.mac.setText(bean.mac);
			viewHolder.name.setText(bean.name);
			// Every rebind hides the connect spinner, which is how notifyDataSetChanged clears it
			// after a connect succeeds or fails.
			convertView.findViewById(R.id.loading_icon_connect_layout)
					.setVisibility(View.GONE);
			return convertView;
		}

	}

}
