/*
 * Builds groups straight in the server store and checks group chat against ImPeer members, which
 * record what they receive and what their sends return. The group() helper, which the group info
 * tests also use, inserts a group and joins its owner and then each peer. One test sends from the
 * app's chat and replies from a member. The other shows that a sender outside the group is refused
 * and that nothing reaches the owner's inbox.
 */
package com.jalritec.ychmusic.activity2.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Messages;
import stubs.server.Store;
import testing.AppTestRunner;
import testing.ImPeer;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFGroupChatActivityTest {

	/** A group the user owns, which the owner and the peers have joined (as a bought lesson admits them). */
	static JsonObject group(int owner, ImPeer... peers) {
		Store store = TestServer.get().store();
		// Holding the store's lock keeps the insert and the joins together, so other code that
		// also locks the store never sees the group without its members.
		synchronized (store) {
			JsonObject group = new JsonObject();
			// The name's suffix comes from the clock so groups made by different tests differ; the
			// IM group id uses the full nanoTime for the same reason.
			group.addProperty("name", "周末钢琴班" + System.nanoTime() % 1000);
			group.addProperty("user_id", owner);
			group.addProperty("portrait", 0);
			group.addProperty("group_id_ronglian", "g" + System.nanoTime());
			store.insert("groups", group);
			// The owner joins first, then each peer; with no peers the group holds only its owner.
			Messages.joinGroup(store, group, store.byId("users", owner));
			for (ImPeer peer : peers) {
				Messages.joinGroup(store, group, store.byId("users", peer.id));
			}
			return group;
		}
	}

	@Test
	public void chatsWithTheMembersOfAGroupFromTheList() {
		int me = TestUsers.loginInApp("owner");
		ImPeer member = new ImPeer("member");
		JsonObject group = group(me, member);
		String gid = group.get("group_id_ronglian").getAsString();

		PFGroupListActivity groups = Robolectric.buildActivity(PFGroupListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFGroupListActivity.class)).setup().get();
		Wait.ticking("the group listed", () -> Screens.text(groups).contains(group.get("name").getAsString()));
		((PullToRefreshListView) groups.findViewById(R.id.group_list_listview)).getRefreshableView().performItemClick(null, 1, 0);
		PFGroupChatActivity chat = Screens.next(groups, PFGroupChatActivity.class);
		// The chat is opened with the group's IM id as groupId, not with the store's numeric id.
		assertEquals(gid, chat.getIntent().getStringExtra("groupId"));

		((EditText) chat.findViewById(R.id.pfchat_input)).setText("大家好");
		chat.findViewById(R.id.pfchat_send).performClick();
		Wait.until("the member gets it", () -> member.texts().contains("大家好"));
		// The first message the member received must be the text, carrying the group's IM id.
		assertEquals(gid, ((IMTextMsg) member.received.get(0)).getGroupId());

		// The member replies into the same IM group, and the chat must show the reply together
		// with the member's nickname.
		member.send(gid, "欢迎欢迎");
		Wait.until("the reply with its sender's name", () -> PFChatActivityTest.shown(chat).contains("欢迎欢迎")
				&& PFChatActivityTest.shown(chat).contains(member.nickname));
	}

	@Test
	public void onlyMembersMaySpeakInAGroup() {
		int me = TestUsers.loginInApp("owner");
		JsonObject group = group(me);
		ImPeer outsider = new ImPeer("outsider");

		// The outsider never joined, since group(me) was called without peers.
		outsider.send(group.get("group_id_ronglian").getAsString(), "我也来");

		Wait.until("the refusal", () -> !outsider.results.isEmpty());
		// The outsider's first send result is 5, the same value the refused API calls in these
		// tests return as errorCode.
		assertEquals(5, outsider.results.get(0).intValue());
		// No im_inbox row with a message id reached the owner's voip account, which is named voip
		// plus the user id.
		assertNull(TestServer.get().store().first("im_inbox", m -> m.get("voip").getAsString().equals("voip" + me) && m.has("msg_id")));
	}
}
