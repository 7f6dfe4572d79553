/*
 * Checks that requests made through the JNI helper act for the user logged into the app. A post
 * carrying a wrong token gets error code 12 and changes nothing on the server. The same post with
 * the helper's token sets the price, which a following get reads back. Replies reach native code
 * as onRequest callbacks keyed by the request id.
 */
package com.eldetia.jni;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.config.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class JniHelperRequestsTest {

	/** The reply native code got for the request id. */
	private static JsonObject reply(int request) {
		// Polls until some onRequest callback for the id exists, requires it to be a success and
		// parses its second argument, the body, as JSON.
		Wait.until("the reply to " + request, () -> answer(request) != null);
		assertEquals("onRequestSuccess", answer(request).name);
		return JsonParser.parseString((String) answer(request).args[1]).getAsJsonObject();
	}

	private static NativeCalls.Call answer(int request) {
		for (NativeCalls.Call call : NativeCalls.all()) {
			// args[0] is the id that startPostRequest or startGetRequest returned; the first
			// matching call is taken.
			if (call.name.startsWith("onRequest") && call.args[0].equals(request)) {
				return call;
			}
		}
		return null;
	}

	@Test
	public void theGameActsForThePlatformsLoggedInUserOnly() {
		int id = TestUsers.loginInApp("gamer");
		Game.start();
		String user = String.valueOf(JniHelper.getUserId());
		JsonObject price = new JsonObject();
		price.addProperty("userId", id);
		price.addProperty("callPrice", 1);

		String url = ServerSettings.url("/api/user/modifyproperty");
		assertEquals(12, reply(JniHelper.startPostRequest(url, price.toString(), "price", user, "stale", "1.0", "3", "p1")).get("errorCode").getAsInt());
		// The server's row still holds 0, so the rejected post was not applied.
		assertEquals(0, TestServer.get().store().byId("users", id).get("call_price").getAsInt());

		assertEquals(0, reply(JniHelper.startPostRequest(url, price.toString(), "price", user, JniHelper.getUserToken(), "1.0", "3", "p2")).get("errorCode").getAsInt());
		JsonObject property = reply(JniHelper.startGetRequest(ServerSettings.url("/api/user/property?userId=" + id), false, 1, "property",
				user, JniHelper.getUserToken(), "1.0", "3", 0f, "p3")).getAsJsonObject("userProperty");
		assertEquals(1, property.get("call_price").getAsInt());
	}
}
