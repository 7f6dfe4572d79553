/*
 * Opens the app market screen and checks its rows and what each app cell does. An app installed on
 * the device shows an enter button that starts its launcher. An app not installed shows a download
 * button that opens its web page. A cover in the topic row opens its web page too.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.WebViewActivityTest.title;
import static com.jalritec.ychmusic.activity.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Screens;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFLexuqinMarketActivityTest {

	/** The app's cell in the market: the item of its category's row that shows its name. */
	private static View cell(PFLexuqinMarketActivity market, String name) {
		View view = Views.find(market.getWindow().getDecorView(), name);
		while (!(view.getParent() instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	@Test
	public void anInstalledAppOpensAnotherGoesToItsDownloadPage() {
		PFLexuqinMarketActivity market = Screens.start(PFLexuqinMarketActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFLexuqinMarketActivity.class));
		Wait.ticking("the apps", () -> Screens.text(market).contains("节拍练习"));
		String shown = Screens.text(market);
		// Row titles and app texts are matched as the view text joins them, with newlines between
		// views.
		assertTrue(shown, shown.contains("精品应用") && shown.contains("练琴助手\n弹琴、录作品、交琴友") && shown.contains("推荐专题"));
		// The empty view stays hidden once apps are loaded.
		assertEquals(View.GONE, market.findViewById(R.id.chatlist_emptyview).getVisibility());

		// this program is on the device: its own launcher opens
		TextView own = (TextView) cell(market, "练琴助手").findViewById(R.id.appButton);
		assertEquals("马上进入", own.getText().toString());
		own.performClick();
		Intent opened = Shadows.shadowOf(market).getNextStartedActivity();
		// The started intent belongs to this app's own package and has the launcher category.
		assertEquals(market.getPackageName(), opened.getComponent().getPackageName());
		assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));

		// one that is not: its download page
		TextView other = (TextView) cell(market, "节拍练习").findViewById(R.id.appButton);
		assertEquals("立即下载", other.getText().toString());
		other.performClick();
		WebViewActivity page = Screens.next(market, WebViewActivity.class);
		// ServerSettings.url builds the full address of the app page; id 4 is the app that is not
		// installed.
		assertEquals(ServerSettings.url("/web/app?id=4"), web(page).getLastLoadedUrl());
		assertTrue(title(page).contains("节拍练习"));

		// a web app of a cover row opens in the web screen
		View row = (View) Views.find(market.getWindow().getDecorView(), "推荐专题").getParent();
		((RecyclerView) row.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.app_cover).performClick();
		// The first cover opens the page with id 5.
		assertEquals(ServerSettings.url("/web/app?id=5"), web(Screens.next(market, WebViewActivity.class)).getLastLoadedUrl());
	}
}
