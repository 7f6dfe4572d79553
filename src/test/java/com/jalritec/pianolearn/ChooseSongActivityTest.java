/*
 * Tests the song chooser opened from the piano screen. A registered device first unlocks six
 * market songs through the test server. The list then shows the bundled asset files followed by
 * the unlocked songs, one page at a time. One test picks a song, chooses hand and mode, and
 * follows the result back into the piano screen. The other rates a song and searches the list.
 * Rows are read through the adapter, and every wait polls with LessonRun.until because the list
 * fills from server responses.
 */
package com.jalritec.pianolearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.market.SongPaidItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTestRunner;
import testing.LessonRun;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;

@RunWith(AppTestRunner.class)
public class ChooseSongActivityTest {

	/** The piano screen of a device whose user has unlocked the market's songs 1 to 6, 6 last. */
	private static PianoActivity withCollection(String device) {
		// The unlocks are posted straight to the server and not through the app, so the chooser
		// has to fetch them itself.
		PianoActivity piano = LessonRun.startRegistered(device);
		for (int song = 1; song <= 6; song++) {
			JsonObject unlock = new JsonObject();
			unlock.addProperty("userid", UserInfoKeeper.getUserId(piano));
			unlock.addProperty("songid", song);
			// Each unlock is posted under this device's user id with unlocktype 0.
			unlock.addProperty("unlocktype", 0);
			TestUsers.post("/piano/index.php/PianoFavor/unlockAsongConfirm", unlock, null);
		}
		return piano;
	}

	private static ChooseSongActivity open(PianoActivity piano) {
		// Screens.next returns the activity that the click started from the piano screen.
		LessonRun.click("chooseSong");
		return Screens.next(piano, ChooseSongActivity.class);
	}

	/** The rows' titles; Robolectric's asset list also names the files of asset folders, which Android's leaves out. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Null items and entries containing a slash are skipped, so only plain file names and
			// song titles are counted.
			if (item != null && !item.toString().contains("/")) {
				rows.add(item.toString());
			}
		}
		return rows;
	}

	@Test
	public void aSongOfTheCollectionIsPickedWithHandAndModeAndLoaded() {
		PianoActivity piano = withCollection("a1b2c3d4e5f60101");
		ChooseSongActivity choose = open(piano);
		ListView list = LessonRun.list(choose.getWindow().getDecorView());
		// Three bundled .mid files come first, then the first page of five unlocked songs. The
		// sixth song arrives only with the next page.
		LessonRun.until("the collection's first page", () -> rows(list).size() == 3 + 5);
		assertEquals(List.of("huanlesong.mid", "liangzhilaohu.mid", "xiaoxingxing.mid", "划船歌", "摇篮曲", "欢乐颂", "铃儿响叮当", "送别"), rows(list));
		// Pulling up loads the second page, which puts the sixth song at index 8, after the 3
		// files and 5 songs.
		choose.onPullUpToRefresh(null);
		LessonRun.until("the second page", () -> rows(list).size() == 3 + 6);
		assertEquals("茉莉花", rows(list).get(8));
		// The download counter of the song's server row, id 2, is read before the pick so the
		// increment can be checked afterwards.
		long downloads = TestServer.get().store().byId("piano_songs", 2).get("download_times").getAsLong();

		LessonRun.clickRow(list, "送别");
		LessonRun.until("the hand and mode", () -> testing.Views.latestDialog().contains("请选择模式"));
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the dialog and its negative button together give right hand and free mode, and
		// they close the chooser.
		Shadows.shadowOf(modes).clickOnItem(1);
		LessonRun.answer("请选择模式", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(choose.isFinishing());
		assertEquals(HandMode.right, MyApp.getHandMode());
		assertEquals(downloads + 1, TestServer.get().store().byId("piano_songs", 2).get("download_times").getAsLong());
		// The chooser's result is handed to the piano screen by hand: its result code and intent
		// are passed to receiveResult.
		Shadows.shadowOf(piano).receiveResult(choose.getIntent(), Shadows.shadowOf(choose).getResultCode(), Shadows.shadowOf(choose).getResultIntent());

		// The song loads asynchronously, and the note layer has to be attached before its prompt
		// and notes are read.
		LessonRun.until("the song on the staff", () -> piano.piano != null && piano.noteLayer != null && piano.noteLayer.getParent() != null);
		assertEquals("送别", piano.pianoKeyboard_WY.getPrompt().getText());
		assertEquals("送别", piano.noteLayer.getPrompt().getText());
		assertEquals(PianoMode.free, MyApp.getPianoMode());
		assertEquals(SceneMode.play, MyApp.getSceneMode());
		// The chosen song has 7 notes, and the lesson cards stay hidden while it is loaded.
		assertEquals(7, piano.piano.getNotes().size());
		assertTrue(!piano.lessonLayer.isVisible());
	}

	/**
	 * A fresh row view is built for the song, so the button reflects the adapter's current state.
	 */
	private static View rateButton(ListView list, String song) {
		return ((SongPaidItem) list.getAdapter().getView(LessonRun.row(list, song), null, list)).getButton();
	}

	@Test
	public void theCollectionIsSearchedAndASongRated() {
		PianoActivity piano = withCollection("a1b2c3d4e5f60102");
		ChooseSongActivity choose = open(piano);
		ListView list = LessonRun.list(choose.getWindow().getDecorView());
		LessonRun.until("the collection", () -> rows(list).size() == 8);

		// The row's button brings up its rating bar. Four stars and commit store a rating for song
		// 5 under this user.
		SongPaidItem row = (SongPaidItem) list.getAdapter().getView(LessonRun.row(list, "摇篮曲"), null, list);
		row.getButton().performClick();
		row.getRatingBar().setRating(4f);
		row.getCommit().performClick();
		LessonRun.until("the rating kept", () -> TestServer.get().store().first("piano_ratings",
				r -> r.get("user_id").getAsLong() == UserInfoKeeper.getUserId(piano)) != null);
		JsonObject rating = TestServer.get().store().first("piano_ratings", r -> r.get("user_id").getAsLong() == UserInfoKeeper.getUserId(piano));
		assertEquals(5, rating.get("song_id").getAsLong());
		assertEquals(4.0, rating.get("score").getAsDouble(), 0);
		// Once rated, the song's button is gone. Unrated unlocked songs keep theirs, and the
		// bundled files show none.
		LessonRun.until("no more rating for it", () -> rateButton(list, "摇篮曲").getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, rateButton(list, "欢乐颂").getVisibility());
		assertEquals(View.GONE, rateButton(list, "huanlesong.mid").getVisibility());

		// The search narrows the list to the one matching title. Back then restores all 8 rows,
		// and the screen stays open.
		LessonRun.search(choose, "花");
		LessonRun.until("the search", () -> rows(list).equals(List.of("茉莉花")));
		choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(8, rows(list).size());
	}
}
