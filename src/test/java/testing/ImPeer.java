package testing;

import com.google.gson.JsonObject;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.HttpTransport;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.jalritec.config.ServerSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other user of a chat: registered on the server, with an IM device of its own (online through
 * the same server) that the test drives. It keeps what arrives and each send result.
 */
public final class ImPeer implements Device.OnIMListener {

	public final JsonObject login;
	public final int id;
	public final String nickname;
	public final String voip;
	public final Device device;
	public final List<InstanceMsg> received = new CopyOnWriteArrayList<>();
	public final List<Integer> noticeTypes = new CopyOnWriteArrayList<>();
	public final List<Integer> results = new CopyOnWriteArrayList<>();

	public ImPeer(String nickname) {
		login = TestUsers.register(nickname);
		id = login.getAsJsonObject("user").get("id").getAsInt();
		this.nickname = login.getAsJsonObject("user").get("nickname").getAsString();
		JsonObject ronglian = login.getAsJsonObject("userRonglian");
		voip = ronglian.get("voip_account").getAsString();
		device = new Device(voip);
		device.setOnIMListener(this);
		HttpTransport transport = new HttpTransport(device, ServerSettings.url("/api"), ronglian.get("voip_pwd").getAsString());
		device.setTransport(transport);
		transport.connect(300);
	}

	/** Sends a text to a voip account or group as the app does, with this user's card in the user data. */
	public void send(String to, String text) {
		String card = "{\"" + voip + "\":{\"userId\":\"" + id + "\",\"portrait\":\"0\",\"nickname\":\"" + nickname + "\"}}";
		device.sendInstanceMessage(to, text, null, card);
	}

	/** The texts received so far. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (InstanceMsg msg : received) {
			if (msg instanceof IMTextMsg) {
				texts.add(((IMTextMsg) msg).getMessage());
			}
		}
		return texts;
	}

	@Override
	public void onSendInstanceMessage(int reason, InstanceMsg msg) {
		results.add(reason);
	}

	@Override
	public void onReceiveInstanceMessage(InstanceMsg msg) {
		received.add(msg);
	}

	@Override
	public void onReceiveNotice(InstanceMsg notice, int noticeType) {
		noticeTypes.add(noticeType);
	}
}
