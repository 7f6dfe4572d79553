/*
 * Tests the cache policies of requests made through the JNI helper, reading each outcome from the
 * onRequest callbacks native code receives for that request id. A cached profile get keeps
 * returning the old description after a post changes it, until the always-server policy or a get
 * with caching off asks the server. A page whose work was deleted is answered from the cache only
 * when the cache-on-failure flag is added to the always-server flag. Otherwise the request fails.
 */
package com.eldetia.robospice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.config.ServerSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class RoboSpiceManagerTest {

	/**
	 * Cache policy flags passed to startGetRequest; they are separate bits, so they combine with
	 * |, e.g. ALWAYS_SERVER | CACHE_WHEN_FAIL is 72.
	 */
	private static final int CACHE_UNTIL_EXPIRY = 4;
	private static final int ALWAYS_SERVER = 8;
	private static final int CACHE_WHEN_FAIL = 64;

	/** Every answer native code got for the request id, once one came (and a moment for more). */
	private static List<NativeCalls.Call> answers(int id) {
		// After the first answer comes, a further half second passes, so that a second answer for
		// the same id would also be counted.
		Wait.until("the answer to " + id, () -> !of(id).isEmpty());
		long end = System.currentTimeMillis() + 500;
		Wait.until("later answers", () -> System.currentTimeMillis() > end);
		return of(id);
	}

	private static List<NativeCalls.Call> of(int id) {
		List<NativeCalls.Call> answers = new ArrayList<>();
		for (NativeCalls.Call call : NativeCalls.all()) {
			if (call.name.startsWith("onRequest") && call.args[0].equals(id)) {
				answers.add(call);
			}
		}
		return answers;
	}

	/** The one answer to the request: success with its body, or failure ("" then). */
	private static String body(int id) {
		List<NativeCalls.Call> answers = answers(id);
		// Exactly one answer is required; if not, the failure message lists all of them.
		assertEquals(answers.toString(), 1, answers.size());
		// A failure answer maps to "", so callers can compare it like a body.
		return answers.get(0).name.equals("onRequestSuccess") ? (String) answers.get(0).args[1] : "";
	}

	private static String description(int id) {
		return JsonParser.parseString(body(id)).getAsJsonObject().getAsJsonObject("user").get("description").getAsString();
	}

	@Test
	public void aFreshCachedGetIsServedFromTheCacheUntilThePolicyAsksTheServer() throws Exception {
		Game.start();
		JsonObject login = TestUsers.register("gamer");
		String user = login.getAsJsonObject("user").get("id").getAsString();
		String token = login.get("X-MEET-USER-TOKEN").getAsString();
		String profile = ServerSettings.url("/api/user/profile?userId=" + user);
		JsonObject post = new JsonObject();
		post.addProperty("userId", user);
		post.addProperty("description", "before");
		body(JniHelper.startPostRequest(ServerSettings.url("/api/user/modifyprofile"), post.toString(), "edit", user, token, "1.0", "2", "a1"));
		// This first cached get fills the cache with the description "before".
		assertEquals("before", description(JniHelper.startGetRequest(profile, true, CACHE_UNTIL_EXPIRY, "profile", user, token, "1.0", "2", 60f, "a2")));

		post.addProperty("description", "after");
		int posted = JniHelper.startPostRequest(ServerSettings.url("/api/user/modifyprofile"), post.toString(), "edit", user, token, "1.0", "2", "a3");
		JsonObject reply = JsonParser.parseString(body(posted)).getAsJsonObject();
		assertEquals(0, reply.get("errorCode").getAsInt());
		assertEquals("after", TestServer.get().store().byId("users", Long.parseLong(user)).get("description").getAsString());

		// The server now holds "after", yet the cache-until-expiry policy still answers "before"
		// from the cache.
		assertEquals("before", description(JniHelper.startGetRequest(profile, true, CACHE_UNTIL_EXPIRY, "profile", user, token, "1.0", "2", 60f, "a4")));
		assertEquals("after", description(JniHelper.startGetRequest(profile, ALWAYS_SERVER, 60, "profile", user, token, "1.0", "2", 60f, "a5")));
		// With false as the second argument the same policy reads the server's new value.
		assertEquals("after", description(JniHelper.startGetRequest(profile, false, CACHE_UNTIL_EXPIRY, "profile", user, token, "1.0", "2", 60f, "a6")));
	}

	@Test
	public void aFailedGetFallsBackToTheCacheOnlyWhenThePolicySaysSo() {
		Game.start();
		JsonObject work = new JsonObject();
		work.addProperty("user_id", 0);
		work.addProperty("title", "卡农");
		long id = TestServer.get().store().insert("musics", work).get("id").getAsLong();
		String page = ServerSettings.url("/web/music?id=" + id);
		// The page is fetched once with caching on, so a copy exists to fall back to.
		String shown = body(JniHelper.startGetRequest(page, true, ALWAYS_SERVER, "page", "", "", "1.0", "2", 60f, "b1"));
		assertTrue(shown.contains("卡农"));

		// Deleting the work makes the server's page for this id fail.
		TestServer.get().store().delete("musics", m -> m.get("id").getAsLong() == id);
		// With 72 = 8 | 64 the server is asked, fails, and the cached page comes back as a
		// success.
		assertEquals(shown, body(JniHelper.startGetRequest(page, true, ALWAYS_SERVER | CACHE_WHEN_FAIL, "page", "", "", "1.0", "2", 60f, "b2")));
		int failed = JniHelper.startGetRequest(page, true, ALWAYS_SERVER, "page", "", "", "1.0", "2", 60f, "b3");
		assertEquals("", body(failed));
		// The failure hands back the request id, the URL, the last argument "b3" and the "page"
		// argument, in that order.
		assertEquals(List.of(failed, page, "b3", "page"), List.of(of(failed).get(0).args));
	}
}
