/*
 * Covers the WeChat log-in path. A SendAuth response is packed the way the WeChat SDK's channel
 * sends it and delivered to WXEntryActivity. The app then asks for a nickname, creates the server
 * user and moves on to the profile step. weChatAnswers builds that delivery, and its public
 * overload accepts any BaseResp so other tests can reuse it. Two further tests check that a plain
 * broadcast carrying a code signs no one in, and that a nickname already held by another user is
 * refused.
 */
package com.jalritec.pianolearn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Requests;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class WXEntryActivityTest {

	/** WeChat's answer to the log-in request, sent to the app's entry screen through the SDK's own channel. */
	private static WXEntryActivity weChatAnswers(String code) {
		// Only the code and state are set; the code is what ends up stored as the user's
		// weixin_code.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		resp.state = "WEIXIN_STATE";
		return weChatAnswers(resp);
	}

	/** WeChat's answer, sent to the app's entry screen through the SDK's own channel. */
	public static WXEntryActivity weChatAnswers(BaseResp resp) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		// The response is written into the bundle together with the SDK's token key, which the
		// receiving side reads from the extras.
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.content = "weixin://sendresp?appid=YOUR_WEIXIN_APP_ID";
		args.bundle = bundle;
		// MMessageActV2.send starts an activity in the app. Robolectric records that intent, and
		// WXEntryActivity is then built from it, so the screen sees the extras exactly as the SDK
		// packed them.
		MMessageActV2.send(app, args);
		Intent sent = Shadows.shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(WXEntryActivity.class, sent).setup().get();
	}

	@Test
	public void theAuthCodeLogsInAfterTheNicknameStep() {
		PFPhoneLoginActivity screen = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
		// nanoTime makes each run's code distinct, so looking up by weixin_code in the shared
		// store finds only this test's user.
		String code = "wx" + System.nanoTime();
		assertTrue(weChatAnswers(code).isFinishing());

		// The nickname step is the next activity the login screen starts after the entry screen
		// passes the answer on.
		PFResetNicknameActivity nickname = Screens.next(screen, PFResetNicknameActivity.class);
		assertTrue(Screens.text(nickname).contains("请输入昵称"));
		((EditText) nickname.findViewById(R.id.reset_nickname_input)).setText("微信" + code);
		nickname.findViewById(R.id.reset_nickname_submit).performClick();

		// Polls until the login screen starts another activity, which must be the
		// profile-completion screen.
		Wait.until("the profile step", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JsonObject user = TestServer.get().store().first("users", u -> u.has("weixin_code") && code.equals(u.get("weixin_code").getAsString()));
		assertEquals("微信" + code, user.get("nickname").getAsString());
		// The id logged in on the device must be the id of the server user that was just created.
		assertEquals(user.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());
	}

	@Test
	public void anotherAppsBroadcastOfACodeLogsNoOneIn() throws InterruptedException {
		Robolectric.buildActivity(PFPhoneLoginActivity.class).setup();
		String code = "wx" + System.nanoTime();
		// The broadcast has an action and extras shaped like a sign-in notice, but it is sent by
		// the application without going through WXEntryActivity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("NOTIFICATION_FRESH_WEIXIN_CODE").putExtra("code", code).putExtra("name", "微信" + code));
		// Requests.settle lets any request the broadcast may have started finish before the store
		// is checked.
		Requests.settle();
		assertNull(TestServer.get().store().first("users", u -> u.has("weixin_code") && code.equals(u.get("weixin_code").getAsString())));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}

	@Test
	public void aTakenNicknameIsToldAndNotUsed() {
		String code = "wx" + System.nanoTime();
		// Another account logs in first through /account/login/weixin with a different code and
		// takes the nickname this test will ask for.
		JsonObject other = new JsonObject();
		other.addProperty("code", "first" + code);
		other.addProperty("nickname", "微信" + code);
		TestUsers.post("/account/login/weixin", other, null);

		PFPhoneLoginActivity screen = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
		weChatAnswers(code);
		PFResetNicknameActivity nickname = Screens.next(screen, PFResetNicknameActivity.class);
		((EditText) nickname.findViewById(R.id.reset_nickname_input)).setText("微信" + code);
		nickname.findViewById(R.id.reset_nickname_submit).performClick();
		// The refusal arrives as a toast. Afterwards no user exists with this code and nobody is
		// logged in.
		Wait.until("the refusal", () -> "昵称已被占用".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestServer.get().store().first("users", u -> u.has("weixin_code") && code.equals(u.get("weixin_code").getAsString())));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}
}
