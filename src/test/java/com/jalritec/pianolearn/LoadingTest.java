/*
 * Checks what a first start of the piano screen leaves behind. Loading's soundsMap holds 88
 * samples, and the device is registered on the test server under its MAC and kept locally. Seven
 * lesson cards are titled in order from the piano_lesson_item string array. Each card's second
 * label is visible on the first six cards and hidden on the seventh.
 */
package com.jalritec.pianolearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.widget.LessonView;
import com.wiyun.engine.nodes.Label;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import testing.AppTestRunner;
import testing.LessonRun;
import testing.TestServer;

@RunWith(AppTestRunner.class)
public class LoadingTest {

	@Test
	public void startLoadsTheSamplesRegistersTheDeviceAndShowsTheLessonCards() {
		PianoActivity piano = LessonRun.startRegistered("a1b2c3d4e5f60001");

		// Loading has filled its static soundsMap with 88 entries by the time startRegistered
		// returns.
		assertEquals(88, Loading.soundsMap.size());
		long id = UserInfoKeeper.getUserId(piano);
		// The server row is found through the user id the app keeps locally.
		JsonObject device = TestServer.get().store().byId("piano_users", id);
		assertEquals("a1b2c3d4e5f60001", device.get("mac").getAsString());
		assertEquals("a1b2c3d4e5f60001", UserInfoKeeper.getUserMac(piano));
		List<LessonView> cards = LessonRun.find(piano.lessonLayer, LessonView.class);
		assertEquals(7, cards.size());
		String[] titles = piano.getResources().getStringArray(R.array.piano_lesson_item);
		for (int i = 0; i < 7; i++) {
			List<Label> labels = LessonRun.find(cards.get(i), Label.class);
			assertEquals(titles[i], labels.get(0).getText());
			// Only card index 6, lesson seven, has its second label hidden.
			assertEquals(i < 6, labels.get(1).isVisible());
		}
		assertTrue(piano.lessonLayer.isVisible());
	}
}
