/*
 * Tests the comments screen of a published work, reached from the work's detail page. One test
 * seeds a comment by the author through the API, logs in a second user, and posts a comment and
 * then a reply. It checks on screen and in the server store that the reply belongs to the
 * logged-in user and has the author's comment as its parent. The other test shows that a blank
 * comment is refused by the screen and nothing for that work reaches the store.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFCommentsActivityTest {

	/**
	 * Opens the work's detail page, taps its comment button and returns the comments activity that
	 * click started.
	 */
	private static PFCommentsActivity comments(JsonObject music) {
		PFWorkDetailActivity detail = PFWorkDetailActivityTest.open(music);
		detail.findViewById(R.id.comment_button).performClick();
		return Screens.next(detail, PFCommentsActivity.class);
	}

	/**
	 * Fills the edit box and taps send. A real comment is waited for because the result comes from
	 * the server. The blank case is asserted at once because the screen itself refuses it.
	 */
	private static void send(PFCommentsActivity screen, String text) {
		((EditText) screen.findViewById(R.id.music_comments_edit)).setText(text);
		screen.findViewById(R.id.music_comments_send).performClick();
	}

	@Test
	public void commentsOnAWorkAndRepliesToAComment() {
		JsonObject author = TestUsers.register("composer");
		JsonObject music = TestWorks.publish(author, "夜曲");
		JsonObject first = new JsonObject();
		first.add("userId", author.getAsJsonObject("user").get("id"));
		first.add("musicId", music.get("id"));
		first.addProperty("content", "欢迎指点");
		// The author's comment is posted through the API before the critic logs in, so it is
		// already on the server when the screen loads.
		TestUsers.post("/api/music/comment", first, author);
		int critic = TestUsers.loginInApp("critic");
		PFCommentsActivity screen = comments(music);
		Wait.until("the work's comment", () -> Screens.text(screen).contains("欢迎指点"));

		send(screen, "节奏很稳");
		Wait.until("the new comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Screens.text(screen).contains("节奏很稳"));

		// a tap on the author's comment makes the next one a reply to it
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.music_comments_list)).getRefreshableView();
		// Position 2 of the refreshable list, whose positions include its header rows, is taken as
		// the author's comment. The parent_id check below confirms which comment the reply went
		// to.
		list.performItemClick(null, 2, 0);
		send(screen, "谢谢");
		String nickname = author.getAsJsonObject("user").get("nickname").getAsString();
		Wait.until("the reply", () -> Screens.text(screen).contains("回复 " + nickname + " : 谢谢"));
		// The store is read directly because the reply's user and parent are not shown on screen.
		JsonObject reply = TestServer.get().store().first("music_comments", c -> "谢谢".equals(c.get("content").getAsString()));
		assertEquals(critic, reply.get("user_id").getAsInt());
		assertEquals("欢迎指点", TestServer.get().store().byId("music_comments", reply.get("parent_id").getAsLong()).get("content").getAsString());
	}

	@Test
	public void anEmptyCommentIsRefusedByTheScreen() {
		JsonObject music = TestWorks.publish(TestUsers.register("composer"), "小夜曲");
		TestUsers.loginInApp("critic");
		PFCommentsActivity screen = comments(music);

		send(screen, "   ");
		assertEquals("评论不能为空，也不能超过200字", ShadowToast.getTextOfLatestToast());
		// No stored comment for this work shows that the blank text never produced a request.
		assertTrue(TestServer.get().store().where("music_comments", c -> c.get("music_id").getAsInt() == music.get("id").getAsInt()).isEmpty());
	}
}
