/*
 * Drives the phone log-in screen under Robolectric against the test server. Each test first
 * registers a fresh phone account straight through the server's HTTP routes, then types into the
 * screen and presses its log-in button. Success is judged by the shared account manager's state, a
 * log-in broadcast and the next screen started. Failures are judged by the dialog or toast the
 * screen shows and by the account staying logged out.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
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
public class PFPhoneLoginActivityTest {

	/**
	 * Registers a new account without the UI: the code request makes the server store a check
	 * code, which is read back from the server's store, then posted with the phone, password
	 * pw1234 and a nickname. The number is 139 plus the last eight digits of the nano clock, so a
	 * clock ending in 00001234 gives 13900001234.
	 */
	private static String phoneUser() {
		String phone = String.format("139%08d", System.nanoTime() % 100000000L);
		TestUsers.getJson("/api/phone/checkcode?phone=" + phone);
		String code = TestServer.get().store().first("checkcodes", c -> c.get("phone").getAsString().equals(phone)).get("code").getAsString();
		JsonObject body = new JsonObject();
		body.addProperty("phone", phone);
		body.addProperty("password", "pw1234");
		body.addProperty("nickname", "p" + phone);
		body.addProperty("checkCode", code);
		TestUsers.post("/account/register/phone", body, null);
		return phone;
	}

	/**
	 * Builds a fully set-up screen, fills the phone and password fields and clicks log-in; the
	 * caller waits for whatever answer follows.
	 */
	private static PFPhoneLoginActivity loginWith(String phone, String password) {
		PFPhoneLoginActivity screen = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.input_email)).setText(phone);
		((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
		screen.findViewById(R.id.button_login_activity_main).performClick();
		return screen;
	}

	@Test
	public void logsInWithPhoneAndPassword() {
		String phone = phoneUser();
		PFPhoneLoginActivity screen = loginWith(phone, "pw1234");

		// The log-in answer arrives asynchronously, so the started activity is only peeked at
		// until it appears; the later getNextStartedActivity still finds it.
		Wait.until("the profile step after log-in", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		AccountInfoManager account = AccountInfoManager.sharedManager();
		assertTrue(account.isUserLogined());
		assertFalse(account.loginUserToken().isEmpty());
		assertEquals(phone, account.loginUserPhoneNum());
		boolean announced = false;
		// The |= keeps the flag true once any sent broadcast carries the log-in action, whatever
		// comes after it.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			announced |= "NOTIFICATION_USER_LOG_IN".equals(sent.getAction());
		}
		assertTrue(announced);
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsTheServersReason() {
		String phone = phoneUser();
		loginWith(phone, "wrong");

		Wait.until("the refusal", () -> Views.latestDialog().contains("账号或密码错误"));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}

	@Test
	public void anEmptyPhoneIsRefusedByTheScreen() {
		// The empty phone is rejected on the screen itself, so the toast is read at once with no
		// wait.
		loginWith("", "pw1234");

		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}
}
