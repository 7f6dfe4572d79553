/*
 * Part of the replacement server: uploads and attachments. The Qiniu SDK's form upload
 * (multipart: token, file, crc32) comes to /qiniu/up; a token the app's upload settings signed
 * (com.jalritec.qiniu.Conf) is checked, the file is kept under the data folder as a new
 * attachment, and its id is the reply. /files/img and /files/attachment serve the bytes back.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class Attachments {

	/** The upload keys the app's token signing uses (com.jalritec.qiniu.Conf). */
	private static final String ACCESS_KEY = "pf-upload-access-key";
	private static final String SECRET_KEY = "pf-upload-secret-key";

	private Attachments() {
	}

	static void register(ReplacementServer server, File folder) {
		// Unlike Qiniu's upload service, which checks a crc32 field when one is sent and stores
		// the file under the form's key field when one is given, this route ignores both and keeps
		// the file under a new random name.
		server.post("/qiniu/up", call -> {
			Map<String, byte[]> parts = multipart(call);
			String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
			if (!validToken(token) || !parts.containsKey("file")) {
				call.send(401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
				return null;
			}
			JsonObject attachment = keep(call.store(), folder, parts.get("file"), new String(parts.getOrDefault("mime", new byte[0]), StandardCharsets.UTF_8));
			// Qiniu's default reply is {hash, key}; this one has no hash and carries id and fsize
			// instead.
			JsonObject reply = new JsonObject();
			reply.add("id", attachment.get("id"));
			reply.addProperty("key", attachment.get("file").getAsString());
			reply.add("fsize", attachment.get("size"));
			call.reply("X-Reqid", UUID.randomUUID().toString());
			call.send(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
			return null;
		});
		ReplacementServer.Route serve = call -> {
			JsonObject attachment = call.store().byId("attachments", call.qLong("id", 0));
			if (attachment == null) {
				call.send(404, "text/plain", "no such attachment".getBytes(StandardCharsets.UTF_8));
			} else {
				call.send(200, attachment.get("mime").getAsString(),
						java.nio.file.Files.readAllBytes(new File(folder, attachment.get("file").getAsString()).toPath()));
			}
			return null;
		};
		server.get("/files/img", serve);
		server.get("/files/attachment", serve);
	}

	/** Keeps the bytes as a new attachment; an image's width and height are noted. */
	static JsonObject keep(Store store, File folder, byte[] bytes, String mime) throws IOException {
		String name = UUID.randomUUID().toString();
		folder.mkdirs();
		java.nio.file.Files.write(new File(folder, name).toPath(), bytes);
		JsonObject attachment = new JsonObject();
		attachment.addProperty("file", name);
		attachment.addProperty("size", bytes.length);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image != null) {
			attachment.addProperty("width", image.getWidth());
			attachment.addProperty("height", image.getHeight());
		}
		boolean plain = mime.isEmpty() || mime.equals("application/octet-stream");
		attachment.addProperty("mime", !plain ? mime : image != null ? "image/jpeg" : "application/octet-stream");
		return store.insert("attachments", attachment);
	}

	/** "accessKey:sign:policy", signed with the upload secret and not past its deadline. */
	private static boolean validToken(String token) {
		String[] parts = token.split(":");
		if (parts.length != 3 || !parts[0].equals(ACCESS_KEY)) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String sign = Base64.getUrlEncoder().encodeToString(mac.doFinal(parts[2].getBytes(StandardCharsets.UTF_8)));
			JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
			// Only the signature and the deadline are checked here, whereas Qiniu also checks the
			// policy's scope against the target bucket.
			return sign.equals(parts[1]) && policy.get("deadline").getAsLong() >= System.currentTimeMillis() / 1000;
		} catch (Exception e) {
			return false;
		}
	}

	/** The fields of a multipart/form-data body, by name; a file field's bytes as sent. */
	private static Map<String, byte[]> multipart(Call call) throws IOException {
		Map<String, byte[]> fields = new HashMap<>();
		String type = call.header("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return fields;
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		byte[] body = call.bodyBytes();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int headersStart = at + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				byte[] value = new byte[next - 2 - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, value, 0, value.length);
				fields.put(name, value);
				int typeAt = headers.toLowerCase().indexOf("content-type:");
				if (name.equals("file") && typeAt >= 0) {
					fields.put("mime", headers.substring(typeAt + 13).split("\r\n")[0].trim().getBytes(StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
