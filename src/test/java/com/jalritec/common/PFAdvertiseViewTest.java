/*
 * Checks the discovery tab's advertising banner from start to tap. After a fresh start at a fixed
 * location, the test opens the nearby tab and waits for the server's two pictures to load into the
 * pager. It then taps one banner and follows its link into WebViewActivity. The helpers imported
 * from WebViewActivityTest read the web screen's last loaded URL and its title.
 */
package com.jalritec.common;

import static com.jalritec.ychmusic.activity.WebViewActivityTest.title;
import static com.jalritec.ychmusic.activity.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFNearbyFragmentTest;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.Screens;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFAdvertiseViewTest {

	/**
	 * Each pager page holds its picture in the ImageView with the id banner. Here i is a child
	 * index of the pager.
	 */
	public static ImageView banner(ViewPager pager, int i) {
		return (ImageView) pager.getChildAt(i).findViewById(R.id.banner);
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void theDiscoveryBannersShowTheServersAdsAndATapOpensItsLink() throws Exception {
		PFNearbyFragmentTest.freshStart(39.915, 116.404, "北京市");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.pf_main_tab_nearby).performClick();
		// Polls with the clock ticking, because before the ads response the advertise view can be
		// missing or hidden. It waits until both pages hold decoded bitmaps.
		Wait.ticking("the banners", () -> {
			PFAdvertiseView ad = (PFAdvertiseView) main.findViewById(R.id.advertise);
			if (ad == null || ad.getVisibility() != View.VISIBLE) {
				return false;
			}
			ViewPager pager = (ViewPager) ad.findViewById(R.id.viewpager_default);
			return pager.getChildCount() == 2 && banner(pager, 0).getDrawable() instanceof BitmapDrawable
					&& banner(pager, 1).getDrawable() instanceof BitmapDrawable;
		});
		PFAdvertiseView ad = (PFAdvertiseView) main.findViewById(R.id.advertise);
		ViewPager pager = (ViewPager) ad.findViewById(R.id.viewpager_default);
		assertEquals(2, pager.getAdapter().getCount());
		// The picture keeps its server width of 96.
		assertEquals(96, ((BitmapDrawable) banner(pager, 0).getDrawable()).getBitmap().getWidth());
		// as high as the server's pictures' proportions (96 x 32) make it
		assertEquals(ad.getWidth() / 3, ad.getHeight());

		// The first page's button carries the ad's link.
		pager.getChildAt(0).findViewById(R.id.btn1).performClick();
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The link is the server URL for the ad with id 3 and travels in the url extra.
		assertEquals(ServerSettings.url("/web/app?id=3"), opened.getStringExtra("url"));
		// The web screen started from that intent loads the same URL, and its title contains the
		// expected app text.
		WebViewActivity page = Screens.start(WebViewActivity.class, opened);
		assertEquals(ServerSettings.url("/web/app?id=3"), web(page).getLastLoadedUrl());
		assertTrue(title(page).contains("练琴助手"));
	}
}
