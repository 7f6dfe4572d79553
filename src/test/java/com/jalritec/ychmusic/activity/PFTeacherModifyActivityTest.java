/*
 * Tests the teacher application form end to end. The first test picks ID photos and a certificate
 * through their picker screens with a simulated camera, fills the form's list rows, submits, and
 * checks the certifications row and its JPEG attachments. The second drives the server's apply
 * route directly through refusals, a first application, a refused repeat and an in-place edit by
 * id. It then marks that application rejected in the store and checks that the form shows the
 * remark and asks before dropping typed changes. Picker results reach the form through back, as
 * Android would deliver them on leaving the picker.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.eldetia.image.utils.CopyOfImageActivityTest;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PFTeacherModifyActivityTest {

	/** Takes a picture through the screen's photo sheet: the camera writes it where the screen asked. */
	static void takePhoto(Activity screen) throws Exception {
		// The screen's camera path needs a content provider at the media store authority; the
		// test's DeviceMediaStore class is installed there.
		Robolectric.setupContentProvider(CopyOfImageActivityTest.DeviceMediaStore.class, MediaStore.AUTHORITY);
		Wait.until("the photo sheet", () -> Views.find(screen.getWindow().getDecorView(), "拍照") != null);
		Views.find(screen.getWindow().getDecorView(), "拍照").performClick();
		// The camera request is the next started activity; its EXTRA_OUTPUT names where the photo
		// must be written.
		Intent camera = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the device's media store hands the camera content://media/external/file<the path named>
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().substring("/external/file".length()));
		// A prepared JPEG is copied over whatever is at that path, and only then is RESULT_OK
		// delivered with no data, as a camera writing to EXTRA_OUTPUT does.
		Files.copy(PFCompleteInfoActivityTest.photo("camera.jpg").toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The picker's result handed back to the form once the picker is left. */
	private static void back(Activity form, Activity picker, String extra) {
		// Waits until the picker has set a result carrying the given extra, which marks its last
		// photo as handled.
		Wait.until("the picked photo", () -> Shadows.shadowOf(picker).getResultIntent() != null
				&& Shadows.shadowOf(picker).getResultIntent().hasExtra(extra));
		picker.finish();
		// The result is delivered to the form against the picker's own starting intent, with the
		// code and data the picker set.
		Shadows.shadowOf(form).receiveResult(picker.getIntent(), Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
	}

	/** The form's row input with that hint. */
	private static EditText field(ListView list, String hint) {
		// Only the list's laid-out children are searched, so a row not laid out is not found and
		// the error below is thrown; the class's tall-screen qualifier bears on how many rows are
		// laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			EditText edit = (EditText) list.getChildAt(i).findViewById(R.id.edit);
			if (edit != null && hint.equals(String.valueOf(edit.getHint()))) {
				return edit;
			}
		}
		throw new AssertionError("no field " + hint);
	}

	private static PFTeacherModifyActivity form() {
		// Starts the form and waits until its content, loaded after start, shows the instruction
		// text.
		PFTeacherModifyActivity screen = Screens.start(PFTeacherModifyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFTeacherModifyActivity.class));
		Wait.until("the application form", () -> Screens.text(screen).contains("请如实填写"));
		return screen;
	}

	@Test
	public void appliesWithIdPhotosACertificateSubjectsAndWeChatAndShowsTheApplication() throws Exception {
		int me = TestUsers.loginInApp("applicant");
		PFTeacherModifyActivity screen = form();
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Item positions count header views, so rows are addressed as heads plus an offset: heads
		// + 1 for the ID photos, heads + 5 for the certificate.
		int heads = list.getHeaderViewsCount();

		list.performItemClick(null, heads + 1, 0);
		PFUploadIDActivity ids = Screens.next(screen, PFUploadIDActivity.class);
		GridView sides = (GridView) ids.findViewById(R.id.id_gridview);
		sides.performItemClick(null, 0, 0);
		takePhoto(ids);
		// The front side sets a result first; the back side is then taken, and back waits for
		// path_b.
		Wait.until("the front", () -> Shadows.shadowOf(ids).getResultIntent() != null);
		sides.performItemClick(null, 1, 0);
		takePhoto(ids);
		back(screen, ids, "path_b");
		list.performItemClick(null, heads + 5, 0);
		PFUploadCertificateActivity more = Screens.next(screen, PFUploadCertificateActivity.class);
		Views.find(more.getWindow().getDecorView(), "+").performClick();
		takePhoto(more);
		back(screen, more, "morePhotos");
		// The form shows both ID sides uploaded and the certificate added once both results are
		// in.
		Wait.until("the form shown again", () -> Screens.text(screen).contains("已上传(2/2)") && Screens.text(screen).contains("已添加"));

		field(list, "请输入教学标签，如钢琴、声乐").setText("钢琴 声乐");
		((CheckBox) screen.findViewById(R.id.has_read)).setChecked(true);
		Button apply = (Button) screen.findViewById(R.id.upload_button);
		// The button stays disabled while a required field is empty, yet performClick still runs
		// its listener, which names the missing field by toast and sends nothing.
		assertFalse(apply.isEnabled());
		apply.performClick();
		assertEquals("请填写微信号", ShadowToast.getTextOfLatestToast());
		assertNull(TestServer.get().store().first("certifications", c -> c.get("user_id").getAsInt() == me));

		field(list, "请输入微信号").setText("wx_piano");
		field(list, "请输入教龄（年）").setText("6");
		// With the remaining fields filled the button enables.
		assertTrue(apply.isEnabled());
		apply.performClick();
		Wait.until("the application shown", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()) && Screens.text(screen).contains("认证申请中"));
		JsonObject row = TestServer.get().store().first("certifications", c -> c.get("user_id").getAsInt() == me);
		assertEquals("APPLY", row.get("status").getAsString());
		assertEquals("钢琴 声乐", row.get("teach_tags").getAsString());
		assertEquals("wx_piano", row.get("wx_id").getAsString());
		assertEquals("6", row.get("teach_age").getAsString());
		// Each photo column holds an attachment id as a string; every one must be a stored
		// image/jpeg.
		for (String photo : new String[] {row.get("id_card_f").getAsString(), row.get("id_card_b").getAsString(), row.get("more_photos").getAsString()}) {
			assertEquals("image/jpeg", TestServer.get().store().byId("attachments", Long.parseLong(photo)).get("mime").getAsString());
		}
	}

	@Test
	public void anOpenApplicationIsEditedInPlaceAndTheReviewShows() throws Exception {
		JsonObject login = TestUsers.register("reapply");
		// Uploads one JPEG as an attachment and uses its id for both sides below.
		int photo = testing.TestWorks.upload(Files.readAllBytes(PFCompleteInfoActivityTest.photo("id.jpg").toPath()), "image/jpeg");
		JsonObject body = new JsonObject();
		body.add("userId", login.getAsJsonObject("user").get("id"));
		body.addProperty("teachTags", "古筝");
		body.addProperty("idCardF", photo);
		// With 999 as the back side id the server must refuse with its back-side message.
		body.addProperty("idCardB", 999);
		body.addProperty("wxId", "wx1");
		body.addProperty("agreementVersion", "1");
		assertEquals("请上传身份证反面照", TestUsers.post("/api/teacher/apply", body, login).get("errorDetail").getAsString());
		body.addProperty("idCardB", photo);
		// Agreement version 0 must be refused with errorCode 5.
		body.addProperty("agreementVersion", "0");
		assertEquals(5, TestUsers.post("/api/teacher/apply", body, login).get("errorCode").getAsInt());
		body.addProperty("agreementVersion", "1");
		JsonObject first = TestUsers.post("/api/teacher/apply", body, login).getAsJsonObject("certification");
		// While the first application is open, a second without an id is refused as a repeat.
		assertEquals("认证申请中,请勿重复提交", TestUsers.post("/api/teacher/apply", body, login).get("errorDetail").getAsString());
		body.add("id", first.get("id"));
		body.addProperty("teachTags", "古筝 琵琶");
		// With the id given, the same application is edited in place: the answer keeps its id and
		// the row gets the new tags.
		assertEquals(first.get("id"), TestUsers.post("/api/teacher/apply", body, login).getAsJsonObject("certification").get("id"));
		JsonObject row = TestServer.get().store().byId("certifications", first.get("id").getAsLong());
		assertEquals("古筝 琵琶", row.get("teach_tags").getAsString());

		// Rejection and remark are written straight into the store's row; the applicant then logs
		// in to the app.
		row.addProperty("status", "REJECTED");
		row.addProperty("review_remark", "身份证照片不清晰");
		TestUsers.logIn(login);
		PFTeacherModifyActivity screen = form();
		Wait.until("the review", () -> Screens.text(screen).contains("身份证照片不清晰"));
		// A rejected application shows no accepted status.
		assertEquals(View.GONE, screen.findViewById(R.id.status_text_accept).getVisibility());

		// a subject typed and not applied is not dropped without asking; an untouched form closes
		// at once
		EditText tags = field(((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView(), "请输入教学标签，如钢琴、声乐");
		// Focusing and typing count as an edit, so the header's left button opens a confirmation
		// dialog and the screen stays open.
		tags.requestFocus();
		tags.setText("古筝 琵琶 二胡");
		((PFHeader) screen.findViewById(R.id.chatlist_header)).getmLeftBtn().performClick();
		assertFalse(screen.isFinishing());
		assertTrue(Views.latestDialog().contains("确定要放弃吗"));
		// A freshly opened, untouched form finishes at once on the same button.
		PFTeacherModifyActivity untouched = form();
		Wait.until("the review", () -> Screens.text(untouched).contains("身份证照片不清晰"));
		((PFHeader) untouched.findViewById(R.id.chatlist_header)).getmLeftBtn().performClick();
		assertTrue(untouched.isFinishing());
	}
}
