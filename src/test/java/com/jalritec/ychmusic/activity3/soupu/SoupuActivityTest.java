/*
 * Exercises the score search web page and the "lePiano" JavaScript interface it calls. `search`
 * opens the page from the game and `lePiano` fetches the interface object from its WebView. The
 * tests then call interface methods directly, as the page's links would: opening a score from
 * search data or by id, sharing, handing over to another app, and closing. `shown` waits until
 * every page of the score screen has an image and its loading view has gone.
 */
package com.jalritec.ychmusic.activity3.soupu;

import static com.jalritec.ychmusic.activity.WebViewActivityTest.choose;
import static com.jalritec.ychmusic.activity.WebViewActivityTest.page;
import static com.jalritec.ychmusic.activity.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.eldetia.jni.JniHelper;
import com.fanhl.photoview.PhotoViewAttacherEx;
import com.jalritec.config.ServerSettings;
import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class SoupuActivityTest {

	/** The score search page the game opens, and its "lePiano" object, which the page's links call. */
	private static SoupuActivity search(AppActivity game) {
		JniHelper.toMusicScoreSearch();
		return Screens.next(game, SoupuActivity.class);
	}

	private static LePianoJavascriptInterface lePiano(SoupuActivity search) {
		// The object registered under the name "lePiano" is the one page scripts reach.
		return (LePianoJavascriptInterface) web(search).getJavascriptInterface("lePiano");
	}

	/** The score screen once every page it holds shows its image (the loading sector gone). */
	private static QupuActivity shown(QupuActivity score, String title, String number) {
		ViewPager pager = (ViewPager) score.findViewById(R.id.pfqupu_pager);
		Wait.ticking("the pages of " + title, () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				// A page counts as loaded only when it has a drawable and its loading view is
				// GONE.
				if (((ImageView) page.findViewById(R.id.image)).getDrawable() == null || page.findViewById(R.id.spv).getVisibility() != View.GONE) {
					return false;
				}
			}
			// An empty pager counts as not loaded yet, so the wait does not pass before pages are
			// added.
			return pager.getChildCount() > 0;
		});
		assertTrue(Screens.text(score).contains(title));
		// The page counter reads "current/total", for example "1/2" on the first of two pages.
		assertEquals(number, Views.text(score.findViewById(R.id.pfqupu_page)).trim());
		return score;
	}

	@Test
	public void aScoreFoundOnTheSearchPageOpensPageByPageAndZooms() {
		AppActivity game = Game.start();
		SoupuActivity search = search(game);
		String url = ServerSettings.url("/web/Pu/search");
		assertEquals(url, web(search).getLastLoadedUrl());
		// The search page's header has no right-hand button.
		assertEquals(View.GONE, search.findViewById(R.id.pfweb_header).findViewById(R.id.head_button_right).getVisibility());

		// the page finds the score and hands it to the app, as its link does
		Elements found = Jsoup.parse(page(url + "?q=" + URLEncoder.encode("小星星", StandardCharsets.UTF_8))).select("a[data-qupu]");
		assertEquals(1, found.size());
		lePiano(search).openQupuWithData(found.attr("data-qupu"));
		QupuActivity score = shown(Screens.next(search, QupuActivity.class), "小星星变奏曲", "1/2");
		ViewPager pager = (ViewPager) score.findViewById(R.id.pfqupu_pager);
		// Checks the decoded width of the first page's bitmap, so the image really came from the
		// server.
		assertEquals(60, ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
		// Turning the pager moves the counter to "2/2".
		pager.setCurrentItem(1);
		assertEquals("2/2", Views.text(score.findViewById(R.id.pfqupu_page)).trim());

		// reading hides the header; a zoom brings it back
		Wait.ticking("the header hidden", () -> score.findViewById(R.id.pfqupu_header).getVisibility() == View.GONE);
		ImageView image = (ImageView) pager.getChildAt(1).findViewById(R.id.image);
		// The zoom handler is found as the image's touch listener.
		PhotoViewAttacherEx zoom = (PhotoViewAttacherEx) Shadows.shadowOf(image).getOnTouchListener();
		zoom.setScale(2f);
		assertEquals(2f, zoom.getScale(), 0.01f);
		// Zooming in brings the hidden header back.
		assertEquals(View.VISIBLE, score.findViewById(R.id.pfqupu_header).getVisibility());

		assertEquals("6.1", lePiano(search).getVersion());
		// Closing the window finishes the search screen.
		lePiano(search).closeWindow();
		assertTrue(search.isFinishing());
	}

	@Test
	public void aScoreOpenedByIdIsLoadedAMissingOneIsSaidAndThePageSharesAndHandsOver() {
		SoupuActivity search = search(Game.start());
		lePiano(search).openQupuWithId(2);
		shown(Screens.next(search, QupuActivity.class), "欢乐颂", "1/1");

		// An unknown id still opens the score screen, which then reports "乐谱不存在" in a toast.
		lePiano(search).openQupuWithId(99);
		Screens.next(search, QupuActivity.class);
		Wait.until("the refusal", () -> "乐谱不存在".equals(ShadowToast.getTextOfLatestToast()));

		String link = ServerSettings.url("/web/app?id=5");
		lePiano(search).shareWithUri(link);
		choose(search, "新浪微博");
		List<SendMultiMessageToWeiboRequest> shared = WeiboShareSDK.getSentRequests();
		// The last Weibo request carries a fixed text followed by the shared link.
		assertEquals("每天十分钟学乐理" + link, shared.get(shared.size() - 1).multiMessage.textObject.text);

		lePiano(search).transToAppWithUri("partner://open?qupu=2");
		Intent out = Shadows.shadowOf(search).getNextStartedActivity();
		assertEquals("partner://open?qupu=2", out.getDataString());
		// Handing over to another app starts an intent with the given URI as its data and finishes
		// the search screen.
		assertTrue(search.isFinishing());
	}
}
