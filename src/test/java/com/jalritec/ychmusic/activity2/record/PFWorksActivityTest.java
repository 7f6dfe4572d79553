/*
 * Checks the works screen, which lists a user's published works in one tab and locally kept
 * recordings in another. `keep` inserts local rows straight through the works content provider.
 * The first test then reaches the screen from the game's music page, deletes one kept work through
 * its swipe menu, and checks both the list and the provider. The second test tears the screen down
 * before its lists can load and then runs the pending main-looper work, to check that late loads
 * do not crash.
 */
package com.jalritec.ychmusic.activity2.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFWorksActivityTest {

	/**
	 * Writes a works row directly, skipping the recording screen; the file paths point at files
	 * that are never created.
	 */
	private static void keep(int user, String name) {
		ContentValues work = new ContentValues();
		work.put("NAME", name);
		work.put("WAV_PATH", "/data/" + name + ".wav");
		work.put("XML_PATH", "/data/" + name + ".xml");
		work.put("USER_ID", user);
		work.put("DATECREATED", PFDateFormat.getDateCreate());
		work.put("DURATION", 1000);
		work.put("INSTRUMENT", "");
		work.put("STAVETYPE", "analog");
		RuntimeEnvironment.getApplication().getContentResolver().insert(PFWork.Work.CONTENT_URI, work);
	}

	@Test
	public void showsOnesPublishedAndKeptWorksAndDeletesAKeptOne() throws Exception {
		JsonObject me = TestUsers.registerInApp("me");
		int id = me.getAsJsonObject("user").get("id").getAsInt();
		// The published work lives on the test server, while the two kept works below exist only
		// in the local provider, so each tab has its own source.
		TestWorks.publish(me, "发布的歌");
		keep(id, "录音一");
		keep(id, "录音二");
		// the game's music page, then its 作品 button
		AppActivity game = Game.start();
		JniHelper.transToMusicPage();
		MainActivity main = Screens.next(game, MainActivity.class);
		main.findViewById(R.id.btn2works).performClick();
		PFWorksActivity screen = Screens.next(main, PFWorksActivity.class);
		// Both tabs load asynchronously, so the test waits until a title from each has appeared.
		Wait.ticking("both tabs", () -> Screens.text(screen).contains("发布的歌") && Screens.text(screen).contains("录音二"));

		PFLocalWorksFragment local = null;
		for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
			// Keeps the last local-works fragment it finds; if there is none, `local` stays null
			// and the next line fails.
			local = tab instanceof PFLocalWorksFragment ? (PFLocalWorksFragment) tab : local;
		}
		SwipeMenuListView list = ((PullToRefreshMenuListView) local.getView().findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Row 0 must be "录音二", the work kept last, because deleting it is what the test checks
		// next.
		assertTrue(list.openMenu(0));
		Views.find(list, "删除").performClick();
		Wait.until("the deletion", () -> !Screens.text(screen).contains("录音二"));
		assertTrue(Screens.text(screen).contains("录音一"));
		// The query has no user filter, so exactly one row must remain in the provider.
		try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(PFWork.Work.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals("录音一", rows.getString(rows.getColumnIndex("NAME")));
		}
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aScreenLeftBeforeItsListsLoadCausesNoCrash() {
		int id = TestUsers.loginInApp("me");
		Robolectric.buildActivity(PFWorksActivity.class, PFWorksActivity.createActivity(RuntimeEnvironment.getApplication(), id, "me"))
				.setup().pause().stop().destroy();
		// Runs a second of queued main-thread work after `destroy()`, so any list callback that
		// arrives late hits the destroyed screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
