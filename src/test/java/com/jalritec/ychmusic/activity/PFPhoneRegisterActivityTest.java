/*
 * Exercises the phone registration screen: a test types a phone, asks for a check code through the
 * screen's resend button, reads the code the server stored, then fills the rest of the form and
 * submits. A correct code must create a users row with the nickname, log that user in, open the
 * profile step and delete the used code. A wrong code must leave no user and show the server's
 * refusal in a dialog.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.TestServer;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFPhoneRegisterActivityTest {

	/** Fills the form after asking the server for a code; returns the code the server keeps. */
	private static String askCode(PFPhoneRegisterActivity screen, String phone) {
		((EditText) screen.findViewById(R.id.input_email)).setText(phone);
		// The toast confirms the server answered the code request; only after it is the checkcodes
		// row there to read.
		screen.findViewById(R.id.btn_register_resend).performClick();
		Wait.until("the code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		return user("checkcodes", "phone", phone).get("code").getAsString();
	}

	private static void submit(PFPhoneRegisterActivity screen, String nickname, String code) {
		((EditText) screen.findViewById(R.id.input_pwd)).setText("pw1234");
		((EditText) screen.findViewById(R.id.input_nickname)).setText(nickname);
		((EditText) screen.findViewById(R.id.input_verify)).setText(code);
		screen.findViewById(R.id.button_login_activity_main).performClick();
	}

	private static JsonObject user(String table, String field, String value) {
		// Returns the first row of the table whose field holds that value as a string, skipping
		// rows without the field; null when none match, which the assertNull checks rely on.
		return TestServer.get().store().first(table, row -> row.has(field) && value.equals(row.get(field).getAsString()));
	}

	private static String phone() {
		// 137 plus eight digits from the nano clock, an 11-digit number such as 13700001234 that
		// is new on each run.
		return String.format("137%08d", System.nanoTime() % 100000000L);
	}

	@Test
	public void registersWithTheCodeTheServerSent() {
		String phone = phone();
		PFPhoneRegisterActivity screen = Robolectric.buildActivity(PFPhoneRegisterActivity.class).setup().get();
		String code = askCode(screen, phone);
		submit(screen, "reg" + phone, code);

		Wait.until("the profile step", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		JsonObject row = user("users", "phone", phone);
		assertEquals("reg" + phone, row.get("nickname").getAsString());
		assertEquals(row.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// After a successful registration the server removes the phone's check code, so it cannot
		// be used twice.
		assertNull("the code is used up", user("checkcodes", "phone", phone));
	}

	@Test
	public void aWrongCodeShowsTheServersRefusal() {
		String phone = phone();
		PFPhoneRegisterActivity screen = Robolectric.buildActivity(PFPhoneRegisterActivity.class).setup().get();
		String code = askCode(screen, phone);
		// Any code but the real one must be refused: 0000 is sent unless the server happened to
		// issue 0000, in which case 0001 is.
		submit(screen, "bad" + phone, code.equals("0000") ? "0001" : "0000");

		Wait.until("the refusal", () -> Views.latestDialog().contains("验证码错误"));
		assertNull(user("users", "phone", phone));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}
}
