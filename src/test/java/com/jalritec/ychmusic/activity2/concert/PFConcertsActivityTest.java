/*
 * Places the app's location in central Chengdu and checks the concerts list. The list must show
 * the nearby concerts with their status and distances and leave out a distant one. Tapping a row
 * must open a detail screen with the concert's prices, size limits and an enabled join button.
 */
package com.jalritec.ychmusic.activity2.concert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testing.AppTestRunner;
import testing.Screens;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFConcertsActivityTest {

	@Test
	public void theConcertsNearbyAreListedAndOpenTheirDetail() {
		// in central Chengdu: the concerts within 50 km, not the one in Beijing
		BaiduLBSManager.getInstance().setLatitude(30.6638f);
		BaiduLBSManager.getInstance().setLongitude(104.0724f);
		// The location is set on the shared manager before the screen starts, so its first load
		// already uses it.
		PFConcertsActivity concerts = Screens.start(PFConcertsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFConcertsActivity.class));
		Wait.ticking("the concerts nearby", () -> Screens.text(concerts).contains("川音师生古筝专场"));
		String shown = Screens.text(concerts);
		// Both distances are as the app formats them, from the set point to each concert's
		// coordinates.
		assertTrue(shown, shown.contains("春熙路钢琴音乐会") && shown.contains("筹资中") && shown.contains("1.2km") && shown.contains("3.4km"));
		assertFalse(shown.contains("国家大剧院室内乐之夜"));

		ListView list = (ListView) concerts.findViewById(R.id.chatlist_listview);
		// The position comes from the row found by its text, so the tap opens that concert
		// whatever the list's order.
		list.performItemClick(null, list.getPositionForView(Views.find(list, "春熙路钢琴音乐会")), 0);
		PFConcertDetailActivity detail = Screens.next(concerts, PFConcertDetailActivity.class);
		// Waiting for 报名的人( means the detail's data has arrived before the prices and limits are
		// read.
		Wait.ticking("the concert's detail", () -> Screens.text(detail).contains("报名的人("));
		assertTrue(Screens.text(detail).contains("票价: 80元   儿童票: 40元"));
		assertTrue(Screens.text(detail).contains("人数: 20 - 200人"));
		assertTrue(detail.findViewById(R.id.concert_detail_join).isEnabled());
	}
}
