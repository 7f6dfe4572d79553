/*
 * Covers sign-up and log-in from the piano screen against the test server. Sign-up turns the
 * device's own account into a named one: it keeps the same user id, drops the locally kept MAC and
 * grants credits. Log-in switches the app to an account that already exists on the server, then
 * syncs that account's VIP. Both tests also check refusals. Server refusals show as toasts, while
 * format errors found by the screens show as dialogs.
 */
package com.jalritec.pianolearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.db.VipKeepor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.LessonRun;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	/**
	 * Fills the three fields in layout order (name, e-mail, password) and taps the register
	 * button. The caller waits for the outcome itself.
	 */
	private static SinupActivity signUp(PianoActivity piano, String name, String email, String password) {
		LessonRun.click("register");
		SinupActivity screen = Screens.next(piano, SinupActivity.class);
		List<EditText> fields = LessonRun.views(screen.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(name);
		fields.get(1).setText(email);
		fields.get(2).setText(password);
		Views.find(screen.getWindow().getDecorView(), "注册").performClick();
		return screen;
	}

	@Test
	public void signingUpMakesTheDeviceAccountTheUsersWithItsCredits() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60301");
		long device = UserInfoKeeper.getUserId(piano);
		// Taking nanoTime modulo 100000 keeps the name short and makes a clash with earlier runs
		// unlikely.
		String name = "pn" + System.nanoTime() % 100000;
		SinupActivity screen = signUp(piano, name, name + "@mail.example", "secret1");

		LessonRun.until("signed up", screen::isFinishing);
		// The toast reports the 50000 credits granted on sign-up.
		assertEquals("成功！获得50000积分", ShadowToast.getTextOfLatestToast());
		// The kept id is still the device's id, so sign-up renamed that account and did not create
		// another.
		assertEquals(device, (long) UserInfoKeeper.getUserId(piano));
		assertNull(UserInfoKeeper.getUserMac(piano));
		JsonObject user = TestServer.get().store().byId("piano_users", device);
		assertEquals(name, user.get("name").getAsString());
		assertEquals(name + "@mail.example", user.get("email").getAsString());

		// the same name again is the server's refusal; a bad e-mail the screen's own
		SinupActivity again = signUp(piano, name, "other" + name + "@mail.example", "secret1");
		LessonRun.until("the refusal", () -> "昵称已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// The user count is taken before the bad e-mail attempt so it can show that no row was
		// added.
		int users = TestServer.get().store().all("piano_users").size();
		signUp(piano, "o" + name, "not-an-address", "secret1");
		// The bad e-mail is caught by the screen as a dialog, and the unchanged user count shows
		// that no new account was stored.
		assertTrue(Views.latestDialog(), Views.latestDialog().contains("邮箱格式不正确"));
		assertEquals(users, TestServer.get().store().all("piano_users").size());
	}

	@Test
	public void loggingInTakesTheUsersAccountAndVip() {
		String name = "player" + System.nanoTime() % 100000;
		JsonObject account = new JsonObject();
		account.addProperty("mac", "a1b2c3d4e5f60399");
		account.addProperty("name", name);
		account.addProperty("email", name + "@mail.example");
		account.addProperty("password", "secret2");
		// The account is registered under a different MAC and given VIP type 1 before the app
		// starts, so the app learns of both only by logging in.
		long id = TestUsers.post("/piano/index.php/PianoUser/registerUctWithMac", account, null).get("id").getAsLong();
		JsonObject vip = new JsonObject();
		vip.addProperty("userid", id);
		vip.addProperty("type", 1);
		TestUsers.post("/piano/index.php/PianoVip/addVip", vip, null);

		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60302");
		LessonRun.click("login");
		LoginActivity screen = Screens.next(piano, LoginActivity.class);
		List<EditText> fields = LessonRun.views(screen.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(name + "@mail.example");
		// A wrong password of valid form gets the server's refusal toast. A one-letter password is
		// rejected by the screen as a format dialog.
		fields.get(1).setText("wrong99");
		Views.find(screen.getWindow().getDecorView(), "登录").performClick();
		LessonRun.until("the refusal", () -> "邮箱或者密码错误".equals(ShadowToast.getTextOfLatestToast()));
		fields.get(1).setText("x");
		Views.find(screen.getWindow().getDecorView(), "登录").performClick();
		assertTrue(Views.latestDialog().contains("密码格式不正确"));

		fields.get(1).setText("secret2");
		Views.find(screen.getWindow().getDecorView(), "登录").performClick();
		LessonRun.until("logged in", screen::isFinishing);
		// After log-in, both the kept id and the kept user object carry the server account's id,
		// and VIP status follows asynchronously.
		assertEquals(id, (long) UserInfoKeeper.getUserId(piano));
		assertEquals(id, UserInfoKeeper.getUser(piano).getId());
		assertNull(UserInfoKeeper.getUserMac(piano));
		LessonRun.until("VIP synced", () -> VipKeepor.isVipPaid(piano));
	}
}
