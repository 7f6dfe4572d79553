// Part of the Hisun (Ronglian CCP) IM stand-in, in place of the IM cloud: a Device's transport
// through the replacement server. Messages and calls are posted to <base>/im/...; while connected,
// a background thread fetches the account's pending messages and group notices from <base>/im/pull
// and hands them to the device. The account signs in with its voip account and password.
package com.hisun.phone.core.voice;

import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMDismissGroupMsg;
import com.hisun.phone.core.voice.model.im.IMInviterJoinGroupReplyMsg;
import com.hisun.phone.core.voice.model.im.IMInviterMsg;
import com.hisun.phone.core.voice.model.im.IMProposerMsg;
import com.hisun.phone.core.voice.model.im.IMQuitGroupMsg;
import com.hisun.phone.core.voice.model.im.IMReplyJoinGroupMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpTransport implements Device.Transport {
	private static final String TAG = "CCP_SDK";
	/** The reason given when the server can't be reached. */
	private static final int NETWORK_ERROR = 170001;

	private final Device device;
	private final String base;
	private final String password;
	// One worker keeps sends, calls and pulls in order.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Thread poller;

	public HttpTransport(Device device, String base, String password) {
		this.device = device;
		this.base = base;
		this.password = password;
	}

	@Override
	public void send(final InstanceMsg msg) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject body = new JSONObject();
				String msgId;
				try {
					if (msg instanceof IMTextMsg) {
						IMTextMsg text = (IMTextMsg) msg;
						msgId = text.getMsgId();
						body.put("to", text.getGroupId()).put("text", text.getMessage())
								.put("userData", text.getUserData()).put("dateCreated", text.getDateCreated());
					} else {
						IMAttachedMsg attached = (IMAttachedMsg) msg;
						msgId = attached.getMsgId();
						body.put("to", attached.getGroupId()).put("file", attached.getFilePath())
								.put("userData", attached.getUserData()).put("dateCreated", attached.getDateCreated());
					}
					body.put("msgId", msgId);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				device.reportSendResult(msgId, code(request("/im/send", body)));
			}
		});
	}

	@Override
	public void makeCall(final String callId, final String to) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject body = new JSONObject();
				try {
					body.put("callId", callId).put("to", to);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				device.reportCallResult(callId, code(request("/im/call", body)));
			}
		});
	}

	@Override
	public void releaseCall(final String callId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject body = new JSONObject();
				try {
					body.put("callId", callId);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				request("/im/release", body);
				device.reportCallReleased(callId);
			}
		});
	}

	/** Goes online: fetches what waits for the account now and then every interval ms. */
	public synchronized void connect(final long interval) {
		if (poller != null) {
			return;
		}
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						worker.submit(new Runnable() {
							@Override
							public void run() {
								pull();
							}
						}).get();
						Thread.sleep(interval);
					} catch (Exception e) {
						return;
					}
				}
			}
		}, "im-poll-" + device.getVoipAccount());
		poller.setDaemon(true);
		poller.start();
	}

	/** Goes offline: nothing more is fetched; messages wait on the server until the next connect. */
	public synchronized void disconnect() {
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
	}

	private void pull() {
		JSONObject answer = request("/im/pull", null);
		JSONArray messages = answer.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject m = messages.optJSONObject(i);
			String group = m.optString("group_id");
			int type = m.optInt("notice_type");
			switch (type) {
				case 0:
					if (m.isNull("file")) {
						device.deliverMessage(new IMTextMsg(m.optString("msg_id"), m.optString("sender"), m.optString("to"),
								m.optString("text"), m.optString("user_data"), m.optString("date_created")));
					} else {
						device.deliverMessage(new IMAttachedMsg(m.optString("msg_id"), m.optString("sender"),
								m.optString("to"), m.optString("file"), m.optString("user_data"), m.optString("date_created")));
					}
					break;
				case 401:
				case 407:
					device.deliverNotice(new IMProposerMsg(group, m.optString("member"), m.optString("declared")), type);
					break;
				case 402:
					device.deliverNotice(new IMReplyJoinGroupMsg(group, m.optString("admin"), m.optString("confirm")), type);
					break;
				case 403:
					device.deliverNotice(new IMInviterMsg(group, m.optString("admin"), m.optString("declared")), type);
					break;
				case 405:
					device.deliverNotice(new IMQuitGroupMsg(group, m.optString("member")), type);
					break;
				case 406:
					device.deliverNotice(new IMDismissGroupMsg(group), type);
					break;
				case 408:
					device.deliverNotice(new IMInviterJoinGroupReplyMsg(group, m.optString("admin"), m.optString("member"),
							m.optString("confirm")), type);
					break;
				default:
					Log4Util.d(TAG, "unknown notice " + type);
					break;
			}
		}
	}

	private static int code(JSONObject answer) {
		return answer.optInt("errorCode", NETWORK_ERROR);
	}

	/** A POST of body (a GET when null) as this account; the answer, or {} when unreachable. */
	private JSONObject request(String path, JSONObject body) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setRequestProperty("X-VOIP-ACCOUNT", device.getVoipAccount());
			http.setRequestProperty("X-VOIP-PWD", password);
			if (body != null) {
				http.setRequestMethod("POST");
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = http.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			Log4Util.d(TAG, path + " failed: " + e);
			return new JSONObject();
		}
	}
}
