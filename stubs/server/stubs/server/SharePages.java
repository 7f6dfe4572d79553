/*
 * Part of the replacement server: a work's share page, /web/music?id=N (the link a shared work
 * opens), built from the work's row: its title, author, length, date and picture, also as the
 * page's share text and picture.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SharePages {

	private SharePages() {
	}

	static void register(ReplacementServer server) {
		server.get("/web/music", call -> {
			JsonObject music = call.store().byId("musics", call.qLong("id", 0));
			if (music == null) {
				call.send(404, "text/html; charset=utf-8", "<html><body>作品不存在</body></html>".getBytes(StandardCharsets.UTF_8));
				return null;
			}
			JsonObject user = call.store().byId("users", music.get("user_id").getAsLong());
			String title = text(music, "title");
			String date = text(music, "create_time");
			String about = (user == null ? "" : text(user, "nickname")) + " 的作品 · 时长 " + text(music, "duration");
			// what a share of the page carries (util/PFShare): its text and picture
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
					+ "<meta property=\"og:title\" content=\"" + title + "\"><meta name=\"description\" content=\"" + about + "\">"
					+ (music.has("img") ? "<meta name=\"app-share-img-link\" content=\"http://" + call.header("Host") + "/files/img?id="
							+ music.get("img").getAsLong() + "\">" : "")
					+ "</head><body><article><h1>" + title + "</h1>"
					+ "<p>" + about + "</p>"
					+ "<time datetime=\"" + date + "\">" + date + "</time>"
					+ (music.has("img") ? "<img src=\"/files/img?id=" + music.get("img").getAsLong() + "\">" : "")
					+ "</article></body></html>";
			call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return null;
		});
	}

	/** A field of the row as HTML text ("" when absent). */
	private static String text(JsonObject row, String field) {
		return !row.has(field) || row.get(field).isJsonNull() ? "" : row.get(field).getAsString()
				.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
