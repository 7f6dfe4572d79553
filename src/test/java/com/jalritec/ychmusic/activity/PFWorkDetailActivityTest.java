/*
 * Robolectric tests of the work detail screen, run against the test server with users and works
 * made by helpers. open() builds the screen from the intent the lists use, moves the main looper
 * past the list's delayed load, then waits for the work's title. The first test checks what the
 * screen shows, then drives the downloaded audio, the tone buttons and the stave button in that
 * order. The other two tests check that a like from the screen is counted and broadcast once, and
 * that a repeated like on the server endpoint takes the like back.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFDateFormat;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.time.Duration;

import com.jalritec.config.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFWorkDetailActivityTest {

	/** The detail of the work, opened as the lists open it, once it shows. */
	static PFWorkDetailActivity open(JsonObject music) {
		// setup() takes the activity through create, start and resume; the "0" and the work's id
		// are what createIntent gets from the lists.
		PFWorkDetailActivity screen = Robolectric.buildActivity(PFWorkDetailActivity.class,
				PFWorkDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "0", music.get("id").getAsInt())).setup().get();
		// the clock moves only past the list's delayed first load, so a started audio stays playing
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.LIST_DELAY_LOAD_TIME + 50));
		// Wait.until polls until the whole window's text holds the title, so the work's data has
		// arrived before any assertion runs.
		Wait.until("the work", () -> Views.text(screen.getWindow().getDecorView()).contains(music.get("title").getAsString()));
		return screen;
	}

	/**
	 * Finds the tone button that holds the given label.
	 */
	private static PFCDStyleButton tone(View screen, String name) {
		View view = Views.find(screen, name);
		// The label sits inside the tone button, so climbing parents stops at the nearest
		// PFCDStyleButton around it.
		while (!(view instanceof PFCDStyleButton)) {
			view = (View) view.getParent();
		}
		return (PFCDStyleButton) view;
	}

	@Test
	public void showsAWorkAndPlaysItsAudioAndTones() {
		JsonObject author = TestUsers.register("pianist");
		JsonObject music = TestWorks.publish(author, "月光");
		TestUsers.loginInApp("listener");
		PFWorkDetailActivity screen = open(music);
		View window = screen.getWindow().getDecorView();

		String nickname = author.getAsJsonObject("user").get("nickname").getAsString();
		assertTrue(Views.text(window).contains(nickname));
		assertTrue(Views.text(window).contains(PFDateFormat.getTime(music.get("create_time").getAsString())));
		// The work was only just published, so its like and comment counts both show "0".
		assertEquals("0", Views.text(screen.findViewById(R.id.like_text)).trim());
		assertEquals("0", Views.text(screen.findViewById(R.id.comment_text)).trim());

		// the audio is downloaded, kept under the MD5 of its URL, and plays by itself (the list's
		// animations move the test clock on, so it may have played to its end already); a tap on
		// the stopped button plays it again
		AudioPlayButton play = (AudioPlayButton) screen.findViewById(R.id.player);
		String url = PFInterface.attachmentDownloadUrlNoSize(music.get("audio").getAsString());
		// Both the URL and the prepared flag must match, so a player still preparing this track,
		// or holding another one, keeps the wait going.
		Wait.until("playing", () -> url.equals(MusicApplication.player.getCurrentUrl()) && MusicApplication.player.prepared);
		// The cached file must be as long as the 1000 ms WAV from TestWorks.wav(1000), which shows
		// the whole download was written.
		assertEquals(TestWorks.wav(1000).length, screen.getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url)).length());
		if (play.currentState == AudioPlayButton.STATE_STOP) {
			play.performClick();
		}
		Wait.until("playing", () -> play.currentState == AudioPlayButton.STATE_PLAYING);
		assertTrue(MusicApplication.player.isPlaying());
		// A tap while playing stops the shared player, which the next two lines check.
		play.performClick();
		Wait.until("stopped", () -> play.currentState == AudioPlayButton.STATE_STOP);
		assertFalse(MusicApplication.player.isPlaying());

		// the tones that cover the score's notes; a free one plays, a VIP one is refused
		Wait.until("the tones", () -> Views.find(window, "小提琴") != null);
		PFCDStyleButton piano = tone(window, "钢琴");
		piano.findViewById(R.id.button).performClick();
		Wait.until("the piano tone", () -> piano.getState() == PFCDStyleButton.CDState.STATE_PLAYING);
		// A playing tone has its sound file on disk, and that file must not be empty.
		assertTrue(new File(piano.getFile()).length() > 0);
		tone(window, "小提琴").findViewById(R.id.button).performClick();
		// The violin tone is refused with a dialog asking to buy membership, and it does not play.
		assertTrue(Views.latestDialog().contains("购买会员才可以收听"));

		// the stave of the work
		screen.findViewById(R.id.view_stave_button).performClick();
		// getNextStartedActivity removes the intent from the queue, so each started screen is read
		// only once.
		Intent stave = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(PFViewRecordStaveActivity.class.getName(), stave.getComponent().getClassName());
		// The stave screen gets the download URL of the work's digital_audio attachment as its
		// file path.
		assertEquals(PFInterface.attachmentDownloadUrlWithNoSize(music.get("digital_audio").getAsInt()), stave.getStringExtra("filePath"));
	}

	@Test
	public void likesAWorkOnce() {
		JsonObject music = TestWorks.publish(TestUsers.register("singer"), "春");
		// loginInApp returns the id of the signed-in user, which the store query at the end
		// matches on.
		int fan = TestUsers.loginInApp("fan");
		PFWorkDetailActivity screen = open(music);

		screen.findViewById(R.id.like_button).performClick();
		Wait.until("the like", () -> "1".equals(Views.text(screen.findViewById(R.id.like_text)).trim()));
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		Intent liked = null;
		// The loop keeps the last like_work broadcast sent, so this checks the most recent one.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			liked = "like_work".equals(sent.getAction()) ? sent : liked;
		}
		assertNotNull(liked);
		assertEquals(music.get("id").getAsString(), liked.getStringExtra("id"));
		assertTrue(liked.getBooleanExtra("liked", false));

		// a second tap sends nothing: the work stays liked once
		screen.findViewById(R.id.like_button).performClick();
		// One second of looper time lets any request from the second tap finish before the store
		// is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Exactly one like row for this user and work shows that the second tap added nothing.
		assertEquals(1, TestServer.get().store().where("music_likes",
				l -> l.get("user_id").getAsInt() == fan && l.get("music_id").getAsInt() == music.get("id").getAsInt()).size());
	}

	@Test
	public void likingAgainOnTheServerTakesTheLikeBack() {
		JsonObject fan = TestUsers.register("fan");
		JsonObject body = new JsonObject();
		body.add("userId", fan.getAsJsonObject("user").get("id"));
		body.add("musicId", TestWorks.publish(TestUsers.register("singer"), "夏").get("id"));

		// The same body posted twice toggles the like, from 1 to 0; with no login the server
		// answers with error code 12.
		assertEquals(1, TestUsers.post("/api/music/like", body, fan).get("likeNum").getAsInt());
		assertEquals(0, TestUsers.post("/api/music/like", body, fan).get("likeNum").getAsInt());
		assertEquals(12, TestUsers.post("/api/music/like", body, null).get("errorCode").getAsInt());
	}
}
