/*
 * Part of the replacement server: topics and talks. Recommended topics are catalogue data (seed
 * "topics"); a talk published under a topic name finds that topic or creates it. Talks carry
 * photos (attachment ids), comments with replies (parent_id), likes and a view count; every count
 * and the visitor's like are computed from the store. The comment helpers serve the other areas'
 * comments (classroom posts, micro-lessons) too.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Talks {

	private Talks() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/topic/commend", call -> call.page("topics", decorate(call.store().where("topics",
				t -> t.get("commend").getAsInt() == 1 && t.get("destroyed").getAsInt() == 0), row -> topic(call.store(), row))));
		server.get("/api/topic/talks", call -> {
			long id = call.qLong("id", 0);
			long visitor = call.qLong("visitor", 0);
			JsonObject answer = call.page("talks", decorate(newest(call.store().where("talks",
					t -> id == 0 || t.get("topic_id").getAsLong() == id)), row -> talk(call.store(), row, visitor)));
			if (id != 0) {
				answer.add("topic", topic(call.store(), find(call, "topics", id, "话题不存在")));
			}
			return answer;
		});
		server.post("/api/topic/talk", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			// a topic is named by its id, or else by its name, which a new topic gets
			long topicId = call.bLong("topicId", 0);
			String name = topicId != 0 ? "" : Accounts.require(call.b("topicName"), "请选择话题");
			JsonArray imgs = call.body().has("imgs") ? call.body().getAsJsonArray("imgs") : new JsonArray();
			String content = call.b("content") == null ? "" : call.b("content").trim();
			if (content.isEmpty() && imgs.isEmpty()) {
				throw new Call.Fail(5, "请输入内容或添加图片");
			}
			JsonObject topic = topicId != 0 ? find(call, "topics", topicId, "话题不存在")
					: call.store().first("topics", t -> name.equals(Accounts.text(t, "name")) && t.get("destroyed").getAsInt() == 0);
			if (topic == null) {
				topic = new JsonObject();
				topic.addProperty("name", name);
				topic.addProperty("icon", 0);
				topic.addProperty("description", "");
				topic.addProperty("commend", 0);
				topic.addProperty("destroyed", 0);
				topic.add("user_id", user.get("id"));
				call.store().insert("topics", topic);
			}
			JsonObject talk = new JsonObject();
			talk.add("topic_id", topic.get("id"));
			talk.add("user_id", user.get("id"));
			talk.addProperty("content", content);
			List<String> ids = new ArrayList<>();
			for (JsonElement img : imgs) {
				ids.add(img.getAsString());
			}
			talk.addProperty("imgs", String.join(",", ids));
			// the grid sizes a single photo from its width and height
			JsonObject first = ids.isEmpty() ? null : call.store().byId("attachments", Long.parseLong(ids.get(0)));
			talk.addProperty("img_w", first != null && first.has("width") ? first.get("width").getAsInt() : 0);
			talk.addProperty("img_h", first != null && first.has("height") ? first.get("height").getAsInt() : 0);
			talk.addProperty("view_num", 0);
			call.store().insert("talks", talk);
			JsonObject answer = new JsonObject();
			answer.add("talk", talk(call.store(), talk, user.get("id").getAsLong()));
			return answer;
		});
		server.get("/api/talk", call -> {
			JsonObject talk = find(call, "talks", call.qLong("id", 0), "话题不存在");
			talk.addProperty("view_num", talk.get("view_num").getAsLong() + 1);
			JsonObject answer = new JsonObject();
			answer.add("talk", talk(call.store(), talk, call.qLong("visitor", 0)));
			return answer;
		});
		server.get("/api/talk/likeusers", call -> likeUsers(call, "talk_likes", "talk_id"));
		server.post("/api/talk/like", call -> like(call, "talk_likes", "talk_id", find(call, "talks", call.bLong("talkId", 0), "话题不存在"), true));
		server.post("/api/talk/unlike", call -> like(call, "talk_likes", "talk_id", find(call, "talks", call.bLong("talkId", 0), "话题不存在"), false));
		server.get("/api/talk/comments", call -> comments(call, "talk_comments", "talk_id"));
		server.post("/api/talk/comment", call -> comment(call, "talk_comments", "talk_id", find(call, "talks", call.bLong("talkId", 0), "话题不存在")));
	}

	static JsonObject find(Call call, String table, long id, String refusal) {
		JsonObject row = call.store().byId(table, id);
		if (row == null) {
			throw new Call.Fail(5, refusal);
		}
		return row;
	}

	/** The rows newest first. */
	static List<JsonObject> newest(List<JsonObject> rows) {
		rows.sort(Comparator.comparingLong((JsonObject r) -> r.get("id").getAsLong()).reversed());
		return rows;
	}

	/** Copies of the rows as answers show them (a copy keeps "_t", which paging reads). */
	static List<JsonObject> decorate(List<JsonObject> rows, java.util.function.Function<JsonObject, JsonObject> shape) {
		List<JsonObject> shown = new ArrayList<>();
		for (JsonObject row : rows) {
			shown.add(shape.apply(row));
		}
		return shown;
	}

	static int count(Store store, String table, String key, JsonObject of) {
		return store.where(table, r -> r.get(key).getAsLong() == of.get("id").getAsLong()).size();
	}

	static boolean liked(Store store, String table, String key, JsonObject of, long visitor) {
		return visitor > 0 && store.first(table, r -> r.get(key).getAsLong() == of.get("id").getAsLong()
				&& r.get("user_id").getAsLong() == visitor) != null;
	}

	/** The user's public fields, or null when the row names no user. */
	static JsonObject userOf(Store store, JsonObject row) {
		JsonObject user = store.byId("users", row.get("user_id").getAsLong());
		return user == null ? null : Accounts.publicUser(user);
	}

	private static JsonObject topic(Store store, JsonObject row) {
		JsonObject topic = row.deepCopy();
		topic.addProperty("talk_num", count(store, "talks", "topic_id", row));
		return topic;
	}

	private static JsonObject talk(Store store, JsonObject row, long visitor) {
		JsonObject talk = row.deepCopy();
		talk.addProperty("like_num", count(store, "talk_likes", "talk_id", row));
		talk.addProperty("comment_num", count(store, "talk_comments", "talk_id", row));
		talk.addProperty("visitor", visitor);
		// visitor_like is left out (null) unless the visitor liked the talk
		if (liked(store, "talk_likes", "talk_id", row, visitor)) {
			talk.addProperty("visitor_like", "1");
		}
		JsonObject topic = store.byId("topics", row.get("topic_id").getAsLong());
		if (topic != null) {
			JsonObject shown = new JsonObject();
			shown.add("name", topic.get("name"));
			shown.add("icon", topic.get("icon"));
			talk.add("topic", shown);
		}
		talk.add("user", userOf(store, row));
		return talk;
	}

	/** Likes the row once (a second like changes nothing) or takes the like back; answers likeNum. */
	static JsonObject like(Call call, String table, String key, JsonObject of, boolean like) throws java.io.IOException {
		JsonObject user = Accounts.self(call, call.bLong("userId", 0));
		long userId = user.get("id").getAsLong();
		if (!like) {
			call.store().delete(table, r -> r.get(key).getAsLong() == of.get("id").getAsLong() && r.get("user_id").getAsLong() == userId);
		} else if (!liked(call.store(), table, key, of, userId)) {
			JsonObject row = new JsonObject();
			row.add(key, of.get("id"));
			row.addProperty("user_id", userId);
			call.store().insert(table, row);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("likeNum", count(call.store(), table, key, of));
		return answer;
	}

	/** The users who liked the row named by "id", latest like first, under "likeUsers". */
	static JsonObject likeUsers(Call call, String table, String key) {
		long id = call.qLong("id", 0);
		return call.page("likeUsers", decorate(newest(call.store().where(table, r -> r.get(key).getAsLong() == id)), like -> {
			JsonObject user = userOf(call.store(), like);
			user.add("user_id", like.get("user_id"));
			user.add("_t", like.get("_t"));
			return user;
		}));
	}

	/** The comments of the row named by "id", newest first. */
	static JsonObject comments(Call call, String table, String key) {
		long id = call.qLong("id", 0);
		return call.page("comments", decorate(newest(call.store().where(table, r -> r.get(key).getAsLong() == id)),
				row -> comment(call.store(), table, row)));
	}

	/** Adds a comment (a reply when parentId names a comment on the same row); answers it. */
	static JsonObject comment(Call call, String table, String key, JsonObject of) throws java.io.IOException {
		JsonObject user = Accounts.self(call, call.bLong("userId", 0));
		String content = Accounts.require(call.b("content"), "评论内容不能为空");
		long parentId = call.bLong("parentId", 0);
		JsonObject row = new JsonObject();
		row.add(key, of.get("id"));
		row.add("user_id", user.get("id"));
		row.addProperty("content", content);
		if (parentId > 0) {
			JsonObject parent = call.store().byId(table, parentId);
			if (parent == null || parent.get(key).getAsLong() != of.get("id").getAsLong()) {
				throw new Call.Fail(5, "回复的评论不存在");
			}
			row.addProperty("parent_id", parentId);
		}
		call.store().insert(table, row);
		JsonObject answer = new JsonObject();
		answer.add("comment", comment(call.store(), table, row));
		return answer;
	}

	static JsonObject comment(Store store, String table, JsonObject row) {
		JsonObject comment = row.deepCopy();
		comment.add("user", userOf(store, row));
		if (row.has("parent_id")) {
			JsonObject parent = store.byId(table, row.get("parent_id").getAsLong());
			if (parent != null) {
				JsonObject shown = new JsonObject();
				for (String field : new String[] {"id", "user_id", "content", "create_time"}) {
					shown.add(field, parent.get(field));
				}
				JsonObject author = userOf(store, parent);
				for (String field : new String[] {"nickname", "gender", "portrait"}) {
					shown.add(field, author == null ? null : author.get(field));
				}
				comment.add("parent", shown);
			}
		}
		return comment;
	}
}
