/*
 * Uploads small files through the JNI helper to the test server and follows each outcome through
 * the callbacks native code receives. A success hands back the server's JSON reply with the local
 * path added, and the stored attachment keeps the MIME type and serves the same bytes. A token
 * with its middle part replaced, or a file that does not exist, ends in onUploadFailed with no
 * success callback. The forged token also adds no attachment.
 */
package com.eldetia.qiniu.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.config.ServerSettings;
import com.jalritec.qiniu.Conf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import testing.AppTestRunner;
import testing.Game;
import testing.TestServer;

@RunWith(AppTestRunner.class)
public class QiniuManagerTest {

	private static File take(String name) throws Exception {
		// The game is started before its files directory is used, and the nanoTime in the content
		// makes takes written at different times differ.
		File file = new File(Game.start().getFilesDir(), name);
		Files.write(file.toPath(), ("RIFF take " + System.nanoTime()).getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	@Test
	public void uploadsTheFileAndHandsBackTheReplyWithItsPath() throws Exception {
		File file = take("take.wav");
		JniHelper.uploadFile(file.getPath(), Conf.getToken(""), "works/take.wav", "audio/wav");

		JsonObject reply = JsonParser.parseString((String) Game.await("onUploadSuccess").args[0]).getAsJsonObject();
		assertEquals(file.getPath(), reply.get("path").getAsString());
		assertEquals(file.length(), reply.get("fsize").getAsLong());
		JsonObject kept = TestServer.get().store().byId("attachments", reply.get("id").getAsLong());
		assertEquals("audio/wav", kept.get("mime").getAsString());
		// Fetches the attachment back from the server and compares it with the local file byte for
		// byte.
		try (InputStream served = new URL(ServerSettings.url("/files/attachment?id=" + kept.get("id"))).openStream()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void aTokenNotSignedWithTheUploadKeyIsRefused() throws Exception {
		File file = take("refused.wav");
		// Attachment count before the upload, so the test can show that the refused upload added
		// no row.
		int kept = TestServer.get().store().all("attachments").size();
		String token = Conf.getToken("");
		// Keeps the token's text up to and including the first colon and from the last colon on,
		// and puts "forged" between them, e.g. a:b:c becomes a:forged:c.
		String forged = token.substring(0, token.indexOf(':') + 1) + "forged" + token.substring(token.lastIndexOf(':'));
		JniHelper.uploadFile(file.getPath(), forged, "works/refused.wav", "audio/wav");

		Game.await("onUploadFailed");
		assertNull(Game.find("onUploadSuccess"));
		assertEquals(kept, TestServer.get().store().all("attachments").size());
	}

	@Test
	public void aMissingFileIsReportedAsAFailedUpload() throws Exception {
		File missing = new File(Game.start().getFilesDir(), "missing.wav");
		JniHelper.uploadFile(missing.getPath(), Conf.getToken(""), "works/missing.wav", "audio/wav");

		Game.await("onUploadFailed");
		assertNull(Game.find("onUploadSuccess"));
	}
}
