/*
 * Checks that each share task grants its coins once and that nothing is shared without a bound
 * phone. Two helpers replay a full share round trip. The Weibo one watches WeiboShareSDK's sent
 * requests and hands the screen's next started activity back through newIntent. The WeChat one
 * taps the task row's price view, answers with a response carrying the request's transaction, and
 * routes it through the app's WeChat entry screen back to the task screen. Both call settle()
 * before tapping. The first test counts coins and task records after each share; the second stays
 * logged in with an empty phone number.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.pianolearn.wxapi.WXEntryActivityTest;
import com.jalritec.util.PFShareTest;
import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Requests;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFTaskActivityTest {

	private final Store store = TestServer.get().store();

	/**
	 * Lets the last answer's reload of the coins answer before the next tap, as a person's next tap
	 * comes: RoboSpice would join a reload of the same url, started meanwhile, to it and its older coins.
	 */
	private static void settle() {
		Wait.until("the screen's requests", Requests::answered);
	}

	/** Taps the Weibo task's share; the Weibo stand-in's answer comes back to the screen as Android brings it back. */
	private static void shareToWeibo(ActivityController<PFTaskActivity> controller) {
		PFTaskActivity tasks = controller.get();
		settle();
		// The request count is taken before the tap, so the share is seen as the count growing
		// past it.
		int sent = WeiboShareSDK.getSentRequests().size();
		Views.find(tasks.getWindow().getDecorView(), "分享").performClick();
		Wait.ticking("the share", () -> WeiboShareSDK.getSentRequests().size() > sent);
		Intent answer = Shadows.shadowOf(tasks).getNextStartedActivity();
		// The answer must target the task screen itself, and newIntent delivers it to the running
		// instance rather than starting a new one.
		assertEquals(PFTaskActivity.class.getName(), answer.getComponent().getClassName());
		controller.newIntent(answer);
	}

	/** Taps the WeChat timeline task's share; WeChat answers "shared" to the app's entry screen, which hands the task to the screen. */
	private static void shareToWeChat(ActivityController<PFTaskActivity> controller) {
		PFTaskActivity tasks = controller.get();
		settle();
		View row = Views.find(tasks.getWindow().getDecorView(), "分享到微信朋友圈");
		// The task's title text sits inside its row, so the loop climbs parents until it reaches
		// the ancestor that holds the price view, which is the row's share control.
		while (row.findViewById(R.id.price) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.price).performClick();
		Wait.ticking("the share", () -> Shadows.shadowOf(tasks).peekNextStartedActivity() != null);
		SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
		// The response's transaction is copied from the request the screen sent, so the answer
		// matches that share.
		shared.transaction = new SendMessageToWX.Req(Shadows.shadowOf(tasks).getNextStartedActivity().getExtras()).transaction;
		Intent answer = Shadows.shadowOf(WXEntryActivityTest.weChatAnswers(shared)).getNextStartedActivity();
		assertEquals(PFTaskActivity.class.getName(), answer.getComponent().getClassName());
		controller.newIntent(answer);
	}

	@Test
	public void aSharedTaskGrantsItsCoinsOnce() throws Exception {
		// Without WeChat reported as installed, the WeChat task's share could not start.
		PFShareTest.weChatInstalled();
		int me = TestUsers.loginInApp("sharer");
		// A bound phone is required before any task reward, as the second test shows.
		AccountInfoManager.sharedManager().saveLoginUserPhoneNum("13900003333");
		ActivityController<PFTaskActivity> controller = Robolectric.buildActivity(PFTaskActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFTaskActivity.class)).setup();
		// One second of idling lets the screen's posted startup work run before the tasks are
		// awaited.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Wait.ticking("the tasks", () -> Screens.text(controller.get()).contains("分享到新浪微博") && Screens.text(controller.get()).contains("获得20约豆"));

		shareToWeibo(controller);
		// The first Weibo share grants 20 coins, seen both in the app's account and in the user's
		// row, along with a coin trade titled after the task.
		Wait.ticking("the coins", () -> AccountInfoManager.sharedManager().userPropertyCoin() == 20);
		assertEquals(20, store.byId("users", me).get("coin").getAsLong());
		assertEquals("完成任务: 分享到新浪微博", store.first("coin_trades", t -> t.get("user_id").getAsInt() == me).get("title").getAsString());

		// Sharing the same task again brings only the "任务已完成" dialog: the coins stay at 20 and
		// there is still one task record.
		shareToWeibo(controller);
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("任务已完成"));
		assertEquals(20, store.byId("users", me).get("coin").getAsLong());
		assertEquals(1, store.where("task_records", r -> r.get("user_id").getAsInt() == me).size());

		// The earlier refusal dialog is cleared, so the wait at 452 can only pass on a new one.
		ShadowDialog.reset();
		shareToWeChat(controller);
		// The WeChat task adds its own 20 to the 20 already held, giving 40.
		Wait.ticking("the WeChat task's coins", () -> AccountInfoManager.sharedManager().userPropertyCoin() == 40);
		shareToWeChat(controller);
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("任务已完成"));
		assertEquals(40, store.byId("users", me).get("coin").getAsLong());
		assertEquals(2, store.where("task_records", r -> r.get("user_id").getAsInt() == me).size());
	}

	@Test
	public void withoutAPhoneNoTaskIsShared() {
		TestUsers.loginInApp("nophone");
		// An empty phone number stands for no bound phone.
		AccountInfoManager.sharedManager().saveLoginUserPhoneNum("");
		PFTaskActivity tasks = Screens.start(PFTaskActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFTaskActivity.class));
		Wait.ticking("the tasks", () -> Screens.text(tasks).contains("分享到新浪微博"));
		int sent = WeiboShareSDK.getSentRequests().size();
		Views.find(tasks.getWindow().getDecorView(), "分享").performClick();
		Wait.ticking("the phone prompt", () -> Views.latestDialog().contains("任务奖励需要您先绑定手机"));
		// The prompt replaces the share, so no Weibo request is sent and no task record is
		// written.
		assertEquals(sent, WeiboShareSDK.getSentRequests().size());
		assertTrue(store.all("task_records").stream().noneMatch(r -> r.get("user_id").getAsInt() == AccountInfoManager.sharedManager().loginUserId()));
	}
}
