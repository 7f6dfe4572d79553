/*
 * Checks the coin purchase screen and the two screens reached from it, the coin bill and the
 * reward history. Each test logs a user in, prepares data in the server store or through its API,
 * opens the screens and waits for the expected text. One test checks that an unfinished Alipay
 * payment credits nothing. The others check that a reward given by the logged-in user shows up as
 * spent coins in the bill and as a given reward in the history, including after the history
 * activity is recreated.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCoinTradesActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivityTest;
import com.jalritec.ychmusic.activity2.PFRewardHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
public class PFInsertCoinActivityTest {

	private final Store store = TestServer.get().store();

	/**
	 * Opens the purchase screen and returns only once the pack of 300 coins at 30.00 is displayed,
	 * so callers can click it at once.
	 */
	private static PFInsertCoinActivity coins() {
		PFInsertCoinActivity coins = Screens.start(PFInsertCoinActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFInsertCoinActivity.class));
		Wait.ticking("the coin packs", () -> Screens.text(coins).contains("300约豆") && Screens.text(coins).contains("￥30.00"));
		return coins;
	}

	@Test
	public void aCoinPackBoughtByAlipayStaysUnpaid() {
		int me = TestUsers.loginInApp("fan");
		PFInsertCoinActivity coins = coins();
		PFMoneyActivityTest.choose(coins, "300约豆");
		PFMoneyActivityTest.choose(coins, "支付宝");
		Wait.ticking("the channel's answer", () -> Views.latestDialog().contains("支付宝支付未完成，未付款"));
		// An unpaid purchase must leave the balance at 0 and write no coin trade row for the user.
		assertEquals(0, store.byId("users", me).get("coin").getAsLong());
		assertTrue(store.where("coin_trades", t -> t.get("user_id").getAsInt() == me).isEmpty());
	}

	@Test
	public void theCoinBillAndTheRewardHistoryShowTheRewardGiven() throws Exception {
		JsonObject author = TestUsers.register("pianist");
		JsonObject music = TestWorks.publish(author, "月光奏鸣曲");
		JsonObject patron = TestUsers.register("patron");
		// Seeds 50 coins straight into the patron's row so that the reward of 10 below can be
		// paid.
		store.byId("users", patron.getAsJsonObject("user").get("id").getAsLong()).addProperty("coin", 50);
		JsonObject reward = new JsonObject();
		reward.add("userId", patron.getAsJsonObject("user").get("id"));
		reward.add("musicId", music.get("id"));
		reward.addProperty("coin", 10);
		// The reward goes through the API, with camelCase fields, before the patron logs into the
		// app. The screens therefore only read records that already exist.
		TestUsers.post("/api/music/reward", reward, patron);
		TestUsers.logIn(patron);

		PFInsertCoinActivity coins = coins();
		coins.findViewById(R.id.money_tail).performClick();
		PFCoinTradesActivity bill = Screens.next(coins, PFCoinTradesActivity.class);
		Wait.ticking("the coin bill", () -> Screens.text(bill).contains("打赏作品《月光奏鸣曲》") && Screens.text(bill).contains("-10约豆"));

		coins.findViewById(R.id.head_button_right).performClick();
		PFRewardHistoryActivity history = Screens.next(coins, PFRewardHistoryActivity.class);
		String nickname = author.getAsJsonObject("user").get("nickname").getAsString();
		Wait.ticking("the reward given", () -> Screens.text(history).contains(nickname) && Screens.text(history).contains("听了Ta的作品, 赏了10约豆"));
		// The history must use the wording for rewards the user gave, never the wording for
		// rewards received.
		assertTrue(!Screens.text(history).contains("听了你的作品"));
	}

	@Test
	public void aRecreatedRewardHistoryListsTheRewardGivenAgain() {
		JsonObject reward = new JsonObject();
		reward.add("to_user_id", TestUsers.register("pianist").getAsJsonObject("user").get("id"));
		reward.addProperty("user_id", TestUsers.loginInApp("patron"));
		reward.addProperty("music_id", 1);
		reward.addProperty("coin", 10);
		// Writes the reward row directly in its stored snake_case form, skipping the API, with the
		// user just logged in as the giver.
		store.insert("rewards", reward);
		ActivityController<PFRewardHistoryActivity> history = Robolectric.buildActivity(PFRewardHistoryActivity.class).setup();
		Wait.ticking("the reward given", () -> Screens.text(history.get()).contains("听了Ta的作品, 赏了10约豆"));
		// Recreating the activity checks that the new instance loads the list again rather than
		// showing it empty.
		history.recreate();
		Wait.ticking("the reward given again", () -> Screens.text(history.get()).contains("听了Ta的作品, 赏了10约豆"));
	}
}
