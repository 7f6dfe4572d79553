/*
 * Checks invite codes between two users. The inviter's screen shows a code and shares it through a
 * chooser. A newcomer's redeem is refused when the code is empty or is the newcomer's own. It is
 * accepted for the inviter's code in lower case, granting 20 coins to both users, and a second
 * redeem is refused with the coins unchanged.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFInviteActivityTest {

	/**
	 * Builds the screen and waits until the user's six-character code has loaded.
	 */
	static PFInviteActivity open() {
		PFInviteActivity screen = Robolectric.buildActivity(PFInviteActivity.class).setup().get();
		ticking("the invite code", () -> ((TextView) screen.findViewById(R.id.invite_code)).getText().length() == 6);
		return screen;
	}

	/**
	 * Types the code into the input and taps redeem.
	 */
	static void redeem(PFInviteActivity screen, String code) {
		((EditText) screen.findViewById(R.id.invite_redeem_input)).setText(code);
		screen.findViewById(R.id.invite_redeem).performClick();
	}

	/**
	 * Reads the user's coins straight from the test server's store rather than from the app.
	 */
	static long coins(JsonObject login) {
		return TestServer.get().store().byId("users", id(login)).get("coin").getAsLong();
	}

	@Test
	public void aFriendsCodeGrantsCoinsOnce() throws Exception {
		JsonObject inviter = TestUsers.registerInApp("inviter");
		PFInviteActivity shared = open();
		String code = ((TextView) shared.findViewById(R.id.invite_code)).getText().toString();
		assertTrue(Views.text(shared.getWindow().getDecorView()).contains("约豆"));
		shared.findViewById(R.id.invite_share).performClick();
		// Sharing starts a chooser whose wrapped intent carries the code in its text.
		Intent chooser = Shadows.shadowOf(shared).getNextStartedActivity();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(code));

		JsonObject newcomer = TestUsers.registerInApp("newcomer");
		PFInviteActivity screen = open();
		redeem(screen, "");
		assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
		redeem(screen, ((TextView) screen.findViewById(R.id.invite_code)).getText().toString());
		ticking("the own code refused", () -> Views.latestDialog().contains("不能使用自己的邀请码"));

		// The lower-case form is accepted, so codes are matched without regard to case.
		redeem(screen, code.toLowerCase());
		ticking("the redeem", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, coins(newcomer));
		assertEquals(20, coins(inviter));
		// The app's own cached property must catch up with the server's coin count.
		ticking("the new property", () -> AccountInfoManager.sharedManager().userPropertyCoin() == 20);

		// Redeeming the same code again is refused and leaves both counts at 20.
		redeem(screen, code);
		ticking("the second redeem refused", () -> Views.latestDialog().contains("你已经使用过邀请码"));
		assertEquals(20, coins(newcomer));
		assertEquals(20, coins(inviter));
	}
}
