/*
 * Tests the profile screen of another user, and holds helpers that other tests import. The helpers
 * write straight into the test server: person() completes a profile through the API, while
 * teacher(), course() and friendship() insert or read store rows directly. The test builds a
 * profile with a teacher row and a gift, opens it, then follows, unfollows, opens a chat and
 * dials, checking the friendship row after each change.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PersonalInfoActivityTest {

	/** A registered user who completed the profile (portrait and album, tags, about); the log-in reply. */
	public static JsonObject person(String nickname) {
		// The log-in reply is also what authorizes the profile change below.
		JsonObject login = TestUsers.register(nickname);
		JsonObject body = new JsonObject();
		body.add("userId", login.getAsJsonObject("user").get("id"));
		body.addProperty("portrait", 7);
		body.add("album", com.google.gson.JsonParser.parseString("[\"7\"]"));
		body.add("tags", com.google.gson.JsonParser.parseString("[\"吉他\", \"摇滚\"]"));
		body.addProperty("description", "喜欢弹琴");
		// The change is posted as the user, and the reply is dropped; the caller gets the log-in
		// reply.
		TestUsers.post("/api/user/modifyprofile", body, login);
		return login;
	}

	/**
	 * The user id inside a log-in reply.
	 */
	public static int id(JsonObject login) {
		return login.getAsJsonObject("user").get("id").getAsInt();
	}


	/** A teacher row for the user, placed at lon/lat, as the teachers' area keeps it. */
	public static void teacher(long userId, double lon, double lat, String tags) {
		JsonObject row = new JsonObject();
		row.addProperty("user_id", userId);
		row.addProperty("teach_tags", tags);
		// The phone is "138" followed by the user id, which is what the dial test expects in its
		// tel: URI.
		row.addProperty("phone", "138" + userId);
		row.addProperty("schedule", "110000000000000000001");
		row.addProperty("course_price_min", "100");
		row.addProperty("course_price_max", "300");
		// Putting the id in the address makes it unique to the teacher, so a test can wait for
		// that exact text.
		row.addProperty("address", "春熙路" + userId + "号");
		row.addProperty("longitude", String.valueOf(lon));
		row.addProperty("latitude", String.valueOf(lat));
		// The row goes straight into the store, with no API call.
		TestServer.get().store().insert("teachers", row);
	}

	/** A course of the teacher at 150 a lesson. */
	public static void course(long teacherId, String title) {
		JsonObject row = new JsonObject();
		row.addProperty("user_id", teacherId);
		row.addProperty("title", title);
		row.addProperty("price", "150");
		row.addProperty("content", "一对一");
		TestServer.get().store().insert("courses", row);
	}

	public static JsonObject friendship(long a, long b) {
		// The row is directed: it describes a's relation to b, not b's to a.
		return TestServer.get().store().first("friendships", f -> f.get("user_id").getAsLong() == a && f.get("to_user_id").getAsLong() == b);
	}

	@Test
	public void showsAProfileAndFollowsUnfollowsChatsAndCalls() {
		JsonObject other = person("teacher");
		int otherId = id(other);
		teacher(otherId, 106.58, 29.56, "钢琴 古筝");
		int me = TestUsers.loginInApp("viewer");
		JsonObject gift = new JsonObject();
		gift.addProperty("user_id", me);
		gift.addProperty("to_user_id", otherId);
		gift.addProperty("gift_id", 2);
		gift.addProperty("gift_num", 3);
		// Three of one gift from the viewer, which the profile shows as "x3".
		TestServer.get().store().insert("gifts", gift);

		PersonalInfoActivity screen = Robolectric.buildActivity(PersonalInfoActivity.class,
				PersonalInfoActivity.createActivity(RuntimeEnvironment.getApplication(), otherId, "")).setup().get();
		View decor = screen.getWindow().getDecorView();
		// The gift count and the teacher's address come from separate rows, so the wait covers
		// both.
		Wait.ticking("the profile", () -> Views.text(decor).contains("x3") && Views.text(decor).contains("春熙路" + otherId + "号"));
		String shown = Views.text(decor);
		assertTrue(shown, shown.contains(other.getAsJsonObject("user").get("nickname").getAsString()));
		// "100~300" joins the teacher's minimum and maximum price, and "钢琴" comes from the
		// teaching tags.
		assertTrue(shown, shown.contains("100~300") && shown.contains("钢琴") && shown.contains("✓"));
		assertTrue(shown, shown.contains("吉他") && shown.contains("喜欢弹琴") && shown.contains("作品"));

		screen.findViewById(R.id.pf_attention_follow_btn).performClick();
		Wait.ticking("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// A follow marks user_follow "1" on the viewer's row toward the teacher.
		assertEquals("1", friendship(me, otherId).get("user_follow").getAsString());
		assertTrue(Views.text(decor).contains("已关注"));

		((PFHeader) screen.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
		Wait.ticking("the action sheet", () -> Views.find(decor, "取消关注") != null);
		Views.find(decor, "取消关注").performClick();
		Wait.ticking("the unfollow", () -> "已经取消关注".equals(ShadowToast.getTextOfLatestToast()));
		// Unfollowing keeps the row and sets user_follow back to "0".
		assertEquals("0", friendship(me, otherId).get("user_follow").getAsString());

		screen.findViewById(R.id.pf_attention_chat_btn).performClick();
		Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(PFChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened on the group "voip" followed by the user's id.
		assertEquals("voip" + otherId, chat.getStringExtra("groupId"));

		screen.findViewById(R.id.pf_dial_phone_btn).performClick();
		Intent call = Shadows.shadowOf(screen).getNextStartedActivity();
		// The dial button starts ACTION_CALL with the teacher's phone as a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:138" + otherId, call.getDataString());
	}
}
