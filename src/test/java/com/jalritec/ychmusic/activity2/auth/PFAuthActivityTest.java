/*
 * Checks the screens that let another app sign in with the user's account. asked() installs a
 * partner package with a registered signature, then starts PFAuthActivity on an auth uri,
 * optionally naming the calling package and the host for the reply. Depending on the request, the
 * screen opens PFAuthWebViewActivity on the server's oauth page, replies to the caller at once, or
 * just finishes. answer() waits for the screen to finish and reads the uri it sent back. load()
 * replays the web view's last request over HTTP, so the tests can read what the server returned.
 */
package com.jalritec.ychmusic.activity2.auth;

import static com.jalritec.ychmusic.activity.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLoadingActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFAuthActivityTest {

	private static final String PARTNER = "com.example.partner";

	/** Another app's sign-in request: its uri's query, its package and the host of its answer uri. */
	private static PFAuthActivity asked(String pkg, String query) {
		// the partner is installed, signed with the key it registered
		PackageInfo partner = new PackageInfo();
		partner.packageName = PARTNER;
		partner.signatures = new Signature[] {new Signature("706172746e65722d6b6579")};
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(partner);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ychmusic://auth" + query)).setClass(RuntimeEnvironment.getApplication(),
				PFAuthActivity.class);
		if (pkg != null) {
			// The caller's reply uri is built from these two extras as the package name, "://",
			// then the host, which is what 636 checks.
			intent.putExtra("pkg", pkg).putExtra("host", "oauth");
		}
		return Screens.start(PFAuthActivity.class, intent);
	}

	/** The uri the screen handed to the app that handles it (the calling app). */
	private static String answer(Activity screen) {
		Wait.until("the answer", screen::isFinishing);
		Intent out = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		return out.getDataString();
	}

	/** What the web view gets for the page it was asked to load last, with the headers it sent, redirects not followed. */
	private static HttpURLConnection load(ShadowWebView web) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
		http.setInstanceFollowRedirects(false);
		for (Map.Entry<String, String> header : web.getLastAdditionalHttpHeaders().entrySet()) {
			http.setRequestProperty(header.getKey(), header.getValue());
		}
		return http;
	}

	@Test
	public void anAllowedAppGetsACodeForTheUserWhoAgrees() throws IOException {
		int me = TestUsers.loginInApp("reader");
		AccountInfoManager.sharedManager().saveLoginUserPortrait(5);
		PFAuthActivity auth = asked(PARTNER, "?pid=77&appId=1001");
		PFAuthWebViewActivity page = Screens.next(auth, PFAuthWebViewActivity.class);
		// The request screen finishes as soon as it hands over to the page.
		assertTrue(auth.isFinishing());
		ShadowWebView web = web(page);
		// The page loads the server's oauth path with the caller's query unchanged.
		assertEquals(ServerSettings.url("/open/oauth?pid=77&appId=1001"), web.getLastLoadedUrl());

		// the page names the app and the user; its link to agree is followed in the view, and the
		// server's answer, the app's own uri, goes back to the app
		HttpURLConnection shown = load(web);
		String html = new String(shown.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains("练琴打卡 申请使用你的账号 " + AccountInfoManager.sharedManager().loginUserNickname()));
		// The agree link is found by its "授权" text and made absolute against the page's url.
		String agree = Jsoup.parse(html, web.getLastLoadedUrl()).select("a:contains(授权)").first().absUrl("href");
		WebView view = (WebView) page.findViewById(R.id.pfweb_webview);
		// The view's client takes the link and loads it in the same view, which is why the next
		// line finds it as the last loaded url.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, agree));
		assertEquals(agree, web.getLastLoadedUrl());
		HttpURLConnection agreed = load(web);
		assertEquals(302, agreed.getResponseCode());
		// The redirect target is the partner's own uri, and the screen answers the app with it
		// instead of loading it.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, agreed.getHeaderField("Location")));

		Uri back = Uri.parse(answer(page));
		assertEquals(PARTNER + "://oauth", back.getScheme() + "://" + back.getHost());
		// A success carries errorCode 0, echoes the pid, and has a code whose stored row names
		// this user and app 1001.
		assertEquals("0", back.getQueryParameter("errorCode"));
		assertEquals("77", back.getQueryParameter("pid"));
		JsonObject code = TestServer.get().store().first("oauth_codes", c -> c.get("code").getAsString().equals(back.getQueryParameter("code")));
		assertEquals(me, code.get("user_id").getAsInt());
		assertEquals(1001, code.get("app_id").getAsInt());
	}

	@Test
	public void aRefusedAppBadParametersACancelAndNoCallerEachEndAsTheyShould() {
		TestUsers.loginInApp("reader");
		AccountInfoManager.sharedManager().saveLoginUserPortrait(5);
		// not allowed (201): back to the system, nothing answered
		PFAuthActivity auth = asked("com.example.stranger", "?pid=1&appId=1001");
		Wait.until("the refusal", auth::isFinishing);
		assertNull(Shadows.shadowOf(auth).getNextStartedActivity());

		// Leaving out appId brings an immediate reply with an error code, without showing the
		// page.
		assertEquals(PARTNER + "://oauth?errorCode=10001", answer(asked(PARTNER, "?pid=1")));

		PFAuthWebViewActivity page = Screens.next(asked(PARTNER, "?pid=1&appId=1001"), PFAuthWebViewActivity.class);
		((PFHeader) page.findViewById(R.id.pfweb_header)).getmLeftBtn().performClick();
		assertEquals(PARTNER + "://oauth?errorCode=11001", answer(page));

		// With no calling package and an empty query, the screen moves on to the loading screen
		// instead of replying.
		Screens.next(asked(null, ""), PFLoadingActivity.class);
	}
}
