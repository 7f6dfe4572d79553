/*
 * Stores one incoming chat message through the IM message store and checks that it reads back
 * field for field. It also checks that the contact details in its JSON user data can be queried by
 * VoIP account, and that the message yields one unread conversation that turns read once its
 * session is marked. The account is saved before the store is fetched, and the store is destroyed
 * and fetched again so it opens for that account.
 */
package com.almefen.demo.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.group.model.IMConversation;
import com.jalritec.api.AccountInfoManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCPSqliteManagerTest {

	@Test
	public void storedMessageIsReadBackAndListedUnread() throws Exception {
		// an account of its own, so the IM database is a new file
		String me = "9" + System.nanoTime();
		AccountInfoManager.sharedManager().saveUserRonglianVoipAccount(me);
		// destroy() drops any store opened for an earlier account, so getInstance() on the next
		// line opens a store for the account just saved.
		CCPSqliteManager.getInstance().destroy();
		CCPSqliteManager store = CCPSqliteManager.getInstance();

		String peer = "80002";
		// The user data nests the sender's contact under the sender's own account key, beside
		// msg_type; userId "42" and portrait "7" are expected back as the ints 42 and 7.
		String userData = new JSONObject().put("msg_type", 0)
				.put(peer, new JSONObject().put("nickname", "小明").put("userId", "42").put("portrait", "7"))
				.toString();
		// The two timestamps differ on purpose: the conversation's date is later checked against
		// the second one, 10:00:01, not the first.
		store.insertIMMessage(new IMChatMessageDetail("msg-1", peer, 1, peer, 0, 1, "2024-05-01 10:00:00",
				"2024-05-01 10:00:01", userData, "你好", null, null, null));

		IMChatMessageDetail back = store.queryIMMessagesByMessageId("msg-1");
		assertNotNull(back);
		assertEquals(peer, back.getSessionId());
		assertEquals(1, back.getMessageType());
		assertEquals(peer, back.getGroupSender());
		assertEquals(0, back.getReadStatus());
		assertEquals(1, back.getImState());
		assertEquals("2024-05-01 10:00:00", back.getDateCreated());
		assertEquals("2024-05-01 10:00:01", back.getCurDate());
		assertEquals(userData, back.getUserData());
		assertEquals("你好", back.getMessageContent());

		// the sender's contact details came with the user data
		assertEquals("小明", store.queryNicknameOfVoip(peer));
		assertEquals(42, store.queryUserIdOfVoip(peer));
		assertEquals(7, store.queryPortraitOfVoip(peer));

		ArrayList<IMConversation> conversations = store.queryIMConversation();
		assertEquals(1, conversations.size());
		IMConversation chat = conversations.get(0);
		assertEquals(peer, chat.getId());
		assertEquals(1, chat.getType());
		assertFalse(chat.isGroup());
		// The unread count is a string; one stored message with read status 0 gives "1".
		assertEquals("1", chat.getUnReadNum());
		assertEquals("你好", chat.getRecentMessage());
		assertEquals("2024-05-01 10:00:01", chat.getDateCreated());

		// Marking the session read brings the count to "0" while the conversation itself stays
		// listed.
		store.updateIMMessageUnreadStatusToReadBySessionId(peer, 1);
		assertEquals("0", store.queryIMConversation().get(0).getUnReadNum());
	}
}
