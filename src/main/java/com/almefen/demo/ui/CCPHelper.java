package com.almefen.demo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPUtil;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.HttpTransport;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.MusicApplication;

import java.sql.SQLException;

/**
 * The IM session of the logged-in voip account: owns the account's IM Device and hears it.
 * Incoming messages and group notices are stored in the IM database and announced with the
 * broadcast "com.almefen.demo.INTENT_IM_RECIVE"; the result of each sent message goes to the
 * handler set by the chat screen (what 8330, obj a Bundle with "com.ccp.phone.reason" and
 * "com.ccp.phone.mediamsg"), or, with no handler, straight into the stored send state. The device
 * talks to the platform server's IM part (HttpTransport) and stays online until released.
 */
public class CCPHelper implements Device.OnIMListener {

	private static final String TAG = "CCP_Helper";
	/** Handler message of a send result. */
	public static final int WHAT_SEND_RESULT = 8330;
	private static final String ACTION_IM_RECEIVE = "com.almefen.demo.INTENT_IM_RECIVE";

	/** Message types of the IM store. */
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_FILE = 2;
	private static final int TYPE_VOICE = 3;
	/** How often an online device asks for what waits for it, in ms. */
	private static final long PULL_INTERVAL = 1000;

	private static CCPHelper instance = null;

	private Device mDevice;
	private HttpTransport mTransport;
	private Handler mHandler;

	public static synchronized CCPHelper getInstance() {
		if (instance == null) {
			instance = new CCPHelper();
		}
		return instance;
	}

	/** Where send results go; the chat screen sets itself before each send. */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The IM device of the logged-in voip account, created and brought online on first use; null
	 * while no account has IM credentials.
	 */
	public synchronized Device getDevice() {
		String account = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		if (TextUtils.isEmpty(account)) {
			return null;
		}
		if (mDevice == null || !account.equals(mDevice.getVoipAccount())) {
			Handler handler = mHandler;
			release();
			mHandler = handler;
			mDevice = new Device(account);
			mDevice.setOnIMListener(this);
			mTransport = new HttpTransport(mDevice, ServerSettings.url("/api"),
					AccountInfoManager.sharedManager().userRonglianPwd());
			mDevice.setTransport(mTransport);
			mTransport.connect(PULL_INTERVAL);
		}
		return mDevice;
	}

	/** Drops the device (the account leaves IM): it goes offline and stops hearing results. */
	public synchronized void release() {
		if (mDevice != null) {
			mTransport.disconnect();
			mDevice.setOnIMListener(null);
			mDevice = null;
			mTransport = null;
		}
		mHandler = null;
	}

	@Override
	public void onSendInstanceMessage(int reason, InstanceMsg msg) {
		Handler handler = mHandler;
		if (handler != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("com.ccp.phone.reason", reason);
			bundle.putSerializable("com.ccp.phone.mediamsg", msg);
			Message message = handler.obtainMessage(WHAT_SEND_RESULT, bundle);
			handler.sendMessage(message);
			return;
		}
		String msgId = null;
		if (msg instanceof IMTextMsg) {
			msgId = ((IMTextMsg) msg).getMsgId();
		} else if (msg instanceof IMAttachedMsg) {
			msgId = ((IMAttachedMsg) msg).getMsgId();
		}
		try {
			CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(msgId, reason == 0 ? 1 : 2);
		} catch (SQLException e) {
			Log4Util.d(TAG, "send state not stored: " + e.getMessage());
		}
		announce();
	}

	/**
	 * Stores an incoming message as unread in its session: the group for a group message (ids
	 * starting with "g"), else the sender.
	 */
	@Override
	public void onReceiveInstanceMessage(InstanceMsg msg) {
		IMChatMessageDetail detail = null;
		String curDate = CCPUtil.getDateCreate();
		if (msg instanceof IMTextMsg) {
			IMTextMsg text = (IMTextMsg) msg;
			detail = new IMChatMessageDetail(text.getMsgId(), sessionOf(text.getSender(), text.getGroupId()),
					TYPE_TEXT, text.getSender(), 0, 1, text.getDateCreated(), curDate, text.getUserData(),
					text.getMessage(), null, null, null);
		} else if (msg instanceof IMAttachedMsg) {
			IMAttachedMsg attached = (IMAttachedMsg) msg;
			String file = attached.getFilePath();
			String ext = "";
			if (file != null && file.lastIndexOf('.') >= 0) {
				ext = file.substring(file.lastIndexOf('.') + 1);
			}
			int type = "amr".equalsIgnoreCase(ext) ? TYPE_VOICE : TYPE_FILE;
			detail = new IMChatMessageDetail(attached.getMsgId(),
					sessionOf(attached.getSender(), attached.getGroupId()), type, attached.getSender(), 0, 1,
					attached.getDateCreated(), curDate, attached.getUserData(), null, file, null, ext);
		}
		if (detail == null) {
			return;
		}
		try {
			CCPSqliteManager.getInstance().insertIMMessage(detail);
		} catch (Exception e) {
			Log4Util.d(TAG, "incoming message not stored: " + e.getMessage());
		}
		announce();
	}

	@Override
	public void onReceiveNotice(InstanceMsg notice, int noticeType) {
		try {
			CCPSqliteManager.getInstance().insertNoticeMessage(notice, noticeType);
		} catch (Exception e) {
			Log4Util.d(TAG, "notice not stored: " + e.getMessage());
		}
		announce();
	}

	private static String sessionOf(String sender, String receiver) {
		return receiver != null && receiver.startsWith("g") ? receiver : sender;
	}

	private static void announce() {
		MusicApplication.shareInstance().sendBroadcast(new Intent(ACTION_IM_RECEIVE));
	}
}
