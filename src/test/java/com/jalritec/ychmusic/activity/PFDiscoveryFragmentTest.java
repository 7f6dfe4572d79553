/*
 * Tests the discovery screen. The first test publishes 21 works by one author, one of them liked,
 * and opens the main screen from the game's music page and its discovery button. It checks that
 * the hottest tab lists the liked work first and then the newest works, shows 20 works and loads
 * the next page on pull-up, and that the newest tab lists the newest works first without "第0首".
 * The second test checks that the discovery tab's banner pager holds two pages.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.eldetia.jni.JniHelper;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalritec.ychmusic.R;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFDiscoveryFragmentTest {

	/**
	 * Both discovery tabs keep their grid in a pull-to-refresh view with this id; the inner grid
	 * is returned.
	 */
	private static GridView grid(View tab) {
		return ((PullToRefreshGridView) tab.findViewById(R.id.chatlist_listview)).getRefreshableView();
	}

	@Test
	public void browsesTheHottestAndNewestWorksPageByPage() {
		JsonObject author = TestUsers.register("author");
		JsonObject fan = TestUsers.register("fan");
		// The audio and score are uploaded once and their ids are reused for every work.
		int audio = TestWorks.upload(TestWorks.wav(200), "audio/wav");
		int score = TestWorks.upload(TestWorks.SCORE.getBytes(StandardCharsets.UTF_8), "application/xml");
		JsonObject like = new JsonObject();
		like.add("userId", fan.getAsJsonObject("user").get("id"));
		// "第0首" is published first and is the only liked work, so it is the oldest work yet the
		// first in the hottest order.
		like.add("musicId", TestWorks.publish(author, "第0首", audio, score).get("id"));
		TestUsers.post("/api/music/like", like, fan);
		for (int i = 1; i <= 20; i++) {
			TestWorks.publish(author, "第" + i + "首", audio, score);
		}
		// the game's music page, then its 发现 button
		AppActivity game = Game.start();
		JniHelper.transToMusicPage();
		MainActivity main = Screens.next(game, MainActivity.class);
		main.findViewById(R.id.btn2discovery).performClick();
		PFDiscoveryFragment screen = Screens.next(main, PFDiscoveryFragment.class);

		// the hottest first: the liked work, then the newest; one page of 20, the next on pull-up
		Wait.ticking("the hottest works", () -> Screens.text(screen).contains("第0首"));
		String hottest = Screens.text(screen);
		// The liked work comes first, then newest first, so "第20首" comes before "第19首".
		assertTrue(hottest.indexOf("第0首") < hottest.indexOf("第20首") && hottest.indexOf("第20首") < hottest.indexOf("第19首"));
		GridView hot = grid(PFDiscoveryHotestFragment.instance.getView());
		assertEquals(20, hot.getAdapter().getCount());
		// Calls the pull-up handler directly with a null view to load the next page.
		PFDiscoveryHotestFragment.instance.onPullUpToRefresh(null);
		int all = TestServer.get().store().all("musics").size();
		// Expects min(40, all): with 21 works in the store, the second page brings the count to
		// 21, not 40.
		Wait.until("the next page", () -> hot.getAdapter().getCount() == Math.min(40, all));

		// the newest tab
		screen.findViewById(R.id.button_two).performClick();
		Wait.ticking("the newest works", () -> PFDiscoveryNewestFragment.instance != null && grid(PFDiscoveryNewestFragment.instance.getView()).getChildCount() > 0);
		String newest = Screens.text(screen);
		assertTrue(newest.indexOf("第20首") < newest.indexOf("第19首"));
		// Newest first at 20 a page, "第20首" down to "第1首" fill the first page and the 21st work,
		// "第0首", is left off.
		assertFalse(newest.contains("第0首"));
	}

	@Test
	public void theDiscoveryTabShowsTheServersBanners() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.pf_main_tab_nearby).performClick();
		// Waits for the banner to become visible, since its pictures come from the server after
		// the tab opens.
		Wait.ticking("the banners", () -> {
			View banner = main.findViewById(R.id.advertise);
			return banner != null && banner.getVisibility() == View.VISIBLE;
		});
		ViewPager pages = (ViewPager) main.findViewById(R.id.advertise).findViewById(R.id.viewpager_default);
		assertEquals(2, pages.getAdapter().getCount());
	}
}
