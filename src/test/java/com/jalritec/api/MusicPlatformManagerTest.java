/*
 * Checks the Java side that the native game calls through JniHelper, under the app's test runner,
 * and what comes back to the game or which Android screen starts. One test fills the IM message
 * store and follows the unread count. That count does not come back as the call's return value. It
 * reaches the game later as an onUnreadMsg native call. The other test fires each navigation call
 * in turn and reads the next started activity after each one. Both tests start the game first, and
 * opened reads started activities from that game's shadow.
 */
package com.jalritec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.eldetia.jni.JniHelper;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;
import testing.Game;

@RunWith(AppTestRunner.class)
public class MusicPlatformManagerTest {

	/** The screen the game's last call opened, which must be of that class. */
	private static Intent opened(AppActivity game, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each navigation call has to be
		// checked right after it, or the queued intents and the expected classes fall out of step.
		Intent intent = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void unreadMessagesInTheImStoreReachTheGameLater() throws Exception {
		Game.start();
		// The account number is unique to each run because it comes from nanoTime.
		AccountInfoManager.sharedManager().saveUserRonglianVoipAccount("9" + System.nanoTime());
		CCPSqliteManager.getInstance().destroy();
		CCPSqliteManager im = CCPSqliteManager.getInstance();
		// There are three messages across two sessions. Once the two in session 80001 are marked
		// read, one is left, which gives the 3 and then 1 that the assertions expect.
		String[][] sent = {{"m1", "80001"}, {"m2", "80001"}, {"m3", "80002"}};
		for (String[] message : sent) {
			im.insertIMMessage(new IMChatMessageDetail(message[0], message[1], 1, message[1], 0, 1, "2024-05-01 10:00:00",
					"2024-05-01 10:00:01", "{\"msg_type\":0}", "你好", null, null, null));
		}

		// The call returns 0 at once. The real count arrives later as the first argument of an
		// onUnreadMsg call to the game.
		assertEquals(0, JniHelper.getUnreadMsgNum());
		assertEquals(3, Game.await("onUnreadMsg").args[0]);
		im.updateIMMessageUnreadStatusToReadBySessionId("80001", 1);
		// The recorded native calls are cleared so the await below sees the new onUnreadMsg and
		// not the earlier one carrying 3.
		NativeCalls.clear();
		JniHelper.getUnreadMsgNum();
		assertEquals(1, Game.await("onUnreadMsg").args[0]);
	}

	@Test
	public void theGameOpensThePlatformsScreens() {
		AppActivity game = Game.start();
		// The home and music pages both land on MainActivity, so only the class is checked for
		// them.
		JniHelper.transToHomePage();
		opened(game, MainActivity.class);
		JniHelper.transToMusicPage();
		opened(game, MainActivity.class);
		JniHelper.transToPurchasePage();
		opened(game, PFInsertCoinActivity.class);
		JniHelper.transToPFShop();
		opened(game, PFConvertActivity.class);
		JniHelper.transToPersonalCenter(42);
		// The default of 0 makes a missing user id extra fail the check against 42.
		assertEquals(42, opened(game, PersonalInfoActivity.class).getIntExtra(PersonalInfoActivity.INTENT_PARAM_USERID, 0));
		JniHelper.toMusicScoreSearch();
		Intent search = opened(game, SoupuActivity.class);
		// Score search opens SoupuActivity on the music web server's search path, with the menu
		// option switched off.
		assertEquals(AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/Pu/search", search.getStringExtra(WebViewActivity.INTENT_PARAM_URL));
		assertFalse(((WebViewActivity.PFWebOption) search.getSerializableExtra(WebViewActivity.INTENT_PARAM_OPTION)).isMenuAble());
		JniHelper.transToPFPublish("/sdcard/take.wav", "/sdcard/take.xml", 95);
		Intent publish = opened(game, PFRecordDisplayActivity.class);
		// The record path loses its .wav ending, while the XML path and the duration pass through
		// unchanged, and from is 1.
		assertEquals("/sdcard/take", publish.getStringExtra("record_path"));
		assertEquals("/sdcard/take.xml", publish.getStringExtra("xml_path"));
		assertEquals(95L, publish.getLongExtra("duration", 0));
		assertEquals(1, publish.getIntExtra("from", 0));
	}
}
