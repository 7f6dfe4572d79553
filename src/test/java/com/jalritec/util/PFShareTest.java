/*
 * Covers sharing from two screens: a work's detail screen sharing to a WeChat chat, and a web page
 * screen, opened by the game, sharing to Weibo. weChatInstalled registers a com.tencent.mm package
 * signed with the signature the WeChat SDK compares against, read by reflection, so the SDK treats
 * WeChat as present. It is public so other tests can reuse it. png uploads a square image to the
 * test server and returns its id. choose picks an entry from the menus the screen shows.
 */
package com.jalritec.util;

import static com.jalritec.ychmusic.activity.WebViewActivityTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.config.ServerSettings;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.TestWorks;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFShareTest {

	/** WeChat on the device: its package, signed as the WeChat SDK checks it. */
	public static void weChatInstalled() throws Exception {
		// WX_APP_SIGNATURE is private and static, so it is made accessible and read with
		// get(null).
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	private static int png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", out);
		// The uploaded image's id is returned so it can be set as a work's img.
		return TestWorks.upload(out.toByteArray(), "image/png");
	}

	@Test
	public void aWorkIsSharedToAWeChatChatWithItsTitleTextLinkAndPicture() throws Exception {
		weChatInstalled();
		JsonObject author = TestUsers.register("sharer");
		JsonObject music = TestWorks.publish(author, "夜曲");
		// The musics row in the store is changed in place before the detail screen loads, so the
		// screen sees the picture.
		TestServer.get().store().byId("musics", music.get("id").getAsLong()).addProperty("img", png(80));
		PFWorkDetailActivity screen = Screens.start(PFWorkDetailActivity.class,
				PFWorkDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "0", music.get("id").getAsInt()));
		((PFHeader) screen.findViewById(R.id.work_detail_header)).getmRightBtn().performClick();
		// The header's right button opens the share menu, and 微信聊天 sends to a chat, which the
		// WXSceneSession check confirms.
		choose(screen, "微信聊天");

		Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("夜曲", req.message.title);
		// The description joins the author's nickname with the work's length as the screen shows
		// it.
		assertEquals(author.getAsJsonObject("user").get("nickname").getAsString() + " 的作品 · 时长 1000", req.message.description);
		assertEquals(ServerSettings.url("/web/music?id=" + music.get("id")), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// Decoding the thumbnail gives the 80-pixel width of the uploaded picture.
		assertEquals(80, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
	}

	@Test
	public void aPageIsSharedToWeiboFromTheWebScreensMenu() throws Exception {
		AppActivity game = Game.start();
		String url = ServerSettings.url("/web/app?id=4");
		// transWith makes the game open WebViewActivity on this address.
		JniHelper.transWith(url);
		WebViewActivity screen = Screens.next(game, WebViewActivity.class);
		((PFHeader) screen.findViewById(R.id.pfweb_header)).getmRightBtn().performClick();
		choose(screen, "分享");
		choose(screen, "新浪微博");

		// The Weibo SDK keeps the requests sent, and the last one is this share.
		List<com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest> sent = WeiboShareSDK.getSentRequests();
		WeiboMultiMessage message = sent.get(sent.size() - 1).multiMessage;
		// The text is a fixed phrase followed directly by the page's address.
		assertEquals("跟着节拍练琴" + url, message.textObject.text);
		assertEquals(16, message.imageObject.getImage().getWidth());
		assertFalse(screen.isFinishing());

		// once the chooser is gone, a second share offers the loaded page's values at once
		Wait.ticking("the chooser gone", () -> Views.find(screen.getWindow().getDecorView(), "新浪微博") == null);
		((PFHeader) screen.findViewById(R.id.pfweb_header)).getmRightBtn().performClick();
		choose(screen, "分享");
		choose(screen, "新浪微博");
		// The second pick sends a further Weibo request straight away.
		assertEquals(sent.size() + 1, WeiboShareSDK.getSentRequests().size());
	}
}
