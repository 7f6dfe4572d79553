/*
 * Tests the settings screen and the screens it opens: call price, phone binding and rebinding,
 * password change and log-out. Most tests log in a user through the test helpers, tap a settings
 * row by index, then check the server's users row alongside the account manager's copy. Row 0
 * opens phone binding, or the bound-phone screen once a phone is set; row 1 opens the password
 * change, row 2 the price sheet, and row 7 logs out. Check codes are read from the server's
 * checkcodes table.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFModifyPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFSettingActivityTest {

	/**
	 * Builds a fully set-up settings screen for whoever is logged in.
	 */
	private static PFSettingActivity settings() {
		return Robolectric.buildActivity(PFSettingActivity.class).setup().get();
	}

	/** Taps the settings row (0 = first row). */
	private static void tap(PFSettingActivity screen, int row) {
		((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView().performItemClick(null, row + 1, 0);
	}

	/** Taps the row and returns the screen it opens, started as Android would. */
	private static <T extends Activity> T tapRow(PFSettingActivity screen, int row, Class<T> opens) {
		// The tap starts the row's screen as an intent; Screens.next runs it so the test can drive
		// it.
		tap(screen, row);
		return Screens.next(screen, opens);
	}

	private static JsonObject serverUser(int id) {
		// Reads the users row by id from the test server's store, so checks see what requests
		// wrote there.
		return TestServer.get().store().byId("users", id);
	}

	private static void set(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Binds the phone on the bind screen with the code the server sent. */
	private static void bind(PFBindPhoneActivity screen, String phone) {
		set(screen, R.id.bind_phone_input, phone);
		// Sending the code is confirmed by toast; only then is the code stored and readable.
		screen.findViewById(R.id.bind_phone_send).performClick();
		Wait.until("the code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		set(screen, R.id.bind_phone_code, TestServer.get().store().first("checkcodes", c -> phone.equals(c.get("phone").getAsString())).get("code").getAsString());
		// Submits the bind form; callers wait for its outcome.
		screen.findViewById(R.id.bind_phone_submit).performClick();
	}

	private static String phone() {
		// 136 plus eight digits from the nano clock makes an 11-digit number such as 13600001234.
		return String.format("136%08d", System.nanoTime() % 100000000L);
	}

	@Test
	public void setsTheCallPrice() {
		int id = TestUsers.loginInApp("price");
		PFSettingActivity screen = settings();
		// Row 2 brings up a price sheet whose entries appear asynchronously, so the test waits for
		// the one-per-minute entry before clicking it.
		tap(screen, 2);
		Wait.until("the price sheet", () -> Views.find(screen.getWindow().getDecorView(), "1约豆/分钟") != null);
		Views.find(screen.getWindow().getDecorView(), "1约豆/分钟").performClick();

		Wait.until("the saved price", () -> "成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, serverUser(id).get("call_price").getAsInt());
		// The account manager holds the price as a float, compared here with no tolerance.
		assertEquals(1f, AccountInfoManager.sharedManager().userPropertyCallPrice(), 0f);
	}

	@Test
	public void bindsAPhoneAndReplacesIt() {
		int id = TestUsers.loginInApp("bind");
		PFSettingActivity screen = settings();
		String first = phone();
		PFBindPhoneActivity binding = tapRow(screen, 0, PFBindPhoneActivity.class);
		bind(binding, first);
		// Binding closes the bind screen once the server accepts it.
		Wait.until("the binding", binding::isFinishing);
		assertEquals(first, serverUser(id).get("phone").getAsString());
		assertEquals(first, AccountInfoManager.sharedManager().loginUserPhoneNum());

		PFUnbindPhoneActivity bound = tapRow(screen, 0, PFUnbindPhoneActivity.class);
		// The bound screen masks digits four to seven: 13600001234 shows as 136****1234.
		assertTrue(Views.text(bound.getWindow().getDecorView()).contains("已绑定 " + first.substring(0, 3) + "****" + first.substring(7)));
		bound.findViewById(R.id.unbind_phone_change).performClick();
		PFBindPhoneActivity rebinding = Screens.next(bound, PFBindPhoneActivity.class);
		String second = phone();
		bind(rebinding, second);
		// The manager's copy of the number changes once the rebind is accepted; the server row is
		// checked after that.
		Wait.until("the new number", () -> second.equals(AccountInfoManager.sharedManager().loginUserPhoneNum()));
		assertEquals(second, serverUser(id).get("phone").getAsString());
	}

	@Test
	public void aPhoneBoundToAnotherAccountIsRefused() {
		String phone = phone();
		JsonObject holder = TestUsers.register("holder");
		// The holder binds the number through the server's routes, with the stored check code,
		// before the app user tries it.
		TestUsers.getJson("/api/phone/checkcode?phone=" + phone);
		JsonObject body = new JsonObject();
		body.add("userId", holder.getAsJsonObject("user").get("id"));
		body.addProperty("phone", phone);
		body.add("checkCode", TestServer.get().store().first("checkcodes", c -> phone.equals(c.get("phone").getAsString())).get("code"));
		// The holder's binding must succeed, answered with errorCode 0.
		assertEquals(0, TestUsers.post("/account/binding/phone", body, holder).get("errorCode").getAsInt());

		int id = TestUsers.loginInApp("taker");
		PFBindPhoneActivity taking = Robolectric.buildActivity(PFBindPhoneActivity.class).setup().get();
		bind(taking, phone);
		Wait.until("the refusal", () -> Views.latestDialog().contains("该手机号已被绑定"));
		// A refused binding writes no phone to the taker and keeps the bind screen open.
		assertFalse(serverUser(id).has("phone"));
		assertFalse(taking.isFinishing());
	}

	@Test
	public void changesThePassword() {
		int id = TestUsers.loginInApp("pwd");
		// Row 1 opens the password screen; the helper-made user's password is secret, typed as the
		// old one.
		PFModifyPasswordActivity screen = tapRow(settings(), 1, PFModifyPasswordActivity.class);
		set(screen, R.id.modify_pwd_old, "secret");
		set(screen, R.id.modify_pwd_new, "newpw1");
		set(screen, R.id.modify_pwd_confirm, "newpw1");
		screen.findViewById(R.id.modify_pwd_submit).performClick();

		Wait.until("the change", screen::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		JsonObject login = new JsonObject();
		login.addProperty("account", serverUser(id).get("nickname").getAsString());
		login.addProperty("password", "newpw1");
		// Logging in by nickname with the new password through the server's route shows the change
		// was stored.
		assertEquals(0, TestUsers.post("/account/login", login, null).get("errorCode").getAsInt());
	}

	@Test
	public void aWrongOldPasswordIsRefusedAndAMismatchNeverSent() {
		int id = TestUsers.loginInApp("pwd");
		String before = serverUser(id).get("password").getAsString();
		PFModifyPasswordActivity screen = Robolectric.buildActivity(PFModifyPasswordActivity.class).setup().get();
		set(screen, R.id.modify_pwd_old, "secret");
		set(screen, R.id.modify_pwd_new, "newpw1");
		set(screen, R.id.modify_pwd_confirm, "newpw2");
		// Mismatched new and confirm fields are refused by the screen before any request, so the
		// toast is read at once.
		screen.findViewById(R.id.modify_pwd_submit).performClick();
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

		set(screen, R.id.modify_pwd_old, "guess");
		set(screen, R.id.modify_pwd_confirm, "newpw1");
		// Now the new passwords match but the old one is wrong, so the request goes out and the
		// server refuses it.
		screen.findViewById(R.id.modify_pwd_submit).performClick();
		Wait.until("the refusal", () -> Views.latestDialog().contains("原密码错误"));
		// The stored password stays as it was before both attempts.
		assertEquals(before, serverUser(id).get("password").getAsString());
	}

	@Test
	public void logsOut() {
		TestUsers.loginInApp("out");
		PFSettingActivity screen = settings();
		// Row 7 logs out at once; no wait is needed before the checks.
		tap(screen, 7);

		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
		assertEquals("", AccountInfoManager.sharedManager().loginUserToken());
		Intent main = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("logout", main.getStringExtra("userAction"));
		// Main is started with CLEAR_TOP and the logout action, so screens above it in the task
		// are dropped.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		boolean announced = false;
		// Any broadcast carrying the log-out action sets the flag.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			announced |= "NOTIFICATION_USER_LOG_OUT".equals(sent.getAction());
		}
		assertTrue(announced);
	}
}
