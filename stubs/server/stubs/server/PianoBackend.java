/*
 * Part of the replacement server: the lesson program's backend (/piano/index.php/...): device and
 * user accounts with their credits ("score"), VIP, the song market (catalogue seeds
 * "piano_songs", "piano_song_types"; each song's file under /market/, whose fetches it counts),
 * the songs each user unlocked and rated; the "more apps" list (/apps/index.php/PianoApp/getapp,
 * seed "piano_apps", icons under /apps/files/) and the share page with its picture (/share/...).
 * The app reads errorCode/errorDetail beside the payload, or a top-level array where it asks one.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class PianoBackend {

	private static final String BASE = "/piano/index.php";
	private static final File SEEDS = new File(System.getProperty("server.seed", "stubs/server/seed"));
	/** Songs a page of every song list. */
	private static final int PAGE = 5;
	private static final long MONTH = 30L * 24 * 3600;

	private PianoBackend() {
	}

	static void register(ReplacementServer server) {
		server.post(BASE + "/PianoUser/registerMac", call -> {
			String mac = Accounts.require(call.b("name"), "账号、昵称或密码为空");
			String password = Accounts.require(call.b("password"), "账号、昵称或密码为空");
			// the device's account while it has not become a user's
			JsonObject device = device(call, mac);
			if (device == null) {
				device = new JsonObject();
				device.addProperty("name", mac);
				device.addProperty("mac", mac);
				device.addProperty("password", Accounts.hash(password));
				device.addProperty("score", 0);
				call.store().insert("piano_users", device);
			} else if (!Accounts.hash(password).equals(device.get("password").getAsString())) {
				throw new Call.Fail(5, "账号已存在");
			}
			return id(device);
		});
		server.post(BASE + "/PianoUser/registerUctWithMac", call -> {
			String name = Accounts.require(call.b("name"), "账号、昵称或密码为空");
			String email = Accounts.require(call.b("email"), "账号、昵称或密码为空");
			String password = Accounts.require(call.b("password"), "账号、昵称或密码为空");
			JsonObject device = call.b("mac") == null ? null : device(call, call.b("mac"));
			if (call.store().first("piano_users", u -> u != device && name.equals(Accounts.text(u, "name"))) != null) {
				throw new Call.Fail(5, "昵称已存在");
			}
			if (call.store().first("piano_users", u -> email.equals(Accounts.text(u, "email"))) != null) {
				throw new Call.Fail(5, "账号已存在");
			}
			// the device's account becomes the user's, with the credits earned on it
			JsonObject user = device != null ? device : new JsonObject();
			user.addProperty("name", name);
			user.addProperty("email", email);
			user.addProperty("password", Accounts.hash(password));
			user.addProperty("device_id", call.bLong("device_id", 0));
			if (device == null) {
				user.addProperty("score", 0);
				call.store().insert("piano_users", user);
			}
			return id(user);
		});
		server.post(BASE + "/PianoUser/login", call -> {
			String name = Accounts.require(call.b("name"), "账号、昵称或密码为空");
			String password = Accounts.hash(Accounts.require(call.b("password"), "账号、昵称或密码为空"));
			JsonObject user = call.store().first("piano_users", u -> (name.equals(Accounts.text(u, "name"))
					|| name.equals(Accounts.text(u, "email"))) && password.equals(u.get("password").getAsString()));
			if (user == null) {
				throw new Call.Fail(5, "邮箱或者密码错误");
			}
			return user(user);
		});
		server.post(BASE + "/PianoUser/updateUserScore", call -> {
			JsonObject user = user(call);
			long score = user.get("score").getAsLong() + call.bLong("score", 0);
			if (score < 0) {
				throw new Call.Fail(5, "积分不足");
			}
			user.addProperty("score", score);
			return user(user);
		});
		server.post(BASE + "/PianoVip/addVip", call -> {
			JsonObject user = user(call);
			long type = call.bLong("type", 0);
			JsonObject vip = new JsonObject();
			vip.add("user_id", user.get("id"));
			vip.addProperty("type", type);
			// months of VIP; 0 never ends; below 0 removes the ads only, for good
			vip.addProperty("expire", type > 0 ? System.currentTimeMillis() / 1000 + type * MONTH : 0);
			call.store().insert("piano_vips", vip);
			return new JsonObject();
		});
		server.post(BASE + "/PianoVip/isVip", call -> {
			long user = user(call).get("id").getAsLong();
			long now = System.currentTimeMillis() / 1000;
			List<JsonObject> vips = call.store().where("piano_vips", v -> v.get("user_id").getAsLong() == user
					&& (v.get("expire").getAsLong() == 0 || v.get("expire").getAsLong() > now));
			if (vips.stream().anyMatch(v -> v.get("type").getAsLong() >= 0)) {
				return new JsonObject();
			}
			throw new Call.Fail(vips.isEmpty() ? 5 : 4, vips.isEmpty() ? "不是VIP" : "已去除广告");
		});
		server.post(BASE + "/PianoFavor/getSongsByUser", call -> {
			array(call, page(call, collection(call, "")));
			return null;
		});
		server.post(BASE + "/PianoFavor/searchSongs", call -> songs(call, collection(call, keyword(call))));
		server.post(BASE + "/PianoFavor/score", call -> {
			long user = user(call).get("id").getAsLong();
			JsonObject song = song(call);
			double score = Double.parseDouble(Accounts.require(call.b("score"), "请评分"));
			call.store().delete("piano_ratings", r -> r.get("user_id").getAsLong() == user && r.get("song_id").equals(song.get("id")));
			JsonObject rating = new JsonObject();
			rating.addProperty("user_id", user);
			rating.add("song_id", song.get("id"));
			rating.addProperty("score", score);
			call.store().insert("piano_ratings", rating);
			return show(call, song, user);
		});
		server.post(BASE + "/PianoFavor/unlockAsongConfirm", call -> {
			long user = user(call).get("id").getAsLong();
			JsonObject song = song(call);
			if (call.store().first("piano_favors", f -> f.get("user_id").getAsLong() == user && f.get("song_id").equals(song.get("id"))) == null) {
				JsonObject favor = new JsonObject();
				favor.addProperty("user_id", user);
				favor.add("song_id", song.get("id"));
				favor.addProperty("unlocktype", call.bLong("unlocktype", 0));
				call.store().insert("piano_favors", favor);
			}
			return new JsonObject();
		});
		server.post(BASE + "/PianoSearchSongs/searchSongs", call -> {
			String keyword = keyword(call);
			return songs(call, market(call, s -> contains(s, keyword)));
		});
		server.post(BASE + "/PianoSearchSongs/hotSongs", call -> {
			List<JsonObject> songs = market(call, s -> true);
			songs.sort(Comparator.comparingLong((JsonObject s) -> s.get("download_times").getAsLong()).reversed());
			return songs(call, songs);
		});
		server.post(BASE + "/PianoSearchSongs/typeSongs", call -> {
			long type = call.bLong("type", 0);
			return songs(call, market(call, s -> s.get("type").getAsLong() == type));
		});
		server.get(BASE + "/TestPiano/testjson", call -> {
			JsonArray types = new JsonArray();
			for (JsonObject type : call.store().all("piano_song_types")) {
				JsonObject shown = new JsonObject();
				shown.add("id", type.get("id"));
				shown.add("name", type.get("name"));
				types.add(shown);
			}
			array(call, types);
			return null;
		});
		server.get("/apps/index.php/PianoApp/getapp", call -> {
			JsonArray apps = new JsonArray();
			for (JsonObject app : call.store().where("piano_apps", a -> a.get("aid").getAsString().equals(call.q("aid")))) {
				JsonObject shown = app.deepCopy();
				for (String field : new String[] {"id", "aid", "_t", "create_time"}) {
					shown.remove(field);
				}
				apps.add(shown);
			}
			array(call, apps);
			return null;
		});
		server.get("/share/index.php/Index/share", call -> {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>钢琴教练</title></head><body>"
					+ "<h1>钢琴教练</h1><img src=\"/share/upload/1360000418.png\"></body></html>";
			call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return null;
		});
		// the seed's files: songs (market-*), app icons (app-*) and the share picture (share-*)
		File[] files = SEEDS.listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (name.startsWith("market-")) {
				String url = name.substring("market-".length());
				server.get("/market/" + url, call -> {
					for (JsonObject song : call.store().where("piano_songs", s -> url.equals(s.get("file_url").getAsString()))) {
						song.addProperty("download_times", song.get("download_times").getAsLong() + 1);
					}
					return file(call, file, "audio/midi");
				});
			} else if (name.startsWith("app-")) {
				server.get("/apps/files/" + name.substring("app-".length()), call -> file(call, file, "image/png"));
			} else if (name.startsWith("share-")) {
				server.get("/share/upload/" + name.substring("share-".length()), call -> file(call, file, "image/png"));
			}
		}
	}

	private static JsonObject file(Call call, File file, String type) throws IOException {
		call.send(200, type, Files.readAllBytes(file.toPath()));
		return null;
	}

	/** The device's account while it is only the device's (no user has taken it over), or null. */
	private static JsonObject device(Call call, String mac) {
		return call.store().first("piano_users", u -> mac.equals(Accounts.text(u, "mac")) && !u.has("email"));
	}

	private static JsonObject user(Call call) throws IOException {
		JsonObject user = call.store().byId("piano_users", call.bLong("userid", 0));
		if (user == null) {
			throw new Call.Fail(5, "用户不存在");
		}
		return user;
	}

	private static JsonObject song(Call call) throws IOException {
		JsonObject song = call.store().byId("piano_songs", call.bLong("songid", 0));
		if (song == null) {
			throw new Call.Fail(5, "乐曲不存在");
		}
		return song;
	}

	private static JsonObject id(JsonObject user) {
		JsonObject answer = new JsonObject();
		answer.add("id", user.get("id"));
		return answer;
	}

	/** {"user": the account as the app keeps it}. */
	private static JsonObject user(JsonObject user) {
		JsonObject shown = new JsonObject();
		for (String field : new String[] {"id", "name", "email", "score"}) {
			if (user.has(field)) {
				shown.add(field, user.get(field));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("user", shown);
		return answer;
	}

	private static String keyword(Call call) throws IOException {
		String keyword = call.b("keyword");
		return keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean contains(JsonObject song, String keyword) {
		return song.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword);
	}

	/** The songs the user unlocked, newest first, whose name holds the keyword (no user: none). */
	private static List<JsonObject> collection(Call call, String keyword) throws IOException {
		long user = call.bLong("userid", 0);
		List<JsonObject> songs = new ArrayList<>();
		List<JsonObject> favors = call.store().where("piano_favors", f -> f.get("user_id").getAsLong() == user);
		for (int i = favors.size() - 1; i >= 0; i--) {
			JsonObject song = call.store().byId("piano_songs", favors.get(i).get("song_id").getAsLong());
			if (song != null && contains(song, keyword)) {
				songs.add(show(call, song, user));
			}
		}
		return songs;
	}

	/** The catalogue's songs that pass, as the app shows them. */
	private static List<JsonObject> market(Call call, Predicate<JsonObject> test) throws IOException {
		long user = call.bLong("userid", 0);
		List<JsonObject> songs = new ArrayList<>();
		for (JsonObject song : call.store().where("piano_songs", test)) {
			songs.add(show(call, song, user));
		}
		return songs;
	}

	/** A song with its rating (the mean of its users' scores) and whether this user rated it. */
	private static JsonObject show(Call call, JsonObject song, long user) {
		List<JsonObject> ratings = call.store().where("piano_ratings", r -> r.get("song_id").equals(song.get("id")));
		JsonObject shown = new JsonObject();
		for (String field : new String[] {"id", "name", "type_name", "price", "created_date", "download_times", "user_name", "file_url"}) {
			shown.add(field, song.get(field));
		}
		shown.addProperty("score", ratings.stream().mapToDouble(r -> r.get("score").getAsDouble()).average().orElse(0));
		shown.addProperty("commented", ratings.stream().anyMatch(r -> r.get("user_id").getAsLong() == user));
		return shown;
	}

	/** The page ("page" from 1) of the list. */
	private static JsonArray page(Call call, List<JsonObject> rows) throws IOException {
		long skip = (Math.max(1, call.bLong("page", 1)) - 1) * PAGE;
		JsonArray page = new JsonArray();
		for (int i = (int) skip; i < rows.size() && page.size() < PAGE; i++) {
			page.add(rows.get(i));
		}
		return page;
	}

	private static JsonObject songs(Call call, List<JsonObject> rows) throws IOException {
		JsonObject answer = new JsonObject();
		answer.add("songs", page(call, rows));
		return answer;
	}

	private static void array(Call call, JsonArray array) throws IOException {
		call.send(200, "application/json; charset=utf-8", array.toString().getBytes(StandardCharsets.UTF_8));
	}
}
