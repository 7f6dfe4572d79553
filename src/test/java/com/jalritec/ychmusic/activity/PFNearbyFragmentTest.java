/*
 * Checks the nearby tab of the main screen: its explore sections, the city taken from the located
 * position, and which screen each list item, grid item and header button opens. freshStart sets a
 * saved city and the position the location client will report. It is public so other tests can use
 * it.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity.PFPersonalCenterFragmentTest.opened;
import static testing.Wait.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFNearbyFragmentTest {

	/** The device at the given place (each test starts with nothing located: AppTestLifecycle). */
	public static void freshStart(double lat, double lon, String city) throws Exception {
		// A different city is saved first, so the header showing the located city proves that the
		// location replaced it.
		AccountInfoManager.sharedManager().saveLocationCity("成都");
		LocationClient.setStandInLocation(lat, lon, 40f, BDLocation.TypeNetWorkLocation, city, "");
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void showsTheExploreSectionsAndTheLocatedCityAndOpensTheGrid() throws Exception {
		freshStart(39.915, 116.404, "北京市");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.pf_main_tab_nearby).performClick();
		// Runs the main looper's pending tasks so the tab switch takes effect before the waits
		// below.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View decor = main.getWindow().getDecorView();
		PFHeader header = (PFHeader) main.findViewById(R.id.chatlist_header);
		// The located city 北京市 is expected in the header without its trailing 市, that is, as 北京.
		ticking("the sections and the city", () -> Views.text(decor).contains("钢琴考级辅导") && "北京".equals(header.getmRightBtn().getText().toString()));
		String shown = Views.text(decor);
		// Section titles are followed by a 更多 link on the next line, and the two texts checked
		// next must not be shown at all.
		assertTrue(shown, shown.contains("名师推荐\n更多") && shown.contains("怎样挑选第一台钢琴"));
		assertFalse(shown, shown.contains("没有链接的条目") || shown.contains("其他样式"));
		// The latitude is kept as a string with the reported digits.
		assertEquals("39.915", BaiduLBSManager.getInstance().getLatitude());

		String[] local = {"PFConcertsActivity", "PFLexuqinMarketActivity"};
		String[] grid = {"PFClassesActivity", "PFTalksActivity", "PFConvertActivity", "PFClassroomActivity", "PFNearbyFriendActivity", "QRScanActrivity"};
		// opened consumes each click's started intent, so every check sees only the screen that
		// click opened. The click positions are the items' indexes in their adapters.
		for (int i = 0; i < local.length; i++) {
			((GridView) main.findViewById(R.id.staticlist)).performItemClick(null, i, i);
			assertEquals(local[i], opened(main));
		}
		for (int i = 0; i < grid.length; i++) {
			((GridView) main.findViewById(R.id.staticgrid)).performItemClick(null, i, i);
			assertEquals(grid[i], opened(main));
		}
		// The left header button opens the QR scanner and the right one opens the city picker.
		header.getmLeftBtn().performClick();
		assertEquals("QRScanActrivity", opened(main));
		header.getmRightBtn().performClick();
		assertEquals("PFCityActivity", opened(main));
	}
}
