/*
 * Covers liking a talk and commenting on it from another user's session. `talkBy` posts a talk to
 * the server as its author, and `openTalk` finds that talk in topic 1's list and opens it. The
 * tests then check both the views and the test server's store. Contents carry `System.nanoTime()`
 * so that talks posted by other tests in the same store don't match.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFTalksActivityTest {

	private final Store store = TestServer.get().store();

	/** Another user's talk under the recommended topic 1, posted as the app posts it. */
	private static JsonObject talkBy(JsonObject author, String content) {
		JsonObject body = new JsonObject();
		body.add("userId", author.getAsJsonObject("user").get("id"));
		body.addProperty("topicName", "钢琴入门");
		body.add("imgs", new JsonArray());
		body.addProperty("content", content);
		// Returns the "talk" object from the server's reply, which holds the talk's "id".
		return TestUsers.post("/api/topic/talk", body, author).getAsJsonObject("talk");
	}

	private static PFTalkActivity openTalk(String content) {
		// Topic 1 is opened with its name given, so the title is expected as "#钢琴入门#".
		PFTalksActivity talks = Screens.start(PFTalksActivity.class, PFTalksActivity.createIntent(RuntimeEnvironment.getApplication(), 1, "钢琴入门"));
		Wait.ticking("the topic's talks", () -> Screens.text(talks).contains(content));
		assertTrue(Screens.text(talks).contains("#钢琴入门#"));
		ListView list = ((PullToRefreshListView) talks.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Position 1 opens the talk just posted, which the wait above showed is listed.
		list.performItemClick(null, 1, 0);
		return Screens.next(talks, PFTalkActivity.class);
	}

	@Test
	public void aTalkIsLikedAndItsLikersListed() {
		String content = "今天练了哈农 " + System.nanoTime();
		long talkId = talkBy(TestUsers.register("author"), content).get("id").getAsLong();
		int me = TestUsers.loginInApp("fan");
		PFTalkActivity talk = openTalk(content);
		Wait.ticking("the talk", () -> Screens.text(talk).contains(content));

		talk.findViewById(R.id.icon_like).performClick();
		// The likers' avatar row is only shown once the talk has at least one like.
		Wait.ticking("the like", () -> talk.findViewById(R.id.layout_likeuser_head).isShown());
		assertEquals("1", ((android.widget.TextView) talk.findViewById(R.id.text_like)).getText().toString());
		// Exactly one like row for this talk and user, so a single click does not add duplicates.
		assertEquals(1, store.where("talk_likes", l -> l.get("talk_id").getAsLong() == talkId && l.get("user_id").getAsInt() == me).size());

		talk.findViewById(R.id.layout_likeuser_head).performClick();
		PFTalkLikeUsersActivity likers = Screens.next(talk, PFTalkLikeUsersActivity.class);
		String nickname = store.byId("users", me).get("nickname").getAsString();
		assertTrue(Screens.text(likers).contains(nickname));

		talk.findViewById(R.id.icon_like).performClick();
		// A second click on the same icon removes the like, both on the server and in the shown
		// count.
		Wait.ticking("the like taken back", () -> store.where("talk_likes", l -> l.get("talk_id").getAsLong() == talkId).isEmpty());
		Wait.ticking("the count", () -> "0".equals(((android.widget.TextView) talk.findViewById(R.id.text_like)).getText().toString()));
	}

	@Test
	public void commentsAreAddedAndRepliedToButNotEmpty() {
		String content = "求推荐练习曲 " + System.nanoTime();
		JsonObject author = TestUsers.register("asker");
		long talkId = talkBy(author, content).get("id").getAsLong();
		JsonObject first = new JsonObject();
		first.addProperty("talkId", talkId);
		first.add("userId", author.getAsJsonObject("user").get("id"));
		first.addProperty("content", "车尔尼599");
		// The author's own comment is posted before the helper logs in, so it is already there
		// when the talk opens.
		TestUsers.post("/api/talk/comment", first, author);
		int me = TestUsers.loginInApp("helper");
		PFTalkActivity talk = openTalk(content);
		Wait.ticking("the comment on the talk", () -> Screens.text(talk).contains("车尔尼599"));

		talk.findViewById(R.id.icon_comment).performClick();
		PFTalkCommentsActivity comments = Screens.next(talk, PFTalkCommentsActivity.class);
		EditText box = (EditText) comments.findViewById(R.id.comment_message);
		comments.findViewById(R.id.comment_send_btn).performClick();
		// An empty box is refused with a toast and nothing is sent.
		assertEquals(comments.getString(R.string.comment_empty_warn), ShadowToast.getTextOfLatestToast());

		// tapping the other user's comment makes the next one a reply to it
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.comment_list)).getRefreshableView();
		// Position 1 is the author's comment; tapping it makes the next comment a reply to it.
		list.performItemClick(null, 1, 0);
		box.setText("同意，再加拜厄");
		comments.findViewById(R.id.comment_send_btn).performClick();
		// A reply is shown as "回复 <nickname> : <text>".
		Wait.ticking("the reply", () -> Screens.text(comments).contains("回复 " + author.getAsJsonObject("user").get("nickname").getAsString() + " : 同意，再加拜厄"));
		// The helper has posted nothing else, so the first comment by this user is the reply.
		JsonObject reply = store.first("talk_comments", c -> c.get("user_id").getAsInt() == me);
		assertEquals(talkId, reply.get("talk_id").getAsLong());
		assertEquals(store.first("talk_comments", c -> c.get("content").getAsString().equals("车尔尼599")
				&& c.get("talk_id").getAsLong() == talkId).get("id"), reply.get("parent_id"));
		// The talk screen left open behind the comments counts 2: the author's comment plus the
		// reply.
		Wait.ticking("the talk's count", () -> "2".equals(((android.widget.TextView) talk.findViewById(R.id.text_comment)).getText().toString()));
	}
}
