/*
 * Logs a user into the app, opens the classroom list and follows one post through its detail
 * screen. The page the web view loaded is fetched and checked, and a like is sent and counted both
 * in the store and on screen. The likers screen is opened, and a comment is refused when empty and
 * then posted. The comment screen's result is handed back to the detail screen by hand, which must
 * then show the raised comment count.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFClassroomActivityTest {

	/**
	 * Holds the test server's data; rows are counted here before and after each action to prove
	 * exactly one was added.
	 */
	private final Store store = TestServer.get().store();

	@Test
	public void aPostIsReadLikedAndCommented() throws Exception {
		int me = TestUsers.loginInApp("reader");
		// The nickname is read from the store so the likers screen can be matched against this
		// user.
		String nickname = store.byId("users", me).get("nickname").getAsString();
		PFClassroomActivity posts = Screens.start(PFClassroomActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFClassroomActivity.class));
		Wait.ticking("the posts", () -> Screens.text(posts).contains("练好音阶的三个要点"));
		ListView list = ((PullToRefreshListView) posts.findViewById(R.id.classroom_list)).getRefreshableView();
		// Clicks adapter position 2 with no row view; the detail screen is then expected to show
		// the same title.
		list.performItemClick(null, 2, 0);
		PFClassroomDetailActivity detail = Screens.next(posts, PFClassroomDetailActivity.class);
		Wait.ticking("the post", () -> Screens.text(detail).contains("练好音阶的三个要点"));

		// the post's page is served; the web view stand-in reports its first resource as a browser would
		WebView web = ReflectionHelpers.getField(detail, "mWebView");
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		// Reads the loaded URL's whole body as UTF-8 to check that the post's text is really
		// served.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("保持手型放松"));
		}
		Shadows.shadowOf(web).getWebViewClient().onLoadResource(web, url);
		// Post id 1 is the one opened; the count taken before the click is the base for the +1
		// checks.
		int likes = store.where("post_likes", l -> l.get("post_id").getAsInt() == 1).size();
		detail.findViewById(R.id.like_button).performClick();
		Wait.ticking("the like", () -> "成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(likes + 1, store.where("post_likes", l -> l.get("post_id").getAsInt() == 1).size());
		Wait.ticking("the like count", () -> Screens.text(detail).contains((likes + 1) + "人点赞"));

		((PullToRefreshListView) detail.findViewById(R.id.classroom_detail)).getRefreshableView().performItemClick(null, 4, 0);
		PFClassroomLikeActivity likers = Screens.next(detail, PFClassroomLikeActivity.class);
		Wait.ticking("the likers", () -> Screens.text(likers).contains(nickname));

		int comments = store.where("post_comments", c -> c.get("post_id").getAsInt() == 1).size();
		detail.findViewById(R.id.comment_button).performClick();
		PFClassroomCommentActivity box = Screens.next(detail, PFClassroomCommentActivity.class);
		// Sending with an empty box only shows a warning toast.
		box.findViewById(R.id.music_comments_send).performClick();
		assertEquals(box.getString(R.string.comment_empty_warn), ShadowToast.getTextOfLatestToast());
		EditText edit = (EditText) box.findViewById(R.id.music_comments_edit);
		edit.setText("讲得清楚");
		box.findViewById(R.id.music_comments_send).performClick();
		// Waits until the box is cleared and the new comment is listed.
		Wait.ticking("the comment", () -> edit.length() == 0 && Screens.text(box).contains("讲得清楚"));
		assertEquals(me, store.first("post_comments", c -> c.get("content").getAsString().equals("讲得清楚")).get("user_id").getAsInt());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(box).getResultCode());
		// Delivers the result by hand so the detail screen's result handling runs, using the
		// comment screen's own intent as the request.
		Shadows.shadowOf(detail).receiveResult(box.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(box).getResultIntent());
		// The label carries two leading spaces and the earlier count plus one.
		assertEquals("  评论(" + (comments + 1) + ")", ((TextView) detail.findViewById(R.id.comment_text)).getText().toString());
	}
}
