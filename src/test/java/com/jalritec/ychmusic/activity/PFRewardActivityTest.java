/*
 * Tests giving coins to a work's author from the reward screen, reached from the work's detail
 * screen by a logged-in giver. The giver's coin balance is set straight in the server's store
 * before the screens load it. The first test takes the default amount and checks both balances,
 * the reward row and the ranking on the detail screen. The second picks a list entry the giver
 * cannot afford and follows the offered top-up.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFRewardActivityTest {

	/**
	 * Shared handle to the test server's store, used both to set balances and to read results.
	 */
	private final Store store = TestServer.get().store();

	/** The reward screen of a new work, opened from its detail by a user with the given coins. */
	private PFRewardActivity reward(JsonObject music, long coins) {
		int patron = TestUsers.loginInApp("patron");
		// The balance is written into the server's users row directly, before any screen loads it.
		store.byId("users", patron).addProperty("coin", coins);
		PFWorkDetailActivity detail = PFWorkDetailActivityTest.open(music);
		detail.findViewById(R.id.red_bar).performClick();
		return Screens.next(detail, PFRewardActivity.class);
	}

	private long coins(JsonObject login) {
		// Reads the current coin balance of the user in a register or log-in answer from the
		// server's store.
		return store.byId("users", login.getAsJsonObject("user").get("id").getAsLong()).get("coin").getAsLong();
	}

	@Test
	public void coinsGoFromTheGiverToTheAuthor() {
		JsonObject author = TestUsers.register("violinist");
		JsonObject music = TestWorks.publish(author, "流浪者之歌");
		// With 30 coins the screen offers 10 as its amount.
		PFRewardActivity screen = reward(music, 30);
		assertTrue(Screens.text(screen).contains("10约豆"));

		screen.findViewById(R.id.reward_button).performClick();
		Wait.until("the reward", () -> "打赏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		assertEquals(10, coins(author));
		JsonObject given = store.first("rewards", r -> r.get("music_id").getAsLong() == music.get("id").getAsLong());
		// The giver's 30 drop by the 10 given to 20, while the author goes from 0 to 10.
		assertEquals(20, store.byId("users", given.get("user_id").getAsLong()).get("coin").getAsLong());
		assertEquals(10, given.get("coin").getAsLong());

		// the work's ranking shows the giver
		assertTrue(Screens.text(PFWorkDetailActivityTest.open(music)).contains("10约豆"));
	}

	@Test
	public void tooFewCoinsOffersTheTopUp() {
		JsonObject author = TestUsers.register("cellist");
		PFRewardActivity screen = reward(TestWorks.publish(author, "天鹅"), 30);
		((ListView) screen.findViewById(R.id.reward_coin_list)).performItemClick(null, 1, 0);

		screen.findViewById(R.id.reward_button).performClick();
		// Picking list position 1 with only 30 coins makes the server refuse the reward; its
		// dialog carries a top-up button.
		Wait.until("the refusal", () -> Views.latestDialog().contains("约豆不足"));
		Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "充值").performClick();
		Wait.until("the top-up", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(PFInsertCoinActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// A refused reward moves no coins and writes no rewards row for the author.
		assertEquals(0, coins(author));
		assertTrue(store.where("rewards", r -> r.get("to_user_id").getAsLong() == author.getAsJsonObject("user").get("id").getAsLong()).isEmpty());
	}
}
