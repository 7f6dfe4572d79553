/*
 * Checks that the shared account manager reloads the logged-in user's property and profile from
 * the test server in the background. The property reload covers coins, VIP expiry, VIP state and
 * the teacher flag that comes from a teachers row. The profile reload covers the description. When
 * the user's sessions are removed on the server, the next property reload logs the account out and
 * clears its token.
 */
package com.jalritec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class AccountInfoManagerTest {

	@Test
	public void reloadsCoinsVipTheTeacherFlagAndTheProfileAsTheServerHoldsThem() {
		int id = TestUsers.loginInApp("prop");
		AccountInfoManager account = AccountInfoManager.sharedManager();
		JsonObject user = TestServer.get().store().byId("users", id);
		// Expiry is in seconds, thirty days (30 * 86400 s) from now, so the user counts as VIP
		// after the reload.
		long expire = System.currentTimeMillis() / 1000 + 30 * 86400;
		user.addProperty("coin", 150);
		user.addProperty("vip_expire", expire);
		user.addProperty("description", "每天练琴");
		JsonObject teacher = new JsonObject();
		teacher.addProperty("user_id", id);
		teacher.addProperty("teach_tags", "钢琴");
		TestServer.get().store().insert("teachers", teacher);
		assertFalse(account.isVip());

		account.reloadUserProperty();
		// The reloads answer asynchronously, so the test polls until the new values appear.
		Wait.until("the property and teacher summary", () -> account.userPropertyCoin() == 150 && account.isTeacher());
		// Allows the expiry read back to differ by up to 128 seconds.
		assertEquals(expire, account.userPropertyVipExpire(), 128f);
		assertTrue(account.isVip());

		account.reloadUserProfile();
		Wait.until("the profile", () -> "每天练琴".equals(account.loginUserDescription()));
	}

	@Test
	public void anEndedSessionLogsTheAccountOut() {
		int id = TestUsers.loginInApp("gone");
		AccountInfoManager account = AccountInfoManager.sharedManager();
		// Removing every session of this user ends its login on the server side.
		TestServer.get().store().delete("sessions", s -> s.get("user_id").getAsInt() == id);

		account.reloadUserProperty();
		Wait.until("the log-out", () -> !account.isUserLogined());
		assertEquals("", account.loginUserToken());
	}
}
