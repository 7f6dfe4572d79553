/*
 * Checks what the game's JniHelper share calls hand to WeChat. Each call starts WXEntryActivity,
 * which builds a SendMessageToWX request and starts WeChat's package with it. toWeChat follows
 * that chain from the game's started intent to the request rebuilt from the extras. png, file and
 * width create images, place them in the game's files directory and read back their widths. The
 * last test sends WeChat's answers back to the entry screen and checks the toast shown for each
 * code.
 */
package com.jalritec.pianolearn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eldetia.jni.JniHelper;
import com.jalritec.config.ServerSettings;
import com.jalritec.qiniu.Conf;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Game;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class WXManagerTest {

	/** Opens the share screen the game's call asked for; what it handed to WeChat's app. */
	private static SendMessageToWX.Req toWeChat(AppActivity game) {
		// The entry screen is built from the intent the game started. The wait ends when the
		// screen finishes, after it has started WeChat.
		WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class, Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
		Wait.until("the share sent", screen::isFinishing);
		Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// The request is rebuilt from the extras of the intent aimed at com.tencent.mm, so the
		// assertions below read what WeChat would receive.
		return new SendMessageToWX.Req(sent.getExtras());
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank ARGB image compressed losslessly; the tests only compare sizes.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String file(AppActivity game, String name, byte[] bytes) throws Exception {
		return Files.write(new File(game.getFilesDir(), name).toPath(), bytes).toString();
	}

	private static int width(byte[] image) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds fills outWidth without decoding the pixels, so decodeByteArray's
		// return value is not needed.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, options);
		return options.outWidth;
	}

	@Test
	public void aLinkIsSharedToAChatWithTheGamesTitleAndIcon() throws Exception {
		AppActivity game = Game.start();
		// The last argument false sends the share to a chat, which is WXSceneSession below. The
		// icon is passed as a file path in the game's files directory.
		JniHelper.addWXShare(file(game, "icon.png", png(96, 96)), "http://127.0.0.1/web/music?id=3", "我的演奏", false);

		SendMessageToWX.Req req = toWeChat(game);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("我的演奏", req.message.description);
		assertEquals("http://127.0.0.1/web/music?id=3", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(96, width(req.message.thumbData));
	}

	@Test
	public void aPageIsSharedWithTitleTextLinkAndTheIconFromItsAddress() throws Exception {
		AppActivity game = Game.start();
		// The 120×120 PNG is uploaded through the qiniu upload manager. The callback writes the id
		// from the reply into a one-element array, because a lambda cannot assign a local
		// variable, and the test waits until that id is set.
		long[] icon = {0};
		Conf.uploadManager().put(png(120, 120), null, Conf.getToken(""), (key, info, reply) -> icon[0] = reply.optLong("id"), null);
		Wait.until("the icon on the server", () -> icon[0] > 0);
		// Here the icon is given as a server address, so the app must fetch it before sharing. The
		// thumbnail width of 120 shows the fetched image was used.
		JniHelper.addWXShareUrl(ServerSettings.url("/files/img?id=" + icon[0]), "http://127.0.0.1/web/post?id=1", "练琴日记", "第十天", false);

		SendMessageToWX.Req req = toWeChat(game);
		assertEquals("练琴日记", req.message.title);
		assertEquals("第十天", req.message.description);
		assertEquals("http://127.0.0.1/web/post?id=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(120, width(req.message.thumbData));
	}

	@Test
	public void aPageWhoseIconCannotBeFetchedIsSharedWithoutOne() throws Exception {
		AppActivity game = Game.start();
		// No file exists with id Long.MAX_VALUE. The share still goes out with its title but with
		// a null thumbData.
		JniHelper.addWXShareUrl(ServerSettings.url("/files/img?id=" + Long.MAX_VALUE), "http://127.0.0.1/web/post?id=1", "练琴日记", "第十天", false);

		SendMessageToWX.Req req = toWeChat(game);
		assertEquals("练琴日记", req.message.title);
		assertNull(req.message.thumbData);
	}

	@Test
	public void aPictureIsSharedToTheTimelineWithAThumbnail() throws Exception {
		AppActivity game = Game.start();
		byte[] picture = png(600, 400);
		// true sends to the timeline scene.
		JniHelper.addWXSharePic(file(game, "score.png", picture), "成绩单", "满分", true);

		SendMessageToWX.Req req = toWeChat(game);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("成绩单", req.message.title);
		assertEquals("满分", req.message.description);
		// The full picture stays 600 wide in imageData, while the thumbnail comes out 150 wide for
		// this image.
		assertEquals(600, width(((WXImageObject) req.message.mediaObject).imageData));
		assertEquals(150, width(req.message.thumbData));
	}

	@Test
	public void theScreenReportsWeChatsAnswer() {
		AppActivity game = Game.start();
		// ERR_OK and ERR_USER_CANCEL are sent in turn to the same game.
		for (int code : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL}) {
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = code;
			MMessageActV2.Args answer = new MMessageActV2.Args();
			answer.targetPkgName = game.getPackageName();
			answer.targetClassName = WXEntryActivity.class.getName();
			answer.bundle = new android.os.Bundle();
			resp.toBundle(answer.bundle);
			// send returns true once the intent has started. The recorded intent gets the token
			// key added before the entry screen is built from it.
			assertTrue(MMessageActV2.send(game, answer));
			Intent fromWeChat = Shadows.shadowOf(game).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
			Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup();
			// Code 0 shows the sent message; the cancel code shows the cancelled message.
			assertEquals(code == 0 ? "发送成功" : "发送取消", ShadowToast.getTextOfLatestToast());
		}
	}
}
