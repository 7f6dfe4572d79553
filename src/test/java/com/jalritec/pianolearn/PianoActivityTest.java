/*
 * Plays through the piano screen's main flows against the test server: lesson credits, VIP gating,
 * the daily bonus, sharing, the apps list, the keyboard slider and exit. Credits are read both
 * from the server's piano_users row and from ScoreKeeper. synced waits until the two agree and are
 * positive before any earned amount is measured. Lessons are driven by tapping nodes through the
 * GL view and answering dialogs by their text, and each asynchronous step is awaited with
 * LessonRun.until. Each test uses its own device string, so each works on its own server row.
 */
package com.jalritec.pianolearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.google.ads.AdView;
import com.google.gson.JsonObject;
import com.jalritec.config.ServerSettings;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.market.VipActivity;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.widget.LessonView;
import com.jalritec.pianolearn.widget.VipTip;
import com.telvovo.pushdialog.PushDialogItem;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.StatusesAPI;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Slider;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.LessonRun;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PianoActivityTest {

	private static long serverScore(Context piano) {
		// Reads the score of this device's server row, looked up by the user id kept locally.
		return TestServer.get().store().byId("piano_users", UserInfoKeeper.getUserId(piano)).get("score").getAsLong();
	}

	/** Waits until the credits earned so far are on the server and in the app's account. */
	private static long synced(PianoActivity piano) {
		// Both the positive score and the equality are required. Otherwise a snapshot could miss
		// credits still in flight and throw off the before + earned sums below.
		LessonRun.until("the credits synced", () -> serverScore(piano) > 0 && ScoreKeeper.getScore(piano) == serverScore(piano));
		return serverScore(piano);
	}

	private static String totalLabel() {
		for (Label label : LessonRun.find(Director.getInstance().getRunningScene(), Label.class)) {
			// Matches the label starting with the total-credits prefix, and returns null until the
			// scene has one.
			if (label.getText().startsWith("总积分")) {
				return label.getText();
			}
		}
		return null;
	}

	private static List<LessonView> cards(PianoActivity piano) {
		return LessonRun.find(piano.lessonLayer, LessonView.class);
	}

	/** Plays the file the lesson is at, once the screen has loaded it; returns the song. */
	private static Piano playFile(PianoActivity piano, int learnId, Piano last, int wrongAt) {
		// Checking that the Piano differs from the last one tells a newly loaded file apart from
		// the one just played. A wrongAt of -1 plays without a wrong key.
		LessonRun.until("file " + learnId, () -> piano.lesson.getLearnId() == learnId && piano.piano != last && piano.noteLayer != null);
		return LessonRun.play(piano, wrongAt, 65);
	}

	@Test
	public void aFreeLessonIsLearntPractisedAndTestedForScore() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60002");
		long before = synced(piano);

		// Card 0 is the first free lesson. The tap goes through the GL view at the card's
		// position.
		LessonRun.tap(piano.mGLView, cards(piano).get(0));
		// learn: three one-note files; the keys to play are pointed out, the third ends the stage
		Piano song = null;
		for (int file = 0; file < 3; file++) {
			song = playFile(piano, file, song, -1);
			assertEquals(PianoMode.learn, MyApp.getPianoMode());
		}
		assertEquals(1, song.getNotes().size());
		// After learning there is one note with one pointer dot.
		assertEquals(1, song.dots.size());
		LessonRun.answer("基础学习完成，下面开始练习", DialogInterface.BUTTON_POSITIVE);
		// practice: a wrong key while the second note is due costs a point
		song = playFile(piano, 3, song, 1);
		LessonRun.answer("练习完成，下面开始测试", DialogInterface.BUTTON_POSITIVE);
		// test: no keys pointed out, ten points a note
		song = playFile(piano, 4, song, -1);
		assertEquals(PianoMode.free, MyApp.getPianoMode());
		LessonRun.answer("恭喜你，本课测试完成！", DialogInterface.BUTTON_POSITIVE);

		LessonRun.until("the lesson cards again", () -> piano.lessonLayer.isVisible() && piano.noteLayer.getParent() == null);
		// Three points for the learn files, five practice points less one for the wrong key, and
		// ten per test note. For example, a 5-note test gives 3 + 4 + 50 = 57.
		long earned = 3 + (5 - 1) + 10 * song.getNotes().size();
		LessonRun.until("the score on the server", () -> serverScore(piano) == before + earned);
		LessonRun.until("the total label", () -> ("总积分：" + (before + earned)).equals(totalLabel()));
	}

	@Test
	public void lessonSevenWithoutVipOpensTheVipOfferWhichStaysUnpaid() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60003");
		// Card index 6 is lesson seven, whose second label is hidden.
		assertFalse(LessonRun.find(cards(piano).get(6), Label.class).get(1).isVisible());

		LessonRun.tap(piano.mGLView, cards(piano).get(6));
		VipActivity vip = Screens.next(piano, VipActivity.class);
		assertTrue(Screens.text(vip).contains("开通VIP，解锁全部课程"));
		Views.find(vip.getWindow().getDecorView(), "开通VIP一年").performClick();

		// The payment never completes here, so the toast reports it unpaid and local VIP stays
		// off.
		assertEquals("支付未完成，未付款", ShadowToast.getTextOfLatestToast());
		assertFalse(VipKeepor.isVipPaid(piano));
		JsonObject isVip = new JsonObject();
		isVip.addProperty("userid", UserInfoKeeper.getUserId(piano));
		// The server's isVip answers this user with errorCode 5.
		assertEquals(5, TestUsers.post("/piano/index.php/PianoVip/isVip", isVip, null).get("errorCode").getAsInt());
		// A second tap opens the offer again and still loads no song.
		LessonRun.tap(piano.mGLView, cards(piano).get(6));
		Screens.next(piano, VipActivity.class);
		assertNull(piano.piano);

		// the tip over the cards takes a tap on its text only; one beside it reaches free lesson 2
		LessonRun.tap(piano.mGLView, LessonRun.find(piano.lessonLayer, VipTip.class).get(0).getChildren().get(0));
		Screens.next(piano, VipActivity.class);
		LessonRun.tap(piano.mGLView, cards(piano).get(1));
		LessonRun.until("lesson 2", () -> piano.piano != null && piano.piano.getFileName().startsWith("lesson2") && piano.noteLayer != null);
	}

	@Test
	public void vipOnTheServerUnlocksLessonSeven() {
		JsonObject device = new JsonObject();
		device.addProperty("name", "a1b2c3d4e5f60004");
		device.addProperty("password", "123456");
		// The device is registered by name on the server and given a VIP row that expires an hour
		// from now, in seconds since the epoch. Its id is then kept before the start, so the app
		// starts as this user.
		long id = TestUsers.post("/piano/index.php/PianoUser/registerMac", device, null).get("id").getAsLong();
		JsonObject vip = new JsonObject();
		vip.addProperty("user_id", id);
		vip.addProperty("type", 12);
		vip.addProperty("expire", System.currentTimeMillis() / 1000 + 3600);
		TestServer.get().store().insert("piano_vips", vip);
		UserInfoKeeper.setUserId(RuntimeEnvironment.getApplication(), id);

		PianoActivity piano = LessonRun.start("a1b2c3d4e5f60004");
		// VIP status comes from the server row, and once it is synced lesson seven loads a lesson7
		// file.
		LessonRun.until("VIP synced", () -> VipKeepor.isVipPaid(piano));
		LessonRun.tap(piano.mGLView, cards(piano).get(6));
		LessonRun.until("lesson 7", () -> piano.piano != null && piano.piano.getFileName().startsWith("lesson7"));
	}

	private static AdView ad(PianoActivity piano) {
		return LessonRun.view(piano.getWindow().getDecorView(), AdView.class);
	}

	@Test
	public void theDemoPlaysTheSongItselfThenAsksLearnOrPractice() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60005");
		long before = synced(piano);
		LessonRun.chooseSong(piano, "liangzhilaohu.mid", DialogInterface.BUTTON_POSITIVE);
		LessonRun.until("the song", () -> piano.piano != null && piano.noteLayer != null);
		Piano song = piano.piano;
		// The parent of key 60 is the keyboard node, whose scale and position show the zoom.
		Node keyboard = LessonRun.key(piano, 60).getParent();

		LessonRun.click("play");
		// the whole keyboard, unzoomed, while the piano plays every note itself
		assertEquals(1f, keyboard.getScaleX(), 0);
		assertEquals(0f, keyboard.getPositionX(), 0);
		// The demo scores 0. A positive answer to the mode question reloads the song in learn mode
		// with the keyboard zoomed back to KeyBoardOption.SCALE, and the server score is
		// unchanged.
		LessonRun.answer("本次得分：0", DialogInterface.BUTTON_POSITIVE);
		LessonRun.answer("请选择模式", DialogInterface.BUTTON_POSITIVE);

		LessonRun.until("the song again in learn mode", () -> piano.piano != song && piano.noteLayer != null);
		assertEquals(PianoMode.learn, MyApp.getPianoMode());
		assertEquals(KeyBoardOption.SCALE, keyboard.getScaleX(), 0);
		assertEquals(before, serverScore(piano));
	}

	@Test
	public void theFirstStartOfADayGivesABonusShownInTheTotal() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60006");
		LessonRun.until("the bonus", () -> Views.latestDialog().contains("恭喜你获得"));
		// Pulls the two-decimal bonus amount out of the dialog text.
		Matcher bonus = Pattern.compile("获得([0-9]+\\.[0-9]{2})积分").matcher(Views.latestDialog());
		assertTrue(bonus.find());
		long score = synced(piano);
		// the stored score truncates the bonus, which the dialog rounds to two places: 5666.998
		// is stored as 5666 and shown as 5667.00
		double shown = Double.parseDouble(bonus.group(1));
		assertTrue(bonus.group(1) + " for " + score, shown >= score && shown <= score + 1);
		LessonRun.until("the total label", () -> ("总积分：" + score).equals(totalLabel()));
		// The ad strip appears after start, and it has already issued a request.
		LessonRun.until("the banner strip", () -> ad(piano) != null);
		assertEquals(View.VISIBLE, ((View) ad(piano).getParent()).getVisibility());
		assertTrue(ad(piano).getLastRequest() != null);

		// another start the same day: no bonus; the next day's first start: a bonus again
		ShadowDialog.reset();
		LessonRun.start("a1b2c3d4e5f60006");
		LessonRun.until("the credits shown", () -> ("总积分：" + score).equals(totalLabel()));
		assertEquals("", Views.latestDialog());
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// The stored day is moved to the next day of the year, wrapping 365 to 1, so the next
		// start counts as a new day. For example, day 120 is stored as 121.
		piano.getSharedPreferences("com_jalritec_piano_coach_add_android", Context.MODE_PRIVATE).edit()
				.putInt("day", today % 365 + 1).commit();
		PianoActivity nextDay = LessonRun.start("a1b2c3d4e5f60006");
		LessonRun.until("the next day's bonus", () -> Views.latestDialog().contains("恭喜你获得"));
		LessonRun.until("more credits", () -> serverScore(nextDay) > score);
	}

	@Test
	public void sharingToWeiboGivesTheBonusOnce() throws Exception {
		// The share is posted with this identity's token, which is checked below.
		Weibo.setAuthorizedIdentity("1001", "weibo-token", "86400");
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60007");
		long before = synced(piano);
		// Earlier posted statuses are counted so the checks only look at the post made here.
		int posted = StatusesAPI.getPostedStatuses().size();

		LessonRun.click("gift");
		LessonRun.until("the share offer", () -> Views.latestDialog().contains("分享到新浪微博，获得5000积分"));
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		LessonRun.until("shared", () -> Views.latestDialog().contains("分享成功，获得5000积分"));
		List<StatusesAPI.PostedStatus> statuses = StatusesAPI.getPostedStatuses();
		StatusesAPI.PostedStatus status = statuses.get(statuses.size() - 1);
		assertEquals(posted + 1, statuses.size());
		assertEquals("weibo-token", status.token);
		String link = ServerSettings.url("/share/index.php/Index/share");
		assertTrue(status.text.startsWith(link));
		// Both the share page and the posted picture are fetched. A first byte of 0x89 matches the
		// start of the PNG signature.
		try (InputStream page = new URL(link).openStream(); InputStream picture = new URL(status.imageUrl).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("钢琴教练"));
			assertEquals(0x89, picture.read());
		}
		LessonRun.until("the bonus on the server", () -> serverScore(piano) == before + 5000);

		LessonRun.click("gift");
		LessonRun.until("the share offer", () -> Views.latestDialog().contains("分享到新浪微博"));
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// A second share is refused and posts nothing more.
		LessonRun.until("the refusal", () -> Views.latestDialog().contains("你已经分享过了"));
		assertEquals(posted + 1, StatusesAPI.getPostedStatuses().size());
	}

	@Test
	public void theFigureOpensTheServersMoreAppsList() {
		PianoActivity piano = LessonRun.start("a1b2c3d4e5f60008");
		// Tapping the figure node opens a dialog whose grid lists the apps the server returns.
		LessonRun.tap(piano.mGLView, piano.pianoKeyboard_WY.getPV());
		LessonRun.until("the apps", () -> grid() != null && grid().getAdapter() != null);
		GridView grid = grid();
		assertEquals(2, grid.getAdapter().getCount());
		PushDialogItem coach = (PushDialogItem) grid.getAdapter().getView(0, null, grid);
		PushDialogItem metronome = (PushDialogItem) grid.getAdapter().getView(1, null, grid);
		assertEquals("Piano Coach", coach.mTextView.getText().toString());
		assertEquals("Metronome", metronome.mTextView.getText().toString());
		LessonRun.until("the icon from the server", () -> metronome.mImageView.getDrawable() instanceof BitmapDrawable);

		metronome.performClick();
		// Tapping an entry starts ACTION_VIEW on that app's market details page.
		Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.metronome", store.getDataString());
	}

	private static GridView grid() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the grid inside the latest dialog, or null when no dialog has been shown.
		return dialog == null ? null : LessonRun.view(dialog.getWindow().getDecorView(), GridView.class);
	}

	@Test
	public void theSliderMovesTheZoomedKeyboardAndBackAsksBeforeExit() {
		PianoActivity piano = LessonRun.start("a1b2c3d4e5f60009");
		Slider slider = LessonRun.find(piano.pianoKeyboard_WY, Slider.class).get(0);
		Node keyboard = LessonRun.key(piano, 60).getParent();
		assertEquals(KeyBoardOption.SCALE, keyboard.getScaleX(), 0);
		float before = keyboard.getPositionX();

		// Tapping at 5% of the slider's length sets its value near 5.
		LessonRun.tap(piano.mGLView, slider, 0.05f);
		assertEquals(5f, slider.getValue(), 1f);
		// The keyboard moves by value percent of the extra width the zoom adds, width × (SCALE −
		// 1). For example, value 5, width 800 and SCALE 2 give −40.
		float shift = -slider.getValue() * 0.01f * piano.pianoKeyboard_WY.getWidth() * (KeyBoardOption.SCALE - 1);
		assertEquals(shift, keyboard.getPositionX(), 1f);
		assertEquals(KeyBoardOption.OFFSET, keyboard.getPositionX(), 0);
		assertTrue(keyboard.getPositionX() > before);

		// Back shows a confirm dialog and leaves the screen open until the dialog's positive
		// button is clicked.
		piano.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Views.latestDialog().contains("确定要退出吗？"));
		assertFalse(piano.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LessonRun.until("the screen closed", piano::isFinishing);
	}
}
