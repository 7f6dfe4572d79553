/*
 * Drives the city picker against the shared account manager. A listed city is picked, and the
 * account's chosen name, code, coordinates, open-city answers and the last broadcast are checked.
 * Then the row for the located city is picked, and the choice is expected to be cleared.
 */
package com.jalritec.ychmusic.activity2;

import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFCityActivityTest {

	/**
	 * Builds the screen and waits until a view with the row's text exists. It then clicks each
	 * list child holding that text; only the children the ListView has already created are
	 * scanned. The pick must make the screen finish.
	 */
	public static PFCityActivity pick(String row) {
		PFCityActivity screen = Robolectric.buildActivity(PFCityActivity.class).setup().get();
		ticking("the cities", () -> Views.find(screen.getWindow().getDecorView(), row) != null);
		ListView list = (ListView) screen.findViewById(R.id.city_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Views.find(list.getChildAt(i), row) != null) {
				list.performItemClick(list.getChildAt(i), i, 0);
			}
		}
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void choosesAnOpenCityOrGoesBackToTheLocatedOne() {
		// A static on the application class outlives a single test, so it is replaced before any
		// screen is built.
		MusicApplication.cities = new ArrayList<>();
		AccountInfoManager account = AccountInfoManager.sharedManager();
		// Gives the picker a located city; its row is the one picked at the end.
		account.saveLocationCity("成都");

		pick("北京");
		assertEquals("北京", account.getUserSelectedCity());
		assertEquals(3, account.getUserSelectedCityCode());
		assertEquals(39.9087f, account.getUserSelectedLatitude(), 1e-4);
		assertEquals(116.3975f, account.getUserSelectedLongitude(), 1e-4);
		assertEquals("cityId", account.getCityVarCode());
		assertTrue(account.isInOpenCity() && account.isInOpenCity("广州") && !account.isInOpenCity("拉萨"));
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The latest broadcast must be the location change, carrying the picked city as a
		// parcelable.
		Intent change = sent.get(sent.size() - 1);
		assertEquals("NOTIFICATION_LOCATION_CHANGE", change.getAction());
		assertEquals("北京", ((PFCityActivity.City) change.getParcelableExtra("city")).name);

		pick("当前定位：成都");
		// Going back to the located city resets the choice to an empty name, code -1 and no
		// positive latitude.
		assertEquals("", account.getUserSelectedCity());
		assertEquals(-1, account.getUserSelectedCityCode());
		assertFalse(account.getUserSelectedLatitude() > 0);
	}
}
