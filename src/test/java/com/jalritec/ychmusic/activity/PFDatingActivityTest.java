/*
 * Tests the dating map, whose markers show concerts, teachers or users depending on the slider's
 * band. markers() collects the names carried by the markers, and slideTo() moves the slider
 * through its listener and waits for the header title and markers to match. The test seeds a near
 * and a far teacher, a course for the near one and a new user, waits for a location fix and for
 * the main screen to load the map data. It then checks the concert markers, a teacher's marker and
 * courses, the friends band and its nearby-list intent, and the concert band after switching the
 * city to "北京".
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.teacher;
import static testing.Wait.ticking;
import static com.jalritec.ychmusic.activity2.PFFriendListFragmentTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivityTest;
import com.jalritec.ychmusic.activity2.PFFriendListFragmentTest;
import com.jalritec.ychmusic.activity2.PFNearbyFriendActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFDatingActivityTest {

	/** The names of what the map's markers stand for. */
	static String markers() {
		List<String> names = new ArrayList<>();
		for (Overlay overlay : PFDatingActivity.mMapView.getMap().getOverlays()) {
			Bundle extra = ((Marker) overlay).getExtraInfo();
			for (Parcelable item : extra == null ? new ArrayList<Parcelable>() : extra.<Parcelable>getParcelableArrayList("data")) {
				names.add(item instanceof PFConcertDetailActivity.Bean ? ((PFConcertDetailActivity.Bean) item).title
						: item instanceof PFDatingActivity.Teacher ? ((PFDatingActivity.Teacher) item).nickname
						: ((PFDatingActivity.User) item).nickname);
			}
		}
		return names.toString();
	}

	/** Slides to the band and waits until its mode is shown (the map redrawn for it) with that marked. */
	static void slideTo(PFDatingActivity map, int progress, String marked) {
		SeekBar slider = (SeekBar) map.findViewById(R.id.date_switch);
		SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(slider).getOnSeekBarChangeListener();
		listener.onProgressChanged(slider, progress, true);
		listener.onStopTrackingTouch(slider);
		String mode = progress > 67 ? "约课" : progress > 33 ? "约演" : "乐友";
		TextView title = (TextView) map.findViewById(R.id.chatlist_header).findViewById(R.id.header_stv_title);
		ticking(marked + " marked", () -> mode.equals(title.getText().toString()) && markers().contains(marked));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void marksConcertsTeachersAndFriendsAroundThePlaceAndAfterSwitchingCity() throws Exception {
		PFNearbyFragmentTest.freshStart(30.7000, 104.1000, "成都市");
		JsonObject near = person("near");
		// The near teacher sits 0.002 degrees from the start point given to freshStart, the far
		// one is far away, so only the near one should be marked.
		teacher(id(near), 104.1020, 30.7020, "钢琴");
		JsonObject far = person("far");
		teacher(id(far), 116.4000, 39.9100, "古筝");
		PersonalInfoActivityTest.course(id(near), "钢琴启蒙课");
		TestUsers.registerInApp("mapper");

		// located before the platform opens: its first tab, the music page, does not wait for the fix
		ticking("the fix", () -> !"0".equals(BaiduLBSManager.getInstance().getLatitude()));
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the main screen's dateHashMap entry "request_yueyan" holds the concert near
		// the located place, the data the map screen then marks.
		ticking("the map's data at the located place", () -> String.valueOf(MainActivity.instance.dateHashMap.get("request_yueyan")).contains("春熙路钢琴音乐会"));
		PFDatingActivity map = Robolectric.buildActivity(PFDatingActivity.class).setup().get();
		View decor = map.getWindow().getDecorView();
		ticking("the concert markers", () -> markers().contains("春熙路钢琴音乐会") && markers().contains("川音师生古筝专场"));
		// The other city's concert must not be marked before the city is switched.
		assertFalse(markers().contains("国家大剧院"));

		slideTo(map, 95, nick(near));
		assertFalse(markers().contains(nick(far)));
		BaiduMap baidu = PFDatingActivity.mMapView.getMap();
		// Clicks only the marker whose first Teacher is the near teacher, which should bring up
		// that teacher's courses.
		for (Overlay marker : baidu.getOverlays()) {
			ArrayList<PFDatingActivity.Teacher> data = ((Marker) marker).getExtraInfo().getParcelableArrayList("data");
			if (nick(near).equals(data.get(0).nickname)) {
				baidu.performMarkerClick((Marker) marker);
			}
		}
		ticking("the teacher's courses", () -> Views.text(decor).contains("钢琴启蒙课"));

		slideTo(map, 5, nick(near));
		// The near user is still marked in the friends band while the far one is not.
		assertTrue(Views.text(decor).contains("乐友") && !markers().contains(nick(far)));
		PFHeader header = (PFHeader) map.findViewById(R.id.chatlist_header);
		header.getmRightBtn().performClick();
		Intent list = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(PFNearbyFriendActivity.class.getName(), list.getComponent().getClassName());
		// The extra is named "lan", not "lat". Both values are compared within 1e-3 to the start
		// point 30.7 and 104.1.
		assertEquals(30.7f, list.getFloatExtra("lan", 0), 1e-3);
		assertEquals(104.1f, list.getFloatExtra("lon", 0), 1e-3);

		slideTo(map, 50, "春熙路钢琴音乐会");
		header.getmRightBtn().performClick();
		// In the concert band the same header button opens the city picker instead of the nearby
		// list.
		assertEquals("PFCityActivity", PFPersonalCenterFragmentTest.opened(map));
		PFCityActivityTest.pick("北京");
		ticking("the concerts of the chosen city", () -> markers().contains("国家大剧院室内乐之夜") && !markers().contains("春熙路"));
		// After the pick, the header button shows the chosen city.
		assertEquals("北京", header.getmRightBtn().getText().toString());
	}
}
