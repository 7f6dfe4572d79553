/*
 * Checks the lesson search that starts from the map screen. Two teachers are seeded just beside a
 * fresh start location, and the map's slider is moved until both are marked. Search then lists
 * every subject those teachers teach. Picking one subject returns it with the start latitude as
 * the activity result. The result is handed back to the map, which must then mark only that
 * subject's teacher and show the keyword on its search button. marked() reads the nicknames out of
 * the map's markers.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.teacher;
import static testing.Wait.ticking;
import static com.jalritec.ychmusic.activity2.PFFriendListFragmentTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.SeekBar;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFDatingActivity;
import com.jalritec.ychmusic.activity.PFNearbyFragmentTest;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFSearchLessonActivityTest {

	@Test
	@Config(qualifiers = "h1000dp")
	public void recommendsTheSubjectsTaughtAroundAndTheMapSearchesThePickedOne() throws Exception {
		// freshStart takes latitude before longitude, while the teacher helper takes longitude
		// first, so both teachers sit within about 0.002 degrees of this point.
		PFNearbyFragmentTest.freshStart(29.5600, 106.5500, "重庆市");
		JsonObject piano = person("piano");
		// A space splits the tags into two subjects, and each later appears on its own line under
		// the heading at 324.
		teacher(id(piano), 106.5510, 29.5610, "钢琴 古筝");
		JsonObject guitar = person("guitar");
		teacher(id(guitar), 106.5530, 29.5620, "尤克里里");
		TestUsers.registerInApp("searcher");
		Robolectric.buildActivity(MainActivity.class).setup();
		PFDatingActivity map = Robolectric.buildActivity(PFDatingActivity.class).setup().get();
		SeekBar slider = (SeekBar) map.findViewById(R.id.date_switch);
		// These two listener calls replay a drag that ends at 95, with fromUser true, and then
		// releases the slider.
		Shadows.shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 95, true);
		Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		ticking("the teachers around", () -> marked().contains(nick(guitar)));
		assertTrue(marked().contains(nick(piano)));

		map.findViewById(R.id.search_button).performClick();
		PFSearchLessonActivity search = Screens.next(map, PFSearchLessonActivity.class);
		ticking("the subjects taught around", () -> Screens.text(search).contains("附近老师在教\n钢琴\n古筝\n尤克里里\n"));
		Views.find(search.getWindow().getDecorView(), "尤克里里").performClick();
		// The pick is answered with an activity result carrying the keyword and the search point's
		// latitude.
		Intent result = Shadows.shadowOf(search).getResultIntent();
		assertEquals("尤克里里", result.getStringExtra("keywords"));
		assertEquals(29.56f, result.getFloatExtra("lat", 0), 1e-3);

		// The result goes back to the map as Android would return it for the request that started
		// the search screen.
		Shadows.shadowOf(map).receiveResult(search.getIntent(), Shadows.shadowOf(search).getResultCode(), result);
		ticking("only the teacher of the subject", () -> !marked().contains(nick(piano)));
		assertTrue(marked().contains(nick(guitar)));
		assertEquals("尤克里里", ((Button) map.findViewById(R.id.search_button)).getText().toString());
	}

	/** The nicknames of the teachers the map marks. */
	private static String marked() {
		StringBuilder names = new StringBuilder();
		for (Overlay overlay : PFDatingActivity.mMapView.getMap().getOverlays()) {
			Bundle extra = ((Marker) overlay).getExtraInfo();
			for (Parcelable item : extra == null ? new ArrayList<Parcelable>() : extra.<Parcelable>getParcelableArrayList("data")) {
				names.append(item instanceof PFDatingActivity.Teacher ? ((PFDatingActivity.Teacher) item).nickname + "," : "");
			}
		}
		return names.toString();
	}
}
