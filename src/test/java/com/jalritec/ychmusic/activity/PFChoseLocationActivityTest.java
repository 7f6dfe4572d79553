/*
 * Drives the location picker in three steps. With location permission granted and the location
 * client given a network location in "成都市", the screen first lists nearby places. A search for
 * "音乐" then replaces them with matches. Tapping the first match ends the screen with RESULT_OK and
 * an intent carrying the place's name, lat, lon and city.
 */
package com.jalritec.ychmusic.activity;

import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import testing.AppTestRunner;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFChoseLocationActivityTest {

	@Test
	public void picksAnAddressNearbyOrFoundInTheCity() {
		// Permission is granted before the activity is built, so its setup can start locating.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationClient.setStandInLocation(30.6575, 104.0660, 40f, BDLocation.TypeNetWorkLocation, "成都市", "");
		PFChoseLocationActivity screen = Robolectric.buildActivity(PFChoseLocationActivity.class).setup().get();
		View decor = screen.getWindow().getDecorView();
		ticking("the places nearby", () -> Views.text(decor).contains("天府广场"));

		((SearchView) screen.findViewById(R.id.search_view)).setQuery("音乐", true);
		// Also waits for the nearby place to disappear, so the tap below lands on a search result
		// and not on a stale row.
		ticking("the places found", () -> Views.text(decor).contains("四川音乐学院") && !Views.text(decor).contains("天府广场"));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.location_list)).getRefreshableView();
		// The pull-to-refresh list puts header rows in front of the data. The first data row is at
		// getHeaderViewsCount(), both as the child taken here and as the position passed to the
		// click.
		View row = list.getChildAt(list.getHeaderViewsCount());
		list.performItemClick(row, list.getHeaderViewsCount(), 0);

		ShadowActivity shadow = Shadows.shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertEquals("四川音乐学院", result.getStringExtra("location"));
		// Coordinates come back as float extras and are compared within 1e-4. The city is the one
		// given with the location at the start.
		assertEquals(30.6371f, result.getFloatExtra("lat", 0), 1e-4);
		assertEquals(104.0886f, result.getFloatExtra("lon", 0), 1e-4);
		assertEquals("成都市", result.getStringExtra("city"));
	}
}
