/*
 * Checks course management for a teacher and the server rules behind it. The first test works
 * through the screen: it adds a course, edits its price, changes the weekly schedule, picks a
 * place from a nearby-places screen and deletes the course, checking the store after each step.
 * The second test calls the course API directly to check who may save or delete a course and which
 * prices are refused. The save helper expects the course form dialog to be open already.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PFLessonManageActivityTest {

	private final Store store = TestServer.get().store();

	/** Fills the course form shown and saves it; waits for the toast. */
	private static void save(String title, String price) {
		// The form is taken as whatever dialog was shown last, so this must be called right after
		// the add or edit action that opens it.
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.course_edit_title)).setText(title);
		((EditText) form.findViewById(R.id.course_edit_price)).setText(price);
		((EditText) form.findViewById(R.id.course_edit_content)).setText("一小时");
		// Clearing earlier toasts stops a previous identical success message from ending the wait
		// before this save has been answered.
		ShadowToast.reset();
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("the saved course", () -> "课程已保存".equals(ShadowToast.getTextOfLatestToast()));
	}

	private JsonObject teacherRow(int user) {
		return store.first("teachers", t -> t.get("user_id").getAsInt() == user);
	}

	@Test
	public void addsEditsAndDeletesACourseAndSetsTheScheduleAndThePlace() {
		int me = TestUsers.loginInApp("manager");
		// The user needs a teacher row before the screen opens; the second test shows the server
		// refuses courses without one.
		PersonalInfoActivityTest.teacher(me, 104.0700, 30.6600, "钢琴");
		// Granting location permission and fixing the reported location give the nearby-places
		// screen used later a position to search from.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationClient.setStandInLocation(30.6575, 104.0660, 40f, BDLocation.TypeNetWorkLocation, "成都市", "");
		PFLessonManageActivity screen = Screens.start(PFLessonManageActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFLessonManageActivity.class));
		Wait.until("the place and no course", () -> Screens.text(screen).contains("上课地点: 春熙路" + me + "号") && Screens.text(screen).contains("还没有课程"));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lesson_manage_list)).getRefreshableView();

		((PFHeader) screen.findViewById(R.id.lesson_manage_header)).getmRightBtn().performClick();
		save("钢琴一对一", "200");
		Wait.until("the course listed", () -> Screens.text(screen).contains("200元"));
		// Clicking the first row after the list headers reopens the form for that course, so the
		// same save helper fills it again.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// A price typed as 180.0 is expected back as 180, both on the course and as the teacher's
		// highest course price.
		save("钢琴一对一", "180.0");
		Wait.until("the new price", () -> Screens.text(screen).contains("180元"));
		JsonObject course = store.first("courses", c -> c.get("user_id").getAsInt() == me);
		assertEquals("180", course.get("price").getAsString());
		assertEquals("180", teacherRow(me).get("course_price_max").getAsString());

		// the teacher took Monday morning and afternoon and Sunday evening: Monday morning off, Wednesday evening on
		ViewGroup schedule = (ViewGroup) screen.findViewById(R.id.lesson_manage_schedule);
		((ViewGroup) schedule.getChildAt(1)).getChildAt(1).performClick();
		((ViewGroup) schedule.getChildAt(3)).getChildAt(3).performClick();
		// The schedule string holds three characters per day, starting with Monday. The two taps
		// turn 110 000 000 000 000 000 001 into 010 000 001 000 000 000 001, clearing index 0 and
		// setting index 8.
		screen.findViewById(R.id.lesson_manage_schedule_save).performClick();
		Wait.until("the schedule saved", () -> "上课时间已保存".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("010000001000000000001", teacherRow(me).get("schedule").getAsString());

		screen.findViewById(R.id.lesson_manage_location).performClick();
		// The location row opens the place picker, and Screens.next returns that started screen.
		PFChoseLocationActivity places = Screens.next(screen, PFChoseLocationActivity.class);
		Wait.ticking("the places nearby", () -> Screens.text(places).contains("天府广场"));
		ListView found = ((PullToRefreshListView) places.findViewById(R.id.location_list)).getRefreshableView();
		// Picking the first place after the headers sets the picker's result. That result is then
		// delivered back to the manager screen, keyed by the intent that started the picker.
		found.performItemClick(found.getChildAt(found.getHeaderViewsCount()), found.getHeaderViewsCount(), 0);
		Intent place = Shadows.shadowOf(places).getResultIntent();
		Shadows.shadowOf(screen).receiveResult(places.getIntent(), Shadows.shadowOf(places).getResultCode(), place);
		Wait.until("the place shown", () -> Screens.text(screen).contains("上课地点: " + place.getStringExtra("location")));
		// The latitude saved on the teacher row must match the picked place to within 1e-4.
		assertEquals(place.getFloatExtra("lat", 0), teacherRow(me).get("latitude").getAsFloat(), 1e-4);

		// A long press on the first course asks for confirmation, and accepting it deletes the
		// course.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("the course gone", () -> Screens.text(screen).contains("还没有课程"));
		assertNull(store.byId("courses", course.get("id").getAsLong()));
		// With no courses left, the teacher's lowest course price is stored as an empty string.
		assertEquals("", teacherRow(me).get("course_price_min").getAsString());
	}

	@Test
	public void onlyATeacherKeepsCoursesAndABookedCourseStays() {
		JsonObject stranger = person("stranger");
		JsonObject course = new JsonObject();
		course.add("userId", stranger.getAsJsonObject("user").get("id"));
		course.addProperty("title", "吉他");
		course.addProperty("price", "100");
		// A user without a teacher row is refused with an error detail.
		assertEquals("请先通过老师认证", TestUsers.post("/api/course/save", course, stranger).get("errorDetail").getAsString());

		JsonObject teacher = person("teacher");
		// The booked course belongs to another teacher. Making the stranger a teacher next means
		// the following refusals come from ownership and price, not from the missing teacher row.
		int booked = PFLessonDetailActivityTest.taught(teacher, "钢琴启蒙课");
		PersonalInfoActivityTest.teacher(id(stranger), 104.0, 30.0, "吉他");
		course.addProperty("id", booked);
		assertEquals("只能修改自己的课程", TestUsers.post("/api/course/save", course, stranger).get("errorDetail").getAsString());
		// The same JSON object is reused across posts, so the id is removed first. Otherwise the
		// ownership refusal would answer before the price check.
		course.remove("id");
		course.addProperty("price", "-5");
		assertEquals("请填写正确的课程价格", TestUsers.post("/api/course/save", course, stranger).get("errorDetail").getAsString());

		JsonObject order = new JsonObject();
		order.addProperty("courseId", booked);
		order.add("userId", stranger.getAsJsonObject("user").get("id"));
		// Once the stranger has ordered the course, the teacher's delete call must return error
		// code 5, and the course row must remain.
		TestUsers.post("/api/course_trade/order", order, stranger);
		JsonObject destroy = new JsonObject();
		destroy.add("userId", teacher.getAsJsonObject("user").get("id"));
		assertEquals(5, TestUsers.post("/api/course/destroy?id=" + booked, destroy, teacher).get("errorCode").getAsInt());
		assertEquals("钢琴启蒙课", store.byId("courses", booked).get("title").getAsString());
	}
}
