/*
 * Checks the calls the game makes into the Android side through `JniHelper`: toasts, opening web
 * pages, and the whole account cycle of log-in, property reload and log-out. `opened` reads the
 * screen a call started and checks its class. `count` tallies the recorded native callbacks by
 * name, so waits can count how many times one fired. The account test registers a user through the
 * test server, logs in through the real log-in screen, edits the user's server row, reloads, and
 * logs out from settings.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFSettingActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class AppActivityTest {

	/** The screen the game's last call opened, which must be of that class. */
	private static Intent opened(AppActivity game, Class<?> screen) {
		Intent intent = Shadows.shadowOf(game).getNextStartedActivity();
		// Fails the test when the last call started nothing, or started a different screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static int count(String name) {
		int count = 0;
		for (NativeCalls.Call call : NativeCalls.all()) {
			count += call.name.equals(name) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aToastAndAWebPageOverTheGame() {
		AppActivity game = Game.start();
		JniHelper.showToast("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());

		String page = AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/post?id=1";
		JniHelper.transWith(page);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, opened(game, WebViewActivity.class)).setup().get();
		assertEquals(page, Shadows.shadowOf((WebView) web.findViewById(R.id.pfweb_webview)).getLastLoadedUrl());
		JniHelper.transWith(page, true);
		// `transWith(page, true)` sets `FLAG_ACTIVITY_CLEAR_TOP`; `false` leaves it off.
		assertTrue((opened(game, WebViewActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		JniHelper.transWith(page, false);
		assertEquals(0, opened(game, WebViewActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void theAccountFollowsLogInPropertyReloadAndLogOut() {
		AppActivity game = Game.start();
		// A user id of 0 means nobody is logged in.
		assertEquals(0, JniHelper.getUserId());
		// A fresh 11-digit number per run: a nanoTime of 123456789012 gives 56789012 after the
		// modulo, so the phone is "13856789012".
		String phone = String.format("138%08d", System.nanoTime() % 100000000L);
		TestUsers.getJson("/api/phone/checkcode?phone=" + phone);
		JsonObject form = new JsonObject();
		form.addProperty("phone", phone);
		form.addProperty("password", "pw1234");
		form.addProperty("nickname", "g" + phone);
		// The check code the server made for this phone is read from its store, as the user would
		// read it from a text message.
		form.addProperty("checkCode", TestServer.get().store().first("checkcodes", c -> c.get("phone").getAsString().equals(phone)).get("code").getAsString());
		int user = TestUsers.post("/account/register/phone", form, null).getAsJsonObject("user").get("id").getAsInt();

		// While logged out, this returns true and opens the log-in screen.
		assertTrue(JniHelper.transToLoginPage());
		PFPhoneLoginActivity login = Robolectric.buildActivity(PFPhoneLoginActivity.class, opened(game, PFPhoneLoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.input_email)).setText(phone);
		((EditText) login.findViewById(R.id.input_pwd)).setText("pw1234");
		login.findViewById(R.id.button_login_activity_main).performClick();
		Game.await("onUserLogin");
		// the log-in screen's own broadcast after the user's info, then its property and teacher reloads
		Wait.until("the log-in's reloads", () -> count("onPropertySuc") == 3);
		assertEquals(user, JniHelper.getUserId());
		String token = JniHelper.getUserToken();
		// The token the game sees must match a session the server stored for this user.
		assertNotNull(TestServer.get().store().first("sessions", s -> s.get("user_id").getAsInt() == user && s.get("token").getAsString().equals(token)));
		// Clears earlier started screens, so the next check sees only what the second call starts.
		Shadows.shadowOf(game).clearNextStartedActivities();
		// Once logged in, it returns false and opens nothing.
		assertFalse(JniHelper.transToLoginPage());
		assertNull(Shadows.shadowOf(game).getNextStartedActivity());

		JsonObject row = TestServer.get().store().byId("users", user);
		// Edits the server's row directly, so only a reload can bring these values to the game.
		row.addProperty("coin", 30);
		row.addProperty("super_vip", 1);
		row.addProperty("vip_expire", 1893456000L);
		// Clears the recorded calls, so this count starts again from 0 and the reload is expected
		// to fire the callback twice.
		NativeCalls.clear();
		JniHelper.reloadProperty();
		Wait.until("the reloaded property and teacher summary", () -> count("onPropertySuc") == 2);
		assertEquals(30, JniHelper.getPropertyCoin());
		assertEquals(1, JniHelper.getSuperVip());
		assertEquals(1893456000, JniHelper.getVipExpire());
		// Setting the coin count changes the game's local value straight away, without a server
		// round trip.
		JniHelper.setPropertyCoin(12);
		assertEquals(12, JniHelper.getPropertyCoin());

		PFSettingActivity settings = Robolectric.buildActivity(PFSettingActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) settings.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Row 8 of the settings list logs out, which the awaited "onUserLogout" confirms.
		rows.performItemClick(null, 8, 0);
		Game.await("onUserLogout");
		assertEquals(0, JniHelper.getUserId());
		// After log-out, the token is the empty string and not null.
		assertEquals("", JniHelper.getUserToken());
	}
}
