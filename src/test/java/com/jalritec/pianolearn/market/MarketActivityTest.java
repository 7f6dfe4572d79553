/*
 * Runs the song market against the test server, from a freshly registered device account to buying
 * or failing to buy a song. open builds each test's starting state: it registers the device, sets
 * 6000 credits on the server, stores the user id locally, then opens the market from the piano
 * screen. pages, names and serverScore read the screen and the server store. The market's list
 * pages are taken by position: 0 is the hot songs, 1 the song types, and 2 the song list that type
 * choices and searches fill.
 */
package com.jalritec.pianolearn.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jalritec.config.ServerSettings;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoActivity;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.market.mode.Song;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.LessonRun;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;

@RunWith(AppTestRunner.class)
public class MarketActivityTest {

	/** The market opened from the piano screen of a device account holding 6000 credits, started before today. */
	private static MarketActivity open(String device) {
		// The device is registered by name and password, and the id the server returns is used for
		// both the credit update and the local user id.
		JsonObject mac = new JsonObject();
		mac.addProperty("name", device);
		mac.addProperty("password", "123456");
		long id = TestUsers.post("/piano/index.php/PianoUser/registerMac", mac, null).get("id").getAsLong();
		// A score of 6000 lies between the two prices the tests meet: 5000 can be paid and 10000
		// cannot.
		JsonObject credits = new JsonObject();
		credits.addProperty("userid", id);
		credits.addProperty("score", 6000);
		TestUsers.post("/piano/index.php/PianoUser/updateUserScore", credits, null);
		Context app = RuntimeEnvironment.getApplication();
		// The app acts as this user because the id is stored on the device before any screen
		// starts.
		UserInfoKeeper.setUserId(app, id);
		// commit writes the preference values synchronously, so they are already in place when
		// LessonRun.start opens the piano screen below.
		app.getSharedPreferences("com_jalritec_piano_coach_add_android", Context.MODE_PRIVATE).edit().putInt("num", 3)
				.putInt("day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
		PianoActivity piano = LessonRun.start(device);
		// Polling ScoreKeeper until it reads 6000 means the market opens only once the credits
		// have reached the device.
		LessonRun.until("the credits", () -> ScoreKeeper.getScore(piano) == 6000);
		LessonRun.click("market");
		return Screens.next(piano, MarketActivity.class);
	}

	private static List<ListView> pages(MarketActivity market) {
		// Collects every ListView under the market's decor view in the order LessonRun.views finds
		// them, which is the order the tests index.
		return LessonRun.views(market.getWindow().getDecorView(), ListView.class);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only Song items are counted, so adapter rows of any other type are skipped.
			if (item instanceof Song) {
				names.add(((Song) item).getName());
			}
		}
		return names;
	}

	private static long serverScore(long id) {
		// The score is read from the server's piano_users row, so a purchase is checked where it
		// is recorded rather than on the device.
		return TestServer.get().store().byId("piano_users", id).get("score").getAsLong();
	}

	@Test
	public void aSongIsFoundPreviewedBoughtWithCreditsAndPlayed() {
		MarketActivity market = open("a1b2c3d4e5f60201");
		long user = UserInfoKeeper.getUserId(market);
		List<ListView> pages = pages(market);
		ListView hot = pages.get(0);
		LessonRun.until("the hot songs", () -> names(hot).size() == 5);
		// The store's songs are sorted by download_times, highest first, and the top hot row must
		// be the most downloaded song.
		List<JsonObject> byDownloads = TestServer.get().store().all("piano_songs");
		byDownloads.sort(Comparator.comparingLong((JsonObject s) -> s.get("download_times").getAsLong()).reversed());
		assertEquals(byDownloads.get(0).get("name").getAsString(), names(hot).get(0));

		ListView types = pages.get(1);
		// At least three type rows must be loaded before a type can be tapped.
		LessonRun.until("the types", () -> types.getAdapter().getCount() >= 3);
		LessonRun.clickRow(types, "民歌");
		ListView songs = pages.get(2);
		// Choosing the folk type fills page 2 with exactly these two songs, in this order.
		LessonRun.until("the folk songs", () -> names(songs).equals(List.of("茉莉花", "送别")));

		// The row for 送别 is built straight from the adapter, which gives the SongItem whose price
		// label and listen button are checked.
		SongItem row = (SongItem) songs.getAdapter().getView(LessonRun.row(songs, "送别"), null, songs);
		assertEquals("5000积分", row.getPrice().getText().toString());
		// Tapping listen starts the app-wide player on the song's MIDI address on the server.
		row.getListen().performClick();
		assertEquals(ServerSettings.url("/market/songbie.mid"), MyApp.getInstance().player.getCurrentUrl());

		// Tapping the row asks for confirmation of a 5000-credit purchase against the 6000 held.
		// After yes, a mode dialog is answered and the market closes.
		LessonRun.clickRow(songs, "送别");
		LessonRun.answer("购买《送别》需要5000积分，你现有6000积分。", DialogInterface.BUTTON_POSITIVE);
		LessonRun.answer("请选择模式", DialogInterface.BUTTON_POSITIVE);
		assertTrue(market.isFinishing());
		// 6000 − 5000 leaves 1000 on the server.
		assertEquals(1000, serverScore(user));
		// The piano_favors row for this user and song id 2 is polled rather than asserted at once.
		LessonRun.until("the song unlocked", () -> TestServer.get().store().first("piano_favors",
				f -> f.get("user_id").getAsLong() == user && f.get("song_id").getAsLong() == 2) != null);
		// The result intent returns the song's MIDI bytes under MidiDataID and its title under
		// MidiTitleID.
		assertTrue(Shadows.shadowOf(market).getResultIntent().getByteArrayExtra("MidiDataID").length > 6);
		assertEquals("送别", Shadows.shadowOf(market).getResultIntent().getStringExtra("MidiTitleID"));
	}

	@Test
	public void aSearchFindsASongTooDearForTheCredits() {
		MarketActivity market = open("a1b2c3d4e5f60202");
		long user = UserInfoKeeper.getUserId(market);
		LessonRun.search(market, "颂");
		ListView songs = pages(market).get(2);
		LessonRun.until("the search", () -> names(songs).equals(List.of("欢乐颂")));

		LessonRun.clickRow(songs, "欢乐颂");
		// The dialog compares 10000 with 6000. Its positive button buys nothing: the toast reads
		// 6000<10000, the score stays at 6000, no favor row is added and the market stays open.
		LessonRun.answer("需要10000积分，你现有6000积分", DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("6000<10000"));
		assertEquals(6000, serverScore(user));
		assertNull(TestServer.get().store().first("piano_favors", f -> f.get("user_id").getAsLong() == user));
		assertTrue(!market.isFinishing());
	}
}
