/*
 * Checks that the nearby screens list teachers nearest first. Four teachers are placed at growing
 * distances, and the last of them is the viewer. The people-nearby screen gets the viewer's point
 * as intent extras. The lesson screen, built without extras, reads the same point from
 * AccountInfoManager's saved device location. The lesson screen's teacher tab and course tab then
 * share one list, and a tap on the first row of each opens the person or the course.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.PFPersonalCenterFragmentTest.opened;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.teacher;
import static testing.Wait.ticking;
import static com.jalritec.ychmusic.activity2.PFFriendListFragmentTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFNearbyLessonActivityTest {

	@Test
	@Config(qualifiers = "h1000dp")
	public void listsPeopleTeachersAndCoursesNearestFirst() throws Exception {
		JsonObject far = person("far");
		// The teacher helper takes longitude before latitude, as the viewer's own row at 48 does.
		// Far is about 0.13 and 0.17 degrees off, mid about 0.03 and 0.025, and near about 0.001
		// and 0.0007, so the expected order is near, mid, far.
		teacher(id(far), 113.40, 23.30, "古筝");
		JsonObject mid = person("mid");
		teacher(id(mid), 113.30, 23.15, "吉他");
		JsonObject near = person("near");
		teacher(id(near), 113.271, 23.126, "钢琴");
		PersonalInfoActivityTest.course(id(near), "钢琴启蒙课");
		JsonObject me = TestUsers.registerInApp("looker");
		teacher(id(me), 113.27, 23.1253, "声乐");

		// as the map hands it over: "lan" the latitude
		Intent fromMap = new Intent(RuntimeEnvironment.getApplication(), PFNearbyFriendActivity.class)
				.putExtra("lan", 23.1253f).putExtra("lon", 113.27f);
		PFNearbyFriendActivity people = Robolectric.buildActivity(PFNearbyFriendActivity.class, fromMap).setup().get();
		View peopleShown = people.getWindow().getDecorView();
		// Far sorts last, so once its nickname shows, the whole list has loaded and the order can
		// be checked.
		ticking("the people nearby", () -> Views.text(peopleShown).contains(nick(far)));
		String shown = Views.text(peopleShown);
		assertTrue(shown, shown.indexOf(nick(near)) < shown.indexOf(nick(mid)) && shown.indexOf(nick(mid)) < shown.indexOf(nick(far)));
		// The viewer is a teacher at the very point searched, yet must be left out of the people
		// list.
		assertFalse(shown, shown.contains(nick(me)));

		// The point is saved as strings, the same point the intent carried above.
		AccountInfoManager.sharedManager().saveDeviceLan("23.1253");
		AccountInfoManager.sharedManager().saveDeviceLon("113.27");
		PFNearbyLessonActivity lessons = Robolectric.buildActivity(PFNearbyLessonActivity.class).setup().get();
		View decor = lessons.getWindow().getDecorView();
		ticking("the teachers nearby", () -> Views.text(decor).contains(nick(far)));
		shown = Views.text(decor);
		assertTrue(shown, shown.indexOf(nick(near)) < shown.indexOf(nick(mid)) && shown.indexOf(nick(mid)) < shown.indexOf(nick(far)));
		assertTrue(shown, shown.contains("100-300元") && shown.contains("钢琴"));
		ListView list = ((PullToRefreshListView) lessons.findViewById(R.id.nearby_lesson_list)).getRefreshableView();
		// The pull-to-refresh list puts header views before the items, so position
		// getHeaderViewsCount() is the first data row, which is the near teacher.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals("PersonalInfoActivity", opened(lessons));

		// The course tab refills the same list view, which is why the reference taken at 68 is
		// clicked again at 75.
		lessons.findViewById(R.id.button_two).performClick();
		ticking("the courses nearby", () -> Views.text(decor).contains("钢琴启蒙课"));
		// A course row shows its price, then the teacher's nickname on the next line.
		assertTrue(Views.text(decor).contains("150元\n" + nick(near)));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals("PFLessonDetailActivity", opened(lessons));
	}
}
