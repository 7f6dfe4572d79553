// Stand-in for the Hisun (Ronglian CCP) IM SDK's device: one logged-in voip account that sends
// instance messages and places voice calls through a pluggable transport and hands results,
// incoming messages and call states to its listeners on the main looper.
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
	/** Carries sent messages and calls to their receivers; it reports back through the report methods. */
	public interface Transport {
		void send(InstanceMsg msg);

		/** Places the call callId to a voip account; reports through reportCallResult. */
		void makeCall(String callId, String to);

		/** Ends the call callId; reports through reportCallReleased. */
		void releaseCall(String callId);
	}

	/** Hears, on the main looper, what happens to the calls this account places. */
	public interface OnCallListener {
		/** The call reached the called account, which is being alerted. */
		void onCallAlerting(String callId);

		/** The call was refused (reason: why) and never rang. */
		void onMakeCallFailed(String callId, int reason);

		/** The call ended. */
		void onCallReleased(String callId);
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
	private OnCallListener callListener;

	public Device(String voipAccount) {
		this.voipAccount = voipAccount;
	}

	public String getVoipAccount() {
		return voipAccount;
	}

	public void setOnIMListener(OnIMListener listener) {
		this.listener = listener;
	}

	public void setOnCallListener(OnCallListener callListener) {
		this.callListener = callListener;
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

	/** Calls a voip account; returns the call's id, its states come later to the call listener. */
	public String makeCall(String to) {
		String callId = UUID.randomUUID().toString();
		Transport current;
		synchronized (this) {
			current = transport;
		}
		if (current == null) {
			reportCallResult(callId, 1);
		} else {
			current.makeCall(callId, to);
		}
		return callId;
	}

	/** Hangs up the call callId. */
	public void releaseCall(String callId) {
		Transport current;
		synchronized (this) {
			current = transport;
		}
		if (current == null) {
			reportCallReleased(callId);
		} else {
			current.releaseCall(callId);
		}
	}

	/** Called by the transport: the call rings at the other end (reason 0) or was refused. */
	public void reportCallResult(final String callId, final int reason) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callListener == null) {
					return;
				}
				if (reason == 0) {
					callListener.onCallAlerting(callId);
				} else {
					callListener.onMakeCallFailed(callId, reason);
				}
			}
		});
	}

	/** Called by the transport: the call ended. */
	public void reportCallReleased(final String callId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callListener != null) {
					callListener.onCallReleased(callId);
				}
			}
		});
	}
}
