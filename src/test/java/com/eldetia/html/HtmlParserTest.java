/*
 * Drives the HTML parse through the game's JNI helper against the test server and reads the
 * outcome from the callback native code receives. A work's share page yields its title, a
 * description text, its creation time and a picture URL. An unreachable host or an unknown work id
 * yields a failure callback and no parsed result.
 */
package com.eldetia.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.jalritec.config.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;
import testing.TestServer;
import testing.TestUsers;

@RunWith(AppTestRunner.class)
public class HtmlParserTest {

	@Test
	public void aWorksSharePageGivesItsTitleTextDateAndPicture() {
		Game.start();
		JsonObject author = TestUsers.register("poet").getAsJsonObject("user");
		JsonObject work = new JsonObject();
		work.add("user_id", author.get("id"));
		work.addProperty("title", "小星星变奏曲");
		work.addProperty("duration", "01:05");
		work.addProperty("img", 7);
		work = TestServer.get().store().insert("musics", work);
		JniHelper.parseHtml(ServerSettings.url("/web/music?id=" + work.get("id")));

		Object[] parsed = Game.await("onHtmlParsed").args;
		// The description joins the title, the author's nickname, the duration and the creation
		// time; the picture URL is built from the work's img id 7.
		assertArrayEquals(new Object[] {"小星星变奏曲", "小星星变奏曲 " + author.get("nickname").getAsString() + " 的作品 · 时长 01:05 "
				+ work.get("create_time").getAsString(), work.get("create_time").getAsString(), ServerSettings.url("/files/img?id=7")}, parsed);
	}

	@Test
	public void anUnreachablePageOrAMissingWorkFails() {
		Game.start();
		// No server is expected to listen on port 1 of the loopback address, so this page cannot
		// be fetched.
		JniHelper.parseHtml("http://127.0.0.1:1/");
		Game.await("onHtmlParseFailed");

		// Clearing the recorded native calls means the next await and the null check see only the
		// second parse's callbacks.
		NativeCalls.clear();
		JniHelper.parseHtml(ServerSettings.url("/web/music?id=999999"));
		Game.await("onHtmlParseFailed");
		assertNull(Game.find("onHtmlParsed"));
	}
}
