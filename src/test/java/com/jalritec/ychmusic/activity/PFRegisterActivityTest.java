/*
 * Tests email registration on the register screen against the test server. A form with a unique
 * email and nickname must create a users row, log that user in and open the profile step. A second
 * registration reusing a taken nickname must be refused by the server, leaving no user for the new
 * email and nobody logged in.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Requests;
import testing.TestServer;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFRegisterActivityTest {

	/**
	 * Builds the screen, fills email, password pw1234 and nickname, then submits; the caller waits
	 * for the answer.
	 */
	private static PFRegisterActivity register(String email, String nickname) {
		PFRegisterActivity screen = Robolectric.buildActivity(PFRegisterActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.input_email)).setText(email);
		((EditText) screen.findViewById(R.id.input_pwd)).setText("pw1234");
		((EditText) screen.findViewById(R.id.input_nickname)).setText(nickname);
		screen.findViewById(R.id.button_login_activity_main).performClick();
		return screen;
	}

	private static JsonObject userWithEmail(String email) {
		// First users row whose email equals the given one, or null when none does.
		return TestServer.get().store().first("users", u -> u.has("email") && email.equals(u.get("email").getAsString()));
	}

	@Test
	public void registersWithEmail() {
		// The nano clock makes the name, and so the email and nickname, new for each run.
		String name = "mail" + System.nanoTime();
		PFRegisterActivity screen = register(name + "@test.example", name);

		Wait.until("the profile step", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		JsonObject row = userWithEmail(name + "@test.example");
		assertEquals(name, row.get("nickname").getAsString());
		assertEquals(row.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());
		assertEquals(PFCompleteInfoActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTakenNicknameIsRefusedByTheServer() {
		String name = "mail" + System.nanoTime();
		PFRegisterActivity first = register(name + "@test.example", name);
		// its profile step, after the full user info and the property reload it starts are in (a
		// later answer would log it in again)
		Wait.until("the first registration", () -> Shadows.shadowOf(first).peekNextStartedActivity() != null);
		Wait.until("its reloads", Requests::answered);
		// Running the main looper's queued tasks delivers those answers now, before the log-out
		// below, so none of them lands after it.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The second attempt must start logged out, since the final check expects no user logged
		// in.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

		// Same nickname, different email: only the nickname clashes with the first account.
		register("other" + name + "@test.example", name);
		Wait.until("the refusal", () -> Views.latestDialog().contains("昵称已被占用"));
		assertNull(userWithEmail("other" + name + "@test.example"));
		assertFalse(AccountInfoManager.sharedManager().isUserLogined());
	}
}
