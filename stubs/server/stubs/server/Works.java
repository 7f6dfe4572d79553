/*
 * Part of the replacement server: works (recordings with their score). Lists (newest, hottest, a
 * user's), a work's detail with its reward ranking, publishing, likes (a toggle), comments and
 * coin rewards; the tones and ads catalogues come from seed files, whose sample files and
 * pictures become attachments the first time they are asked for.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Works {

	private static final File SEEDS = new File(System.getProperty("server.seed", "stubs/server/seed"));
	/** Fields of /music/save's body and the work row's names for them. */
	private static final String[][] SAVED = {{"title", "title"}, {"appId", "app_id"}, {"audio", "audio"},
			{"digitalAudio", "digital_audio"}, {"duration", "duration"}, {"img", "img"}, {"imgWidth", "img_width"},
			{"imgHeight", "img_height"}, {"staveType", "stave_type"}, {"instrument", "instrument"}};

	private Works() {
	}

	static void register(ReplacementServer server, File attachments) {
		server.get("/api/explore/newest", call -> list(call, call.store().all("musics"), false));
		server.get("/api/explore/hot", call -> list(call, call.store().all("musics"), true));
		server.get("/api/personal/musics", call -> {
			long id = call.qLong("id", 0);
			return list(call, call.store().where("musics", m -> m.get("user_id").getAsLong() == id), false);
		});
		server.get("/api/music", call -> {
			Store store = call.store();
			JsonObject music = music(call, call.qLong("id", 0));
			long id = music.get("id").getAsLong();
			long visitor = call.qLong("visitor", 0);
			// the ranking: one entry a giver with all they gave, most first
			Map<Long, JsonObject> givers = new LinkedHashMap<>();
			for (JsonObject reward : store.where("rewards", r -> r.get("music_id").getAsLong() == id)) {
				JsonObject giver = givers.computeIfAbsent(reward.get("user_id").getAsLong(), user -> {
					JsonObject entry = reward.deepCopy();
					entry.addProperty("coin", 0);
					entry.add("user", Accounts.publicUser(store.byId("users", user)));
					return entry;
				});
				giver.addProperty("coin", giver.get("coin").getAsLong() + reward.get("coin").getAsLong());
			}
			List<JsonObject> ranking = new ArrayList<>(givers.values());
			ranking.sort(Comparator.comparingLong((JsonObject r) -> -r.get("coin").getAsLong()));
			JsonObject answer = new JsonObject();
			answer.add("music", show(store, music, visitor));
			answer.add("reward", array(ranking));
			JsonArray coins = new JsonArray();
			for (JsonObject offer : store.all("reward_coins")) {
				JsonObject coin = new JsonObject();
				coin.add("value", offer.get("value"));
				coin.add("remark", offer.get("remark"));
				coins.add(coin);
			}
			answer.add("rewardCoinList", coins);
			JsonObject own = givers.get(visitor);
			if (own != null) {
				own = own.deepCopy();
				own.remove("user");
			}
			answer.add("userReward", own == null ? JsonNull.INSTANCE : own);
			return answer;
		});
		server.post("/api/music/save", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			if (call.store().byId("attachments", call.bLong("audio", 0)) == null) {
				throw new Call.Fail(5, "请上传作品录音");
			}
			JsonObject body = call.body();
			JsonObject music = new JsonObject();
			music.add("user_id", user.get("id"));
			for (String[] field : SAVED) {
				if (body.has(field[0])) {
					music.add(field[1], body.get(field[0]));
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("music", show(call.store(), call.store().insert("musics", music), user.get("id").getAsLong()));
			return answer;
		});
		server.post("/api/music/like", call -> {
			long user = Accounts.self(call, call.bLong("userId", 0)).get("id").getAsLong();
			long id = music(call, call.bLong("musicId", 0)).get("id").getAsLong();
			// a like taken back when it is there, given when not
			if (call.store().delete("music_likes", l -> l.get("music_id").getAsLong() == id && l.get("user_id").getAsLong() == user) == 0) {
				JsonObject like = new JsonObject();
				like.addProperty("music_id", id);
				like.addProperty("user_id", user);
				call.store().insert("music_likes", like);
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("likeNum", count(call.store(), "music_likes", id));
			return answer;
		});
		server.get("/api/music/comments", call -> {
			long id = music(call, call.qLong("id", 0)).get("id").getAsLong();
			List<JsonObject> comments = new ArrayList<>();
			for (JsonObject comment : newestFirst(call.store().where("music_comments", c -> c.get("music_id").getAsLong() == id))) {
				comments.add(comment(call.store(), comment));
			}
			return call.page("comments", comments);
		});
		server.post("/api/music/comment", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			long id = music(call, call.bLong("musicId", 0)).get("id").getAsLong();
			String content = Accounts.require(call.b("content"), "评论内容不能为空");
			long parentId = call.bLong("parentId", 0);
			JsonObject parent = parentId == 0 ? null : call.store().byId("music_comments", parentId);
			if (parentId != 0 && (parent == null || parent.get("music_id").getAsLong() != id)) {
				throw new Call.Fail(5, "回复的评论不存在");
			}
			JsonObject comment = new JsonObject();
			comment.addProperty("music_id", id);
			comment.add("user_id", user.get("id"));
			comment.addProperty("parent_id", parentId);
			comment.addProperty("content", content);
			JsonObject answer = new JsonObject();
			answer.add("comment", comment(call.store(), call.store().insert("music_comments", comment)));
			return answer;
		});
		server.post("/api/music/reward", call -> {
			JsonObject giver = Accounts.self(call, call.bLong("userId", 0));
			JsonObject music = music(call, call.bLong("musicId", 0));
			long coin = call.bLong("coin", 0);
			if (coin <= 0) {
				throw new Call.Fail(5, "请选择打赏的约豆数");
			}
			JsonObject author = Accounts.user(call, music.get("user_id").getAsLong());
			String title = Accounts.text(music, "title");
			Accounts.addCoins(call.store(), giver, -coin, "打赏作品《" + title + "》");
			Accounts.addCoins(call.store(), author, coin, "作品《" + title + "》获得打赏");
			JsonObject reward = new JsonObject();
			reward.add("user_id", giver.get("id"));
			reward.add("to_user_id", author.get("id"));
			reward.add("music_id", music.get("id"));
			reward.addProperty("coin", coin);
			call.store().insert("rewards", reward);
			JsonObject answer = new JsonObject();
			answer.add("userProperty", Accounts.property(giver));
			return answer;
		});
		server.get("/api/tone/all", call -> call.page("tones", catalogue(call.store(), "tones", attachments)));
		ReplacementServer.Route ads = call -> {
			String place = call.path().substring("/api/ad/".length());
			long postId = call.qLong("postId", 0);
			List<JsonObject> shown = new ArrayList<>();
			for (JsonObject ad : catalogue(call.store(), "ads", attachments)) {
				if (place.equals(Accounts.text(ad, "place")) && postId == (ad.has("post_id") ? ad.get("post_id").getAsLong() : 0)) {
					ad = ad.deepCopy();
					// a link to one of this server's pages is given on the host the app asked
					if (Accounts.text(ad, "link").startsWith("/")) {
						ad.addProperty("link", "http://" + call.header("Host") + Accounts.text(ad, "link"));
					}
					shown.add(ad);
				}
			}
			// numbered positions in their order; a post's ads are placed by name (TOP, MIDDLE)
			shown.sort(Comparator.comparingLong(a -> a.get("position").getAsJsonPrimitive().isNumber() ? a.get("position").getAsLong() : 0));
			JsonObject answer = new JsonObject();
			answer.add("ads", array(shown));
			// the banners' proportions, from the first banner's picture
			JsonObject picture = shown.isEmpty() ? null : call.store().byId("attachments", shown.get(0).get("banner").getAsLong());
			if (picture != null && picture.has("width")) {
				answer.add("width", picture.get("width"));
				answer.add("height", picture.get("height"));
			}
			return answer;
		};
		server.get("/api/ad/explore", ads);
		server.get("/api/ad/store", ads);
		server.get("/api/ad/post", ads);
	}

	private static JsonObject list(Call call, List<JsonObject> musics, boolean hottest) {
		long visitor = call.qLong("visitor", 0);
		List<JsonObject> shown = new ArrayList<>();
		for (JsonObject music : newestFirst(musics)) {
			shown.add(show(call.store(), music, visitor));
		}
		if (hottest) {
			shown.sort(Comparator.comparingLong((JsonObject m) -> -m.get("like_num").getAsLong()));
		}
		return call.page("musics", shown);
	}

	private static List<JsonObject> newestFirst(List<JsonObject> rows) {
		rows.sort(Comparator.comparingLong((JsonObject r) -> -r.get("_t").getAsLong()).thenComparingLong(r -> -r.get("id").getAsLong()));
		return rows;
	}

	static JsonObject music(Call call, long id) {
		JsonObject music = call.store().byId("musics", id);
		if (music == null) {
			throw new Call.Fail(5, "作品不存在");
		}
		return music;
	}

	/** A work as the app shows it: its counts, whether the visitor likes it, and its author. */
	private static JsonObject show(Store store, JsonObject music, long visitor) {
		long id = music.get("id").getAsLong();
		JsonObject shown = music.deepCopy();
		shown.addProperty("like_num", count(store, "music_likes", id));
		shown.addProperty("comment_num", count(store, "music_comments", id));
		shown.addProperty("visitor", visitor);
		JsonObject like = store.first("music_likes", l -> l.get("music_id").getAsLong() == id && l.get("user_id").getAsLong() == visitor);
		shown.add("visitor_like", like == null ? JsonNull.INSTANCE : like.get("id"));
		shown.add("user", Accounts.publicUser(store.byId("users", music.get("user_id").getAsLong())));
		return shown;
	}

	private static long count(Store store, String table, long musicId) {
		return store.where(table, r -> r.get("music_id").getAsLong() == musicId).size();
	}

	private static JsonObject comment(Store store, JsonObject comment) {
		JsonObject shown = comment.deepCopy();
		JsonObject user = store.byId("users", comment.get("user_id").getAsLong());
		shown.add("user", Accounts.publicUser(user));
		JsonObject parent = store.byId("music_comments", comment.get("parent_id").getAsLong());
		if (parent != null) {
			JsonObject by = store.byId("users", parent.get("user_id").getAsLong());
			JsonObject replied = new JsonObject();
			for (String field : new String[] {"id", "user_id", "content", "create_time"}) {
				replied.add(field, parent.get(field));
			}
			for (String field : new String[] {"nickname", "gender", "portrait"}) {
				replied.add(field, by.get(field));
			}
			shown.add("parent", replied);
		}
		return shown;
	}

	/**
	 * The rows of a catalogue table. A seed row names its files under "files" (field: file in the
	 * seed folder); each becomes an attachment, whose id the field then holds.
	 */
	static List<JsonObject> catalogue(Store store, String table, File attachments) throws IOException {
		List<JsonObject> rows = store.all(table);
		for (JsonObject row : rows) {
			if (row.has("files")) {
				for (Map.Entry<String, JsonElement> file : row.remove("files").getAsJsonObject().entrySet()) {
					String name = file.getValue().getAsString();
					String mime = URLConnection.guessContentTypeFromName(name);
					byte[] bytes = Files.readAllBytes(new File(SEEDS, name).toPath());
					row.add(file.getKey(), Attachments.keep(store, attachments, bytes, mime == null ? "" : mime).get("id"));
				}
			}
		}
		return rows;
	}

	private static JsonArray array(List<JsonObject> rows) {
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}
}
