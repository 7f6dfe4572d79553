/*
 * Drives the concert comment screen against the test server. An empty message must be refused with
 * the app's warning toast. A typed one must appear on the screen and be stored as a
 * concert_comments row for the logged-in user and concert 3. It must then show among the newest
 * comments on a fresh detail screen for that concert.
 */
package com.jalritec.ychmusic.activity2.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFConcertCommentActivityTest {

	@Test
	public void aCommentIsAddedAndListedButAnEmptyOneIsRefused() {
		int me = TestUsers.loginInApp("critic");
		PFConcertCommentActivity comments = Screens.start(PFConcertCommentActivity.class,
				PFConcertCommentActivity.createIntent(RuntimeEnvironment.getApplication(), 3));
		// The clicks below wait until the list's first load has stopped refreshing, so they act on
		// a settled screen and the toast checked next is the one from the empty send.
		Wait.ticking("the first load", () -> !((PullToRefreshListView) comments.findViewById(R.id.comment_list)).isRefreshing());
		comments.findViewById(R.id.comment_send_btn).performClick();
		assertEquals(comments.getString(R.string.comment_empty_warn), ShadowToast.getTextOfLatestToast());

		((EditText) comments.findViewById(R.id.comment_message)).setText("盼着这场室内乐");
		comments.findViewById(R.id.comment_send_btn).performClick();
		Wait.ticking("the comment", () -> Screens.text(comments).contains("盼着这场室内乐"));
		// The row is matched on user, concert and exact text together, so a comment left on
		// concert 3 by another test cannot satisfy the check.
		assertNotNull(TestServer.get().store().first("concert_comments",
				c -> c.get("user_id").getAsInt() == me && c.get("concert_id").getAsInt() == 3 && c.get("content").getAsString().equals("盼着这场室内乐")));

		// A new detail screen for the same concert must fetch the comment from the server, which
		// shows it was saved and not only added to the comment screen's list.
		PFConcertDetailActivity detail = Screens.start(PFConcertDetailActivity.class, PFConcertDetailActivity.createActivity(RuntimeEnvironment.getApplication(), 3));
		Wait.ticking("the newest comments", () -> Screens.text(detail).contains("盼着这场室内乐"));
	}
}
