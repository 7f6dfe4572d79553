/*
 * Checks logging in from the login screen against the server. loginWith only fills the fields and
 * presses the button. Callers wait for the outcome, which arrives later either as a started screen
 * or as an error dialog.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFLoginActivityTest {

	/**
	 * Builds a new login screen on each call, so every attempt starts from empty fields. It
	 * returns without waiting for the server.
	 */
	private static PFLoginActivity loginWith(String account, String password) {
		PFLoginActivity screen = Robolectric.buildActivity(PFLoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.input_email)).setText(account);
		((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
		screen.findViewById(R.id.button_login_activity_main).performClick();
		return screen;
	}

	@Test
	public void logsInWithNicknameOrEmailAndPassword() {
		JsonObject user = TestUsers.register("acc").getAsJsonObject("user");
		String nickname = user.get("nickname").getAsString();
		PFLoginActivity screen = loginWith(nickname + "@test.example", "secret");

		// peek leaves the started intent in place, so it can still be read and checked below.
		Wait.until("the profile step after log-in", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		AccountInfoManager account = AccountInfoManager.sharedManager();
		assertEquals(user.get("id").getAsInt(), account.loginUserId());
		assertEquals(nickname, account.loginUserNickname());
		// A freshly registered user is sent on to complete their profile after logging in.
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Logging out before the second attempt means the id checked after it must come from the
		// log-in by bare nickname.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
		PFLoginActivity again = loginWith(nickname, "secret");
		Wait.until("the log-in by nickname", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(user.get("id").getAsInt(), account.loginUserId());
	}

	@Test
	public void anEmptyPasswordGoesToTheServerWhichRefusesIt() {
		String nickname = TestUsers.register("acc").getAsJsonObject("user").get("nickname").getAsString();
		// The empty password is sent as it is; the refusal checked next comes back from the
		// server.
		loginWith(nickname, "");

		Wait.until("the refusal", () -> Views.latestDialog().contains("账号或密码错误"));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}
}
