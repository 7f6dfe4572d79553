/*
 * Tests the profile-completion screen. The first test checks the girl button, taps the portrait,
 * picks "相册" in the sheet that appears and answers the started gallery intent with a generated
 * JPEG, then saves. It then waits for the screen to finish and checks the stored gender, portrait,
 * album and attachment, and that the account manager reloads the new portrait. The second test
 * shows that saving with nothing set asks first for a gender and, once one is chosen, for a
 * portrait.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFCompleteInfoActivityTest {

	/** A photo in the device's storage, as the gallery would hand it over. */
	static File photo(String name) throws IOException {
		// Writes a 640 by 480 RGB image, with one pixel set to red, as a JPEG in the app's files
		// dir. The caller hands its file Uri back as the gallery's result.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	@Test
	public void setsGenderAndUploadsThePortrait() throws IOException {
		int id = TestUsers.loginInApp("complete");
		PFCompleteInfoActivity screen = Robolectric.buildActivity(PFCompleteInfoActivity.class).setup().get();
		((RadioButton) screen.findViewById(R.id.radiobutton_girl_complete_activity)).setChecked(true);
		screen.findViewById(R.id.image_complete_activity_portrait).performClick();
		Wait.until("the photo sheet", () -> Views.find(screen.getWindow().getDecorView(), "相册") != null);
		Views.find(screen.getWindow().getDecorView(), "相册").performClick();
		// Takes the gallery request from the activities the screen started, so the result is
		// returned against that same intent.
		Intent gallery = Shadows.shadowOf(screen).getNextStartedActivity();
		Shadows.shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("face.jpg"))));
		screen.findViewById(R.id.button_complete_activity_main).performClick();

		Wait.until("the saved profile", screen::isFinishing);
		// The expected result code is the screen's requestCodeComplete constant, not RESULT_OK.
		assertEquals(PFCompleteInfoActivity.requestCodeComplete, Shadows.shadowOf(screen).getResultCode());
		JsonObject user = TestServer.get().store().byId("users", id);
		// The girl button is stored as gender 0.
		assertEquals(0, user.get("gender").getAsInt());
		long portrait = user.get("portrait").getAsLong();
		// The album field holds the portrait's attachment id as a string, e.g. portrait 7 gives
		// album "7".
		assertEquals(String.valueOf(portrait), user.get("album").getAsString());
		// A size above zero shows that the picture's bytes were uploaded, not just an attachment
		// record.
		assertTrue(TestServer.get().store().byId("attachments", portrait).get("size").getAsLong() > 0);
		// Waits, because the account manager's copy of the profile updates after the screen has
		// finished.
		Wait.until("the reloaded profile", () -> AccountInfoManager.sharedManager().loginUserPortrait() == portrait);
	}

	@Test
	public void refusesToSaveWithoutAPortrait() {
		TestUsers.loginInApp("complete");
		PFCompleteInfoActivity screen = Robolectric.buildActivity(PFCompleteInfoActivity.class).setup().get();
		screen.findViewById(R.id.button_complete_activity_main).performClick();
		// The gender check comes first; the portrait message only appears once a gender is
		// selected.
		assertTrue(Views.latestDialog().contains("请设置性别"));

		((RadioButton) screen.findViewById(R.id.radiobutton_boy_complete_activity)).setChecked(true);
		screen.findViewById(R.id.button_complete_activity_main).performClick();
		assertTrue(Views.latestDialog().contains("请上传头像"));
	}
}
