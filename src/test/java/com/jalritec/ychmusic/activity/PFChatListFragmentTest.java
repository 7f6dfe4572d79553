/*
 * Checks the main screen's conversation list against two messages a peer sent before the screen
 * was opened. The row should show the peer's nickname and an unread count of "2". Tapping the row
 * should open the chat with the peer's voip id as its group id and both messages stored. After the
 * main screen is paused and resumed, the count view should be gone and the stored conversation
 * should read "0" unread.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.demo.sqlite.CCPSqliteManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.AppTestRunner;
import testing.ImPeer;
import testing.Screens;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFChatListFragmentTest {

	/**
	 * Asks the adapter for a fresh view of position 0 instead of reading a laid-out child of the
	 * list. It returns null while the adapter is missing or empty, and the waits below treat that
	 * as not ready yet.
	 */
	static View row(ListView list) {
		return list.getAdapter() == null || list.getAdapter().isEmpty() ? null : list.getAdapter().getView(0, null, list);
	}

	@Test
	public void listsWhatArrivedWhileOfflineWithItsUnreadCountUntilOpened() throws Exception {
		int me = TestUsers.loginInApp("me");
		ImPeer peer = new ImPeer("friend");
		// sent while this user's device is offline: the messages wait on the server
		peer.send("voip" + me, "在吗");
		peer.send("voip" + me, "在吗");
		// Both sends must be acknowledged before the main screen is built, so the messages already
		// exist when the list first loads.
		Wait.until("both sent", () -> peer.results.size() == 2);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", 1)).setup();
		ListView list = (ListView) main.get().findViewById(R.id.chatlist_listview);
		// Waits for the first row to hold the message text, since the waiting messages reach the
		// list after setup returns.
		Wait.until("the conversation", () -> row(list) != null && Views.text(row(list)).contains("在吗"));
		View row = row(list);
		assertTrue(Views.text(row).contains(peer.nickname));
		assertEquals("2", ((TextView) row.findViewById(R.id.im_unread_count)).getText().toString());

		list.performItemClick(row, 0, 0);
		PFChatActivity chat = Screens.next(main.get(), PFChatActivity.class);
		assertEquals(peer.voip, chat.getIntent().getStringExtra("groupId"));
		assertEquals(2, PFChatActivityTest.stored(peer.voip).size());
		// The count is checked only after a pause and resume of the main screen, the point at
		// which this test expects the read state to show.
		main.pause().resume();
		Wait.until("the count cleared", () -> row(list).findViewById(R.id.im_unread_count).getVisibility() == View.GONE);
		// Reads the conversation table directly, so the reset is checked in storage as well as on
		// screen.
		assertEquals("0", CCPSqliteManager.getInstance().queryIMConversation().get(0).getUnReadNum());
	}
}
