/*
 * A Robolectric test of the screen that lists one user's works and returns the picked one. It
 * publishes two works by the author and one by someone else, opens the list as a logged-in friend,
 * and checks the order, the filter and the result sent back.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFWorksActivityTest {

	@Test
	public void listsAUsersWorksAndHandsOneBackToShare() {
		JsonObject author = TestUsers.register("drummer");
		TestWorks.publish(author, "鼓点");
		JsonObject newest = TestWorks.publish(author, "节拍");
		TestWorks.publish(TestUsers.register("other"), "别人的歌");
		int friend = TestUsers.loginInApp("friend");
		PFWorksActivity screen = Robolectric.buildActivity(PFWorksActivity.class, PFWorksActivity.createActivity(RuntimeEnvironment.getApplication(),
				author.getAsJsonObject("user").get("id").getAsInt(), "drummer", friend)).setup().get();
		// Wait.ticking keeps moving the clock while it waits, which lets the list's delayed load
		// run.
		Wait.ticking("the user's works", () -> Screens.text(screen).contains("鼓点"));
		String text = Screens.text(screen);
		// The work published last comes first in the list.
		assertTrue(text.indexOf("节拍") < text.indexOf("鼓点"));
		assertTrue(!text.contains("别人的歌"));

		View item = Views.find(screen.getWindow().getDecorView(), "节拍");
		// Climb from the title to the list item, which is the nearest ancestor holding a cover
		// view.
		while (item.findViewById(R.id.cover) == null) {
			item = (View) item.getParent();
		}
		item.findViewById(R.id.cover).performClick();
		// A tap on the cover finishes the screen with RESULT_OK and the work's id under
		// share_music_id.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		assertEquals(newest.get("id").getAsString(), Shadows.shadowOf(screen).getResultIntent().getStringExtra("share_music_id"));
	}
}
