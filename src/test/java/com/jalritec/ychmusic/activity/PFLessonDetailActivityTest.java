/*
 * Checks the course detail screen: it shows the course, its teacher and the place, and it books
 * the course. The helper taught sets up a teacher with a course and is shared with other tests.
 * The helper detail opens the screen the way a course list does, then waits until both the course
 * title and the teacher's nickname are visible.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFFriendListFragmentTest;
import com.jalritec.ychmusic.activity2.PFOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFLessonDetailActivityTest {

	/** A teacher with a place and a course of the given title; the course's id. */
	static int taught(JsonObject teacher, String title) {
		// A teacher row is created only when the user has none. Calling this twice for one teacher
		// therefore adds a second course without a second teacher row.
		if (TestServer.get().store().first("teachers", t -> t.get("user_id").getAsInt() == id(teacher)) == null) {
			PersonalInfoActivityTest.teacher(id(teacher), 104.0800, 30.6600, "钢琴");
		}
		PersonalInfoActivityTest.course(id(teacher), title);
		// Looks the course up by owner and title. If the teacher already had a course with the
		// same title, the first match is returned.
		return TestServer.get().store().first("courses", c -> c.get("user_id").getAsInt() == id(teacher)
				&& c.get("title").getAsString().equals(title)).get("id").getAsInt();
	}

	/** The course's detail as a course list opens it. */
	static PFLessonDetailActivity detail(int course, JsonObject teacher, String shown) {
		PFLessonDetailActivity screen = Screens.start(PFLessonDetailActivity.class,
				PFLessonDetailActivity.createActivity(RuntimeEnvironment.getApplication(), course, id(teacher)));
		Wait.until("the course and its teacher", () -> Screens.text(screen).contains(shown)
				&& Screens.text(screen).contains(PFFriendListFragmentTest.nick(teacher)));
		return screen;
	}

	@Test
	public void showsTheCourseAndItsTeacherAndBooksIt() {
		JsonObject teacher = person("teacher");
		int course = taught(teacher, "钢琴启蒙课");
		int student = TestUsers.loginInApp("student");
		PFLessonDetailActivity screen = detail(course, teacher, "钢琴启蒙课");
		String shown = Screens.text(screen);
		// The expected address contains the teacher's id, so the check cannot pass on another
		// teacher's place.
		assertTrue(shown, shown.contains("150") && shown.contains("一对一") && shown.contains("春熙路" + id(teacher) + "号"));

		// The first press only shows a dialog about contacting the teacher. The second press
		// places the order.
		screen.findViewById(R.id.pf_dial_meet_btn).performClick();
		assertTrue(Views.latestDialog().contains("联系老师"));
		screen.findViewById(R.id.pf_dial_meet_btn).performClick();
		Wait.until("the order", () -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
		// The order row must name this course and its teacher, have status ORDER, and carry the
		// 150 that the screen showed.
		JsonObject trade = TestServer.get().store().first("course_trades", t -> t.get("user_id").getAsInt() == student);
		assertEquals(course, trade.get("course_id").getAsInt());
		assertEquals(id(teacher), trade.get("teacher_id").getAsInt());
		assertEquals("ORDER", trade.get("status").getAsString());
		assertEquals(150, trade.get("price").getAsInt());
		// After booking, the screen moves on to the order's detail.
		Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(PFOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
	}
}
