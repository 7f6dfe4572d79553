/*
 * Builds a small social graph through the server's friendship API and checks how the friend
 * screens show it. me follows friend and idol, and friend and fan follow me, so friend is the only
 * mutual follow. The friends tab inside MainActivity must list only friend, with header counts of
 * 0 groups, 2 followed and 2 fans. The followed, fans and contacts screens are then opened on
 * their own, and unfollowing idol from the followed screen is checked in the store and on screen.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.PFPersonalCenterFragmentTest.opened;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.friendship;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFFriendListFragmentTest {

	/**
	 * Posts to /api/friendship/ plus the action, signed as the from user, naming both users by id,
	 * and returns the server's answer.
	 */
	public static JsonObject relate(String what, JsonObject from, JsonObject to) {
		JsonObject body = new JsonObject();
		body.addProperty("userId", id(from));
		body.addProperty("toUserId", id(to));
		return TestUsers.post("/api/friendship/" + what, body, from);
	}

	/**
	 * Reads the nickname from the login answer's user object; screens are matched by it.
	 */
	public static String nick(JsonObject login) {
		return login.getAsJsonObject("user").get("nickname").getAsString();
	}

	/** What the list screen shows once the user is listed. */
	static <T extends Activity> String listed(Class<T> screen, JsonObject user) {
		// setup runs the full lifecycle; the text is returned only after the user's nickname has
		// appeared.
		T activity = Robolectric.buildActivity(screen).setup().get();
		ticking("the list of " + screen.getSimpleName(), () -> Views.text(activity.getWindow().getDecorView()).contains(nick(user)));
		return Views.text(activity.getWindow().getDecorView());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void listsFriendsFollowedFansAndContactsAsTheServerCounts() throws Exception {
		JsonObject me = TestUsers.registerInApp("me");
		JsonObject friend = person("friend");
		JsonObject idol = person("idol");
		JsonObject fan = person("fan");
		relate("follow", me, friend);
		relate("follow", me, idol);
		relate("follow", friend, me);
		relate("follow", fan, me);

		// Extra fragment 1 picks MainActivity's start page; button_two then brings up the friends
		// tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", 1)).setup().get();
		main.findViewById(R.id.button_two).performClick();
		View decor = main.getWindow().getDecorView();
		ticking("the friends", () -> Views.text(decor).contains(nick(friend)));
		// each row carries its swipe menu's text
		String shown = Views.text(decor).replace("取消关注\n", "");
		assertTrue(shown, shown.contains(nick(friend)) && !shown.contains(nick(idol)) && !shown.contains(nick(fan)));
		// Followed is 2 from friend and idol; fans is 2 from friend and fan.
		assertTrue(shown, shown.contains("群组\n0个") && shown.contains("关注\n2个") && shown.contains("粉丝\n2个"));
		ListView rows = null;
		// The list lives in a PFFriendListFragment nested under PFIMFragment's child fragment
		// manager, so both levels are walked.
		for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof PFIMFragment) {
				for (android.support.v4.app.Fragment page : tab.getChildFragmentManager().getFragments()) {
					if (page instanceof PFFriendListFragment) {
						rows = ((PullToRefreshMenuListView) page.getView().findViewById(R.id.chatlist_listview)).getRefreshableView();
					}
				}
			}
		}
		// the header rows carry the swipe menu too, but unfollow no one
		assertTrue(((SwipeMenuListView) rows).openMenu(0));
		Views.find(rows, "取消关注").performClick();
		// Unfollowing from a header row leaves the friend and the followed count as they were.
		assertTrue(Views.text(decor).contains(nick(friend)) && Views.text(decor).contains("关注\n2个"));
		// Positions 2 and 3 are header rows that open the followed and fans screens.
		rows.performItemClick(null, 2, 0);
		assertEquals("PFFollowedActivity", opened(main));
		rows.performItemClick(null, 3, 0);
		assertEquals("PFFansActivity", opened(main));

		// The fans of me are friend and fan; idol was only followed.
		String fans = listed(PFFansActivity.class, fan);
		assertTrue(fans, fans.contains(nick(friend)) && fans.contains(nick(fan)) && !fans.contains(nick(idol)));

		PFFollowedActivity followed = Robolectric.buildActivity(PFFollowedActivity.class).setup().get();
		View screen = followed.getWindow().getDecorView();
		ticking("the followed", () -> Views.text(screen).contains(nick(idol)));
		SwipeMenuListView list = ((PullToRefreshMenuListView) followed.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// newest first: the idol, followed last, is row 0
		assertTrue(list.openMenu(0));
		Views.find(screen, "取消关注").performClick();
		ticking("the unfollow", () -> "关注已取消".equals(ShadowToast.getTextOfLatestToast()));
		// The server's friendship row for me and idol now has user_follow set to 0.
		assertEquals("0", friendship(id(me), id(idol)).get("user_follow").getAsString());
		assertFalse(Views.text(screen).contains(nick(idol)));

		// Checked after idol was unfollowed, so the contacts show friend and fan only.
		String contacts = listed(PFContactsActivity.class, fan);
		assertTrue(contacts, contacts.contains(nick(friend)) && contacts.contains(nick(fan)) && !contacts.contains(nick(idol)));
	}
}
