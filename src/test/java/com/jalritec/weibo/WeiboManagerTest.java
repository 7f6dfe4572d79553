/*
 * Covers Weibo sign-up and sign-in. Weibo.setAuthorizedIdentity sets the identity the Weibo SDK
 * gives back, and the login screen's Weibo button starts the flow. The first time, a nickname
 * screen comes before the server user is created and the profile step opens. After a logout,
 * signing in with the same uid goes directly to the profile step as the same user. The @After
 * method clears the identity so it does not leak into other tests.
 */
package com.jalritec.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.weibo.sdk.android.Weibo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class WeiboManagerTest {

	@After
	public void signOutOfWeibo() {
		// Null values remove the identity set in the test.
		Weibo.setAuthorizedIdentity(null, null, null);
	}

	private static PFPhoneLoginActivity signInWithWeibo() {
		PFPhoneLoginActivity screen = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
		screen.findViewById(R.id.weiboLoginBtn).performClick();
		return screen;
	}

	private static void awaitProfileStep(PFPhoneLoginActivity screen) {
		Wait.until("the profile step", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signsUpWithANicknameThenSignsInWithTheSameWeiboAccount() {
		String uid = "wb" + System.nanoTime();
		// The uid includes nanoTime so the sina_uid lookup in the shared store finds only this
		// run's user.
		Weibo.setAuthorizedIdentity(uid, "token" + uid, "3600");
		PFPhoneLoginActivity screen = signInWithWeibo();

		PFResetNicknameActivity nickname = Screens.next(screen, PFResetNicknameActivity.class);
		assertTrue(Screens.text(nickname).contains("请填写昵称"));
		((EditText) nickname.findViewById(R.id.reset_nickname_input)).setText("微博" + uid);
		nickname.findViewById(R.id.reset_nickname_submit).performClick();
		awaitProfileStep(screen);
		JsonObject user = TestServer.get().store().first("users", u -> u.has("sina_uid") && uid.equals(u.get("sina_uid").getAsString()));
		assertEquals("微博" + uid, user.get("nickname").getAsString());
		assertEquals(user.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());

		// After logout, the same Weibo identity signs in again. The next screen started is the
		// profile step, with no nickname screen, and the same user id is logged in.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
		PFPhoneLoginActivity again = signInWithWeibo();
		awaitProfileStep(again);
		assertEquals(user.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());
	}
}
