/*
 * Checks the list of a teacher's courses that is reached from a course detail screen. It creates
 * two courses for one teacher, opens the detail of the first and follows the header button. It
 * then checks the schedule marks and the course order, and that tapping a row opens that course's
 * detail.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFLessonsActivityTest {

	@Test
	public void showsATeachersScheduleAndCoursesAndOpensOne() {
		JsonObject teacher = person("teacher");
		int first = PFLessonDetailActivityTest.taught(teacher, "钢琴启蒙课");
		int second = PFLessonDetailActivityTest.taught(teacher, "乐理入门");
		TestUsers.loginInApp("student");
		PFLessonDetailActivity detail = PFLessonDetailActivityTest.detail(first, teacher, "钢琴启蒙课");
		((PFHeader) detail.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();

		PFLessonsActivity lessons = Screens.next(detail, PFLessonsActivity.class);
		Wait.until("the courses", () -> Screens.text(lessons).contains("乐理入门") && Screens.text(lessons).contains("钢琴启蒙课"));
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// equals the number of check marks, one per set schedule slot.
		String shown = Screens.text(lessons);
		// the teacher's schedule 110000000000000000001: Monday morning and afternoon, Sunday evening
		assertEquals(3, shown.split("✓", -1).length - 1);
		// The course created second is listed first.
		assertTrue(shown.indexOf("乐理入门") < shown.indexOf("钢琴启蒙课"));
		ListView list = ((PullToRefreshListView) lessons.findViewById(R.id.lessons_list)).getRefreshableView();
		// The first row after the headers is therefore the course created second, and the detail
		// it opens must carry that course's id.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent opened = Shadows.shadowOf(lessons).getNextStartedActivity();
		assertEquals(PFLessonDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(second, opened.getIntExtra("INTENT_PARAM_LESSON_ID", 0));
	}
}
