/*
 * Robolectric tests of the in-app web page screen, with helpers other tests can use. ShadowWebView
 * loads nothing, so page() fetches the URL straight from the test server. title() parses that
 * page's title and passes it to the chrome client as a real load would. One test opens the
 * forgotten password page from the login screen and resets a password by posting its form; the
 * other opens the concert application, uses the menu to open a browser and posts the form.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

	/** A page of the replacement server, as a web view gets it: GET, or POST of a form's fields. */
	public static String page(String url, String... form) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			if (form.length > 0) {
				StringBuilder body = new StringBuilder();
				for (int i = 0; i < form.length; i += 2) {
					// Values are URL-encoded as UTF-8, and names go in as given, joined by "&".
					body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
				}
				// Writing a body turns the request into a POST.
				http.setDoOutput(true);
				try (OutputStream out = http.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// Codes of 400 and up are read from the error stream, so an error page still comes
			// back as text.
			try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The web view of the screen, which the page's part of a run drives. */
	public static ShadowWebView web(Activity screen) {
		return Shadows.shadowOf((WebView) screen.findViewById(R.id.pfweb_webview));
	}

	/** Shows the title of the page the screen was asked to load, as the loaded page would report it. */
	public static String title(Activity screen) {
		// Fetches the last loaded URL and takes its HTML title with Jsoup.
		String title = Jsoup.parse(page(web(screen).getLastLoadedUrl())).title();
		web(screen).getWebChromeClient().onReceivedTitle((WebView) screen.findViewById(R.id.pfweb_webview), title);
		// Returns the header's text, where the screen puts the title it was given.
		return Views.text(screen.findViewById(R.id.pfweb_header));
	}

	/** Taps the item of the shown list or grid (a dialog's too) whose text is given. */
	public static void choose(Activity screen, String item) {
		Wait.ticking(item, () -> Views.find(screen.getWindow().getDecorView(), item) != null);
		View view = Views.find(screen.getWindow().getDecorView(), item);
		// Climb until the parent is the adapter view, so the click goes to the row itself and not
		// to a label inside it.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		list.performItemClick(view, list.getPositionForView(view), 0);
	}

	@Test
	public void theForgottenPasswordPageOpensWithoutMenuAndResetsThePassword() {
		PFPhoneLoginActivity login = Screens.start(PFPhoneLoginActivity.class, new Intent());
		Views.find(login.getWindow().getDecorView(), "忘记密码？").performClick();
		WebViewActivity screen = Screens.next(login, WebViewActivity.class);
		String url = ServerSettings.url("/web/account/forgetpwd");
		assertEquals(url, web(screen).getLastLoadedUrl());
		assertEquals("3", web(screen).getLastAdditionalHttpHeaders().get("X-MEET-APP-ID"));
		// This page opens with the header's menu button hidden.
		assertEquals(View.GONE, screen.mHeaderLayout.getmRightBtn().getVisibility());
		assertTrue(title(screen).contains("找回密码"));

		// the page's form: a code texted to the phone, then the new password
		JsonObject user = TestUsers.register("forgetful").getAsJsonObject("user");
		// Eight zero-padded digits from the clock follow "138": a nanoTime ending in 00012345
		// gives 13800012345, an 11-digit number.
		String phone = String.format("138%08d", System.nanoTime() % 100000000L);
		TestServer.get().store().byId("users", user.get("id").getAsLong()).addProperty("phone", phone);
		// Asking for a code stores it on the server, and the test reads it back from the
		// checkcodes table.
		TestUsers.getJson("/api/phone/checkcode?phone=" + phone);
		String code = TestServer.get().store().first("checkcodes", c -> c.get("phone").getAsString().equals(phone)).get("code").getAsString();
		// Adding a digit makes the code wrong, and the page reports an error; the correct code
		// then resets the password.
		assertTrue(page(url, "phone", phone, "checkCode", code + "0", "password", "new1234").contains("验证码错误"));
		assertTrue(page(url, "phone", phone, "checkCode", code, "password", "new1234").contains("密码已重置"));
		JsonObject body = new JsonObject();
		body.addProperty("phone", phone);
		body.addProperty("password", "new1234");
		// Logging in with the new password returns the same user.
		assertEquals(user.get("id"), TestUsers.post("/account/login/phone", body, null).getAsJsonObject("user").get("id"));
	}

	@Test
	public void theConcertApplicationOpensWithTheMenuAndIsSent() {
		PFOfficialApplyActivity official = Screens.start(PFOfficialApplyActivity.class, new Intent());
		((PullToRefreshListView) official.findViewById(R.id.chatlist_listview)).getRefreshableView().performItemClick(null, 2, 0);
		WebViewActivity screen = Screens.next(official, WebViewActivity.class);
		String url = ServerSettings.url("/web/concert/apply.html");
		assertEquals(url, web(screen).getLastLoadedUrl());
		assertTrue(title(screen).contains("申请演出"));

		screen.mHeaderLayout.getmRightBtn().performClick();
		choose(screen, "在浏览器中打开");
		// The menu sends its intent after a delay, so the wait ticks until an activity is queued.
		Wait.ticking("the menu gone", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		Intent browser = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());

		// An empty name is refused by the page.
		assertTrue(page(url, "name", "", "phone", "13800000000").contains("请填写姓名"));
		assertTrue(page(url, "name", "林小琴", "phone", "13800000000", "city", "成都", "content", "钢琴独奏").contains("申请已提交"));
		// The accepted application is stored with every field it was sent, and the city is
		// checked.
		JsonObject sent = TestServer.get().store().first("concert_applies", a -> a.get("name").getAsString().equals("林小琴"));
		assertEquals("成都", sent.get("city").getAsString());
	}
}
