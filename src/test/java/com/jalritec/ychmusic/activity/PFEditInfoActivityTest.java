/*
 * Drives the profile editor through one full edit and checks what the server's user row holds
 * afterwards. First the test uploads a photo and writes its id into the user row as the portrait
 * and as the only album entry, so the profile the screen opens with already has one picture. It
 * then changes gender, birthday, description and tags through the list rows, adds a camera photo,
 * saves, and reads the stored row back. The helper edit handles rows that open a separate text
 * screen. The helper tap clicks options in a sheet that only exist once the sheet is drawn.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eldetia.image.utils.CopyOfImageActivityTest;
import com.jalritec.common.PFHeader;
import com.jalritec.qiniu.Conf;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFEditInfoActivityTest {

	/** Opens the text screen that the row starts, types into it, leaves it, and hands its result back. */
	private static void edit(PFEditInfoActivity screen, ListView list, int position, Class<? extends Activity> type, int field, String text) {
		list.performItemClick(null, position, 0);
		Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Building the started intent into a real activity lets the test type into the input
		// screen as a user would. Its result is then read from the activity's shadow.
		Activity input = Robolectric.buildActivity(type, started).setup().get();
		((EditText) input.findViewById(field)).setText(text);
		// Back is how the input screen closes here. The result code and intent it sets on the way
		// out are what the next line forwards, so without this key press there would be nothing to
		// hand back.
		input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The result is delivered to the edit screen by hand, keyed by the intent it originally
		// started.
		Shadows.shadowOf(screen).receiveResult(started, Shadows.shadowOf(input).getResultCode(), Shadows.shadowOf(input).getResultIntent());
	}

	private static void tap(Activity screen, String text) {
		// The option view may not exist until the sheet is shown, so the lookup is retried before
		// the click. Clicking straight away could find no view.
		Wait.until("the sheet", () -> Views.find(screen.getWindow().getDecorView(), text) != null);
		Views.find(screen.getWindow().getDecorView(), text).performClick();
	}

	@Test
	public void editsGenderBirthdayDescriptionTagsAndAlbum() throws Exception {
		int id = TestUsers.loginInApp("edit");
		// A one-element array lets the upload callback lambda write the id it receives. Zero means
		// no answer yet.
		long[] portrait = {0};
		Conf.uploadManager().put(PFCompleteInfoActivityTest.photo("old.jpg").getPath(), null, Conf.getToken(""),
				(key, info, res) -> portrait[0] = res.optLong("id"), null);
		Wait.until("the first portrait", () -> portrait[0] > 0);
		// Editing the server row directly means the profile fetched next already carries the
		// uploaded photo, both as the portrait and as the album's only id.
		JsonObject row = TestServer.get().store().byId("users", id);
		row.addProperty("portrait", portrait[0]);
		row.addProperty("album", String.valueOf(portrait[0]));
		PersonalInfoActivity.Bean profile = new Gson().fromJson(TestUsers.getJson("/api/user/profile?userId=" + id).get("user"), PersonalInfoActivity.Bean.class);
		PFEditInfoActivity screen = Robolectric.buildActivity(PFEditInfoActivity.class,
				PFEditInfoActivity.createActivity(RuntimeEnvironment.getApplication(), id, profile.nickname, profile)).setup().get();
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();

		// Rows 2 to 5 are gender, birthday, description and tags, matching the four fields
		// asserted at the end.
		list.performItemClick(null, 2, 0);
		tap(screen, "女");
		list.performItemClick(null, 3, 0);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 4 is May and the stored birthday is
		// expected as 1995-5-12, with no zero padding.
		picker.updateDate(1995, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		edit(screen, list, 4, TextInputActivity.class, R.id.editText, "弹琴十年");
		// Leading, trailing and repeated spaces are expected to collapse, so this input is stored
		// as two tags joined by a single space.
		edit(screen, list, 5, InputTagsActivity.class, R.id.input_tags_edit, "  古典   爵士 ");
		// Registers a media store provider under the MediaStore authority for the photo cell's
		// camera flow.
		Robolectric.setupContentProvider(CopyOfImageActivityTest.DeviceMediaStore.class, MediaStore.AUTHORITY);
		Views.find(screen.photoCell, "+").performClick();
		tap(screen, "拍照");
		Intent camera = Shadows.shadowOf(screen).getNextStartedActivity();
		// The camera result below carries no data, so the picture is placed as image.jpg in
		// external storage before the result arrives. The screen is expected to pick it up from
		// there.
		Files.copy(PFCompleteInfoActivityTest.photo("new.jpg").toPath(), new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// Two attachments means the old portrait plus the new photo. Saving before the new one is
		// attached would store a one-entry album.
		Wait.until("the new photo", () -> screen.photoCell.getAttachments().size() == 2);
		((PFHeader) screen.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();

		Wait.until("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		row = TestServer.get().store().byId("users", id);
		assertEquals(0, row.get("gender").getAsInt());
		assertEquals("1995-5-12", row.get("birthday").getAsString());
		assertEquals("弹琴十年", row.get("description").getAsString());
		assertEquals("古典 爵士", row.get("tags").getAsString());
		// The album is a comma-separated list of attachment ids. The first id must still be the
		// old portrait and the second is the camera photo, whose attachment row records a JPEG
		// mime type.
		String[] album = row.get("album").getAsString().split(",");
		assertEquals(2, album.length);
		assertEquals(String.valueOf(portrait[0]), album[0]);
		assertEquals(portrait[0], row.get("portrait").getAsLong());
		assertEquals("image/jpeg", TestServer.get().store().byId("attachments", Long.parseLong(album[1])).get("mime").getAsString());
	}
}
