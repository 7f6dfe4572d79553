// Stand-in for the Hisun (Ronglian CCP) IM SDK's device: one logged-in voip account that sends
// instance messages through a pluggable transport and hands results and incoming messages to a
// listener on the main looper.
package com.hisun.phone.core.voice;

import android.os.Handler;
import android.os.Looper;

import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Device {
	/** Carries sent messages to their receivers; it reports back through reportSendResult. */
	public interface Transport {
		void send(InstanceMsg msg);
	}

	/** Hears, on the main looper, what happens to this account's messages. */
	public interface OnIMListener {
		/** reason 0: delivered; any other value: failed. */
		void onSendInstanceMessage(int reason, InstanceMsg msg);

		/** An incoming text (IMTextMsg) or attachment (IMAttachedMsg). */
		void onReceiveInstanceMessage(InstanceMsg msg);

		/**
		 * An incoming group notice; noticeType is the app's notice code (401 join request or 407
		 * joined: IMProposerMsg, 402 IMReplyJoinGroupMsg, 403 IMInviterMsg, 405 IMQuitGroupMsg,
		 * 406 IMDismissGroupMsg, 408 IMInviterJoinGroupReplyMsg).
		 */
		void onReceiveNotice(InstanceMsg notice, int noticeType);
	}

	private final String voipAccount;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Sent messages waiting for their result, by message id.
	private final Map<String, InstanceMsg> pending = new LinkedHashMap<String, InstanceMsg>();
	// Sent messages not yet handed to a transport.
	private final List<InstanceMsg> queue = new ArrayList<InstanceMsg>();
	private Transport transport;
	private OnIMListener listener;

	public Device(String voipAccount) {
		this.voipAccount = voipAccount;
	}

	public String getVoipAccount() {
		return voipAccount;
	}

	public void setOnIMListener(OnIMListener listener) {
		this.listener = listener;
	}

	/** Sets the transport and hands it every message queued so far. */
	public void setTransport(Transport transport) {
		List<InstanceMsg> queued;
		synchronized (this) {
			this.transport = transport;
			queued = new ArrayList<InstanceMsg>(queue);
			if (transport != null) {
				queue.clear();
			}
		}
		if (transport != null) {
			for (InstanceMsg msg : queued) {
				transport.send(msg);
			}
		}
	}

	/** Messages sent while no transport was set. */
	public synchronized List<InstanceMsg> getQueuedMessages() {
		return new ArrayList<InstanceMsg>(queue);
	}

	/**
	 * Sends text (attach null) or the file at path attach to a voip account or group id, with the
	 * app's userData. Returns the new message's id; the result comes later to the listener.
	 */
	public String sendInstanceMessage(String to, String text, String attach, String userData) {
		String msgId = UUID.randomUUID().toString();
		String dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		InstanceMsg msg;
		if (attach == null) {
			msg = new IMTextMsg(msgId, voipAccount, to, text, userData, dateCreated);
		} else {
			msg = new IMAttachedMsg(msgId, voipAccount, to, attach, userData, dateCreated);
		}
		Transport current;
		synchronized (this) {
			pending.put(msgId, msg);
			current = transport;
			if (current == null) {
				queue.add(msg);
			}
		}
		if (current != null) {
			current.send(msg);
		}
		return msgId;
	}

	/** Called by the transport: the message with msgId was delivered (reason 0) or failed. */
	public void reportSendResult(String msgId, final int reason) {
		final InstanceMsg msg;
		synchronized (this) {
			msg = pending.remove(msgId);
		}
		if (msg == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSendInstanceMessage(reason, msg);
				}
			}
		});
	}

	/** Called by the transport: a text or attachment arrived for this account. */
	public void deliverMessage(final InstanceMsg msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceiveInstanceMessage(msg);
				}
			}
		});
	}

	/** Called by the transport: a group notice of the given code arrived for this account. */
	public void deliverNotice(final InstanceMsg notice, final int noticeType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceiveNotice(notice, noticeType);
				}
			}
		});
	}
}
