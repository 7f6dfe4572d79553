/*
 * Runs chats between the signed-in user and an ImPeer account, which exposes its voip id, what it
 * has received and a way to reply. chatWith opens PFChatActivity as the profile screen does, type
 * and presentFlowers drive the footer, shown reads the rows the list adapter builds, and stored
 * reads the local message table for a session. The tests cover text in both directions, empty
 * text, a sender blocked by the peer, a picture uploaded before sending, a shared work, and
 * flowers paid with coins. chatWith is also used by the call test.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPUtil;
import com.google.gson.JsonObject;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.jalritec.model.im.TypedMessage;
import com.jalritec.ychmusic.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.ImPeer;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFChatActivityTest {

	/** The chat with the peer, opened as the peer's profile opens it. */
	public static PFChatActivity chatWith(ImPeer peer) {
		// groupId is the peer's voip id, which is the session key that stored reads. userdata is
		// built by PFChatActivity.sortUserData, and activityId names the screen the chat came
		// from.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFChatActivity.class)
				.putExtra("groupId", peer.voip)
				.putExtra("userdata", PFChatActivity.sortUserData(peer.id, "0", peer.nickname, peer.voip))
				.putExtra("activityId", PersonalInfoActivity.class.getName());
		return Robolectric.buildActivity(PFChatActivity.class, intent).setup().get();
	}

	static void type(PFChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.pfchat_input)).setText(text);
		chat.findViewById(R.id.pfchat_send).performClick();
	}

	/** What the message list shows, row by row. */
	public static String shown(PFChatActivity chat) {
		// Each row is built with a null convertView, so every position produces a fresh view whose
		// text is appended.
		ListView list = (ListView) chat.findViewById(R.id.pfchat_list);
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			text.append(Views.text(adapter.getView(i, null, list)));
		}
		return text.toString();
	}

	static ArrayList<IMChatMessageDetail> stored(String session) {
		// Reads the first page of up to 50 messages from offset 0. A null result becomes an empty
		// list, so callers can use isEmpty or get(0) directly.
		ArrayList<IMChatMessageDetail> rows = CCPSqliteManager.getInstance().queryPageIMMessagesBySessionId(session, 0, 50, CCPUtil.getDateCreate());
		return rows == null ? new ArrayList<IMChatMessageDetail>() : rows;
	}

	/** Taps the row with this text in the list the screen shows (a menu, a dialog's list). */
	static void tapRow(View root, String text) {
		// Waits for the text to appear, then climbs from the matching view to the AdapterView's
		// direct child. performItemClick at that child's position then runs the item listener as a
		// tap would.
		Wait.until("the row " + text, () -> Views.find(root, text) != null);
		View row = Views.find(root, text);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	static void setCoins(int user, long coins) {
		// The user's store row is changed in place, so the next coin check on the server uses this
		// balance.
		TestServer.get().store().byId("users", user).addProperty("coin", coins);
	}

	static long coins(int user) {
		return TestServer.get().store().byId("users", user).get("coin").getAsLong();
	}

	/** Picks a number of flowers in the footer's flower dialog and presents them. */
	static void presentFlowers(PFChatActivity chat, int count) {
		// Voice mode brings up the footer with the flower button. In the dialog, the wanted count
		// is used as the view id of its choice before 赠送 is tapped.
		chat.findViewById(R.id.pfchat_mode_voice).performClick();
		chat.findViewById(R.id.im_flower_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(count).performClick();
		Views.find(dialog.getWindow().getDecorView(), "赠送").performClick();
	}

	@Test
	public void sendsTextAndShowsTheReply() {
		int me = TestUsers.loginInApp("chat");
		ImPeer peer = new ImPeer("friend");
		PFChatActivity chat = chatWith(peer);

		type(chat, "你好，在吗");
		Wait.until("the friend's device to get the text", () -> peer.texts().contains("你好，在吗"));
		// Waits until the stored message's imState is 1. The blocked test expects 2 for a failure.
		Wait.until("the text to be marked sent", () -> stored(peer.voip).get(0).getImState() == 1);

		peer.send("voip" + me, "在的");
		Wait.until("the reply in the chat", () -> shown(chat).contains("在的"));

		ArrayList<IMChatMessageDetail> rows = stored(peer.voip);
		// The two rows are in send order: first the user's own text, then the peer's reply, which
		// has read status 1.
		assertEquals(2, rows.size());
		assertEquals("voip" + me, rows.get(0).getGroupSender());
		assertEquals(peer.voip, rows.get(1).getGroupSender());
		assertEquals(1, rows.get(1).getReadStatus());
		assertTrue(shown(chat).contains("你好，在吗"));
	}

	@Test
	public void anEmptyTextIsRefused() {
		TestUsers.loginInApp("chat");
		PFChatActivity chat = chatWith(new ImPeer("friend"));

		// Text made only of spaces is refused with a toast, and nothing is stored for the chat's
		// session.
		type(chat, "   ");

		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertTrue(stored(chat.mGroupId).isEmpty());
	}

	@Test
	public void aMessageToWhoBlockedTheSenderFails() {
		int me = TestUsers.loginInApp("chat");
		ImPeer peer = new ImPeer("blocker");
		JsonObject block = new JsonObject();
		// The peer blacklists this user through its own login before the chat opens. The send then
		// fails with state 2, and no im_inbox row reaches the peer.
		block.addProperty("userId", peer.id);
		block.addProperty("toUserId", me);
		TestUsers.post("/api/friendship/black", block, peer.login);
		PFChatActivity chat = chatWith(peer);

		type(chat, "还在生气吗");

		Wait.until("the failed state", () -> stored(peer.voip).get(0).getImState() == 2);
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertNull(TestServer.get().store().first("im_inbox", m -> peer.voip.equals(m.get("voip").getAsString())));
	}

	@Test
	public void sendsAPictureUploadedFirst() throws Exception {
		TestUsers.loginInApp("chat");
		ImPeer peer = new ImPeer("friend");
		PFChatActivity chat = chatWith(peer);
		chat.findViewById(R.id.pfchat_more).performClick();
		// The more button opens a menu whose 图片 row starts a picker. Its result is then supplied
		// by hand.
		tapRow(chat.getWindow().getDecorView(), "图片");
		Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
		File photo = new File(chat.getCacheDir(), "photo.jpg");
		// A 64×48 JPEG is written to the cache directory and returned as the picked path, with
		// code 100, in the picker's result.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(photo.getPath());
		Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));

		Wait.until("the picture at the friend", () -> !peer.texts().isEmpty());
		// The peer's first text is JSON whose img_info id is the server attachment. Its width of
		// 64 shows the picture was uploaded before the message was sent.
		long picture = new JSONObject(peer.texts().get(0)).getJSONObject("img_info").getLong("id");
		assertEquals(64, TestServer.get().store().byId("attachments", picture).get("width").getAsInt());
		Wait.until("the picture marked sent", () -> stored(peer.voip).get(0).getImState() == 1);
		// the local copy, shown from its file, now goes by the sent message's id
		IMChatMessageDetail row = stored(peer.voip).get(0);
		assertEquals(((IMTextMsg) peer.received.get(0)).getMsgId(), row.getMessageId());
		assertTrue(new File(new JSONObject(row.getMessageContent()).getJSONObject("img_info").getString("path")).exists());
	}

	@Test
	public void sharesAWorkAsALink() {
		JsonObject me = TestUsers.registerInApp("chat");
		JsonObject work = TestWorks.publish(me, "小星星");
		ImPeer peer = new ImPeer("friend");
		PFChatActivity chat = chatWith(peer);
		chat.findViewById(R.id.pfchat_more).performClick();
		tapRow(chat.getWindow().getDecorView(), "分享作品");
		Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
		// The work picker's result returns only share_music_id, and the chat builds the link from
		// it.
		Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("share_music_id", work.get("id").getAsString()));

		Wait.until("the work at the friend", () -> !peer.received.isEmpty());
		// The received message parses as a link whose content shows the work's title and whose
		// address ends with the work's web page.
		TypedMessage link = TypedMessage.parse((IMTextMsg) peer.received.get(0));
		assertEquals("[链接]:小星星", link.getMessageContent());
		assertTrue(link.getLink_info().getUrl().endsWith("/web/music?id=" + work.get("id").getAsString()));
		Wait.until("the share told", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void presentsFlowersForCoins() {
		int me = TestUsers.loginInApp("chat");
		ImPeer peer = new ImPeer("friend");
		// With 10 coins, presenting 3 flowers leaves 7, so here each flower costs one coin.
		setCoins(me, 10);
		PFChatActivity chat = chatWith(peer);

		presentFlowers(chat, 3);

		Wait.until("the flowers told in the chat", () -> peer.texts().contains("送出了3朵鲜花"));
		assertEquals(7, coins(me));
		JsonObject summary = TestUsers.getJson("/api/gift/summary?userId=" + peer.id);
		// The peer's gift summary holds a single entry: gift_id "3" with gift_num 1.
		assertEquals("3", summary.getAsJsonArray("gifts").get(0).getAsJsonObject().get("gift_id").getAsString());
		assertEquals(1, summary.getAsJsonArray("gifts").get(0).getAsJsonObject().get("gift_num").getAsInt());
	}

	@Test
	public void flowersBeyondTheCoinsAreRefused() {
		int me = TestUsers.loginInApp("chat");
		ImPeer peer = new ImPeer("friend");
		// 2 coins are too few for 3 flowers. The refusal toast appears, the coins stay at 2, and
		// the peer's summary lists no gifts.
		setCoins(me, 2);
		PFChatActivity chat = chatWith(peer);

		presentFlowers(chat, 3);

		Wait.until("the refusal", () -> "约豆不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, coins(me));
		assertEquals(0, TestUsers.getJson("/api/gift/summary?userId=" + peer.id).getAsJsonArray("gifts").size());
	}
}
