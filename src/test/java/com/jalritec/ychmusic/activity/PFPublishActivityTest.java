/*
 * Follows one recording from its display screen through publishing. The test logs a user in, opens
 * the record display with a ready-made recording, moves to the publish screen and tries to publish
 * first without a cover, then with a picked picture and a title. The picker's answer is fed back
 * through Robolectric's result delivery. The published work is then checked in the test server's
 * store, down to its audio, score and image attachments and the image size kept.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFPublishActivityTest {

	@Test
	public void publishesARecordingWithItsScoreAndCover() throws Exception {
		int user = TestUsers.loginInApp("composer");
		PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class, PFRecordDisplayActivityTest.recording()).setup().get();
		display.findViewById(R.id.btn2publish).performClick();
		// Screens.next turns the intent the display screen just started into the running publish
		// screen.
		PFPublishActivity screen = Screens.next(display, PFPublishActivity.class);
		PFHeader header = (PFHeader) screen.findViewById(R.id.publish_work_header);

		// a work needs a picture
		header.getmRightBtn().performClick();
		// Publishing with no picture is refused on the screen itself, so the toast is read at
		// once.
		assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());

		// the picture picker answers, as Android hands its result back, with a camera-sized picture
		File cover = new File(screen.getCacheDir(), "cover.png");
		// Writes a blank 2400 by 2400 ARGB picture as PNG into the screen's cache directory.
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(2400, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		// The picker's launch is cleared from the started-activity queue so that the later peek
		// finds only the work's detail screen.
		Shadows.shadowOf(screen).clearNextStartedActivities();
		// The result goes back against the same intent the screen launched, with code 100 and a
		// one-element paths list holding the PNG's path.
		Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("code", 100).putStringArrayListExtra("paths", new ArrayList<>(Collections.singletonList(cover.getPath()))));
		// Compressing the picture shows a dialog; its closing marks the picture as ready to
		// publish.
		Wait.until("the compressed picture", () -> !ShadowDialog.getLatestDialog().isShowing());

		((EditText) screen.findViewById(R.id.work_edit)).setText("第一首");
		header.getmRightBtn().performClick();
		Wait.until("the work's detail", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		Intent detail = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(PFWorkDetailActivity.class.getName(), detail.getComponent().getClassName());

		Store store = TestServer.get().store();
		JsonObject music = store.byId("musics", detail.getIntExtra("musicId", 0));
		assertEquals(user, music.get("user_id").getAsInt());
		assertEquals("第一首", music.get("title").getAsString());
		assertEquals(1500, music.get("duration").getAsInt());
		assertEquals("analog", music.get("stave_type").getAsString());
		// The audio attachment must be 16000 * 3 / 2 = 24000 bytes of samples plus the 44-byte
		// header of a plain WAV file, 24044 bytes in all.
		assertEquals(16000 * 3 / 2 + 44, store.byId("attachments", music.get("audio").getAsLong()).get("size").getAsInt());
		assertEquals("audio/wav", store.byId("attachments", music.get("audio").getAsLong()).get("mime").getAsString());
		assertEquals(testing.TestWorks.SCORE.getBytes(StandardCharsets.UTF_8).length,
				store.byId("attachments", music.get("digital_audio").getAsLong()).get("size").getAsInt());
		// Only a non-empty cover is required, since the compressed picture's byte count is not
		// fixed.
		assertTrue(store.byId("attachments", music.get("img").getAsLong()).get("size").getAsInt() > 0);
		// the picture is sampled down once, to the size kept with the work
		assertEquals(1200, music.get("img_width").getAsInt());
		// 2400 on each side halved once gives 1200 for both width and height.
		assertEquals(1200, music.get("img_height").getAsInt());
		// Publishing closes the publish screen once the detail screen is started.
		assertTrue(screen.isFinishing());
	}
}
