/*
 * Checks the personal centre tab of the main screen: it shows the user's nickname and balances,
 * and each list row and button opens its own screen. After the user is made a teacher and a course
 * broadcast is sent, the list gains a lesson management row. opened is shared with other tests and
 * reports the screen that was started last.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFFriendListFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFPersonalCenterFragmentTest {

	/** The simple class name of the screen the activity started last, or null. */
	public static String opened(Activity from) {
		// getNextStartedActivity consumes the intent, so two calls in a row do not return the same
		// screen.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// The greedy pattern drops everything up to the last dot. For example,
		// com.jalritec.ychmusic.activity.PFSettingActivity becomes PFSettingActivity.
		return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void showsOwnDataAndOpensEachEntry() throws Exception {
		JsonObject me = TestUsers.registerInApp("centre");
		JsonObject row = TestServer.get().store().byId("users", id(me));
		row.addProperty("coin", 25);
		// The balance 12.5 is expected on screen as 12.50, with two decimals.
		row.addProperty("rmb", 12.5);

		// The fragment extra 2 opens the main screen on the tab whose content is checked below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", 2)).setup().get();
		View decor = main.getWindow().getDecorView();
		ticking("the property", () -> Views.text(decor).contains("12.50元"));
		String shown = Views.text(decor);
		assertTrue(shown, shown.contains(me.getAsJsonObject("user").get("nickname").getAsString()) && shown.contains("25"));

		ListView list = ((PullToRefreshListView) main.findViewById(R.id.chatlist_listview)).getRefreshableView();
		String[] entries = {"PersonalInfoActivity", null, "PFWorksActivity", "PFInviteActivity", "PFOfficialApplyActivity", "PFSettingActivity"};
		for (int i = 0; i < entries.length; i++) {
			// Positions start at 1. The second entry is null because that row starts no screen.
			list.performItemClick(null, i + 1, 0);
			assertEquals("row " + i, entries[i], opened(main));
		}
		int[] buttons = {R.id.money_button, R.id.coin_button, R.id.btn_concert, R.id.btn_weike, R.id.btn_lesson, R.id.btn_goods};
		String[] screens = {"PFMoneyActivity", "PFInsertCoinActivity", "PFConcertTradesActivity", "PFWeikeTradesActivity", "PFOrderActivity", "PFGoodsOrderActivity"};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], opened(main));
		}

		// become a teacher: the centre offers lesson management next to the works
		PersonalInfoActivityTest.teacher(id(me), 106.60, 29.58, "钢琴");
		// The broadcast makes the open centre reload and pick up the new teacher row without
		// restarting the activity.
		main.sendBroadcast(new Intent("NOTIFICATION_COURSE_MODIFY"));
		ticking("the teacher's entries", () -> Views.text(decor).contains("课程管理"));
		// The new row takes position 3 and pushes works down from 3 to 4.
		list.performItemClick(null, 3, 0);
		assertEquals("PFLessonManageActivity", opened(main));
		list.performItemClick(null, 4, 0);
		assertEquals("PFWorksActivity", opened(main));
	}
}
