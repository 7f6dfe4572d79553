/*
 * Part of the replacement server: people and places. Friendships (follow, block, friends as
 * mutual follows, fans, contacts, blacklist and their counts), call permission, gift summary,
 * invite codes, the explore sections and open cities (seed files), and the searches around a
 * position: teachers, courses and users (concerts: Concerts), with distances the server computes.
 * A user's position is the place of the user's teacher row (teachers and courses are shared with
 * the teachers' area: rows keep their fields). A user who is blocked can't follow the blocker,
 * and blocked() tells the message delivery whom to refuse.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class People {

	/** The favor (flowers exchanged) from which two users may call each other. */
	private static final long CALL_FAVOR = 10;
	/** The coins that redeeming an invite code grants to the redeemer and to the inviter. */
	private static final long INVITE_COINS = 20;
	private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private People() {
	}

	static void register(ReplacementServer server) {
		server.post("/api/friendship/follow", call -> relate(call, (row, me, other) -> {
			if (me == other) {
				throw new Call.Fail(5, "不能关注自己");
			}
			if (flag(row, other, "blacklist")) {
				throw new Call.Fail(5, "对方已将你拉黑");
			}
			if (flag(row, me, "blacklist")) {
				throw new Call.Fail(5, "请先将对方移出黑名单");
			}
			set(row, me, "follow", true);
		}));
		server.post("/api/friendship/unfollow", call -> relate(call, (row, me, other) -> set(row, me, "follow", false)));
		server.post("/api/friendship/black", call -> relate(call, (row, me, other) -> {
			if (me == other) {
				throw new Call.Fail(5, "不能拉黑自己");
			}
			set(row, me, "blacklist", true);
			set(row, me, "follow", false);
			set(row, other, "follow", false);
		}));
		server.post("/api/friendship/unblack", call -> relate(call, (row, me, other) -> set(row, me, "blacklist", false)));
		server.get("/api/friendship/friends", call -> {
			long me = mine(call);
			JsonObject answer = call.page("friends", contacts(call.store(), me, "friends"));
			answer.addProperty("friendsNum", relations(call.store(), me, "friends").size());
			answer.addProperty("followedNum", relations(call.store(), me, "followed").size());
			answer.addProperty("fansNum", relations(call.store(), me, "fans").size());
			answer.addProperty("groupsNum", call.store().where("group_members", m -> m.get("user_id").getAsLong() == me).size());
			return answer;
		});
		server.get("/api/friendship/followed", call -> call.page("followed", contacts(call.store(), mine(call), "followed")));
		server.get("/api/friendship/fans", call -> call.page("fans", contacts(call.store(), mine(call), "fans")));
		server.get("/api/friendship/contacts", call -> call.page("groups", contacts(call.store(), mine(call), "contacts")));
		server.get("/api/friendship/blacklist", call -> call.page("blacklist", contacts(call.store(), mine(call), "blacklist")));
		server.get("/api/call/permission", call -> {
			long me = mine(call);
			JsonObject other = Accounts.user(call, call.qLong("toUserId", 0));
			long them = other.get("id").getAsLong();
			long favor = 0;
			for (JsonObject gift : call.store().all("gifts")) {
				long from = gift.get("user_id").getAsLong();
				long to = gift.get("to_user_id").getAsLong();
				if ((from == me && to == them) || (from == them && to == me)) {
					favor += gift.get("gift_num").getAsLong();
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("callPrice", other.get("call_price"));
			answer.addProperty("callFavor", CALL_FAVOR);
			answer.addProperty("favor", favor);
			answer.addProperty("favorTips", "互赠鲜花可提升亲密度，亲密度达到" + CALL_FAVOR + "即可通话");
			JsonObject row = find(call.store(), me, them);
			answer.add("friendship", row == null ? JsonNull.INSTANCE : row);
			JsonObject ronglian = new JsonObject();
			ronglian.addProperty("user_id", them);
			ronglian.addProperty("voip_account", "voip" + them);
			ronglian.addProperty("sub_account_sid", "sub" + them);
			answer.add("userRonglian", ronglian);
			return answer;
		});
		server.get("/api/gift/summary", call -> {
			long id = call.qLong("userId", 0);
			Map<String, Long> sums = new LinkedHashMap<>();
			for (JsonObject gift : call.store().where("gifts", g -> g.get("to_user_id").getAsLong() == id)) {
				sums.merge(gift.get("gift_id").getAsString(), gift.get("gift_num").getAsLong(), Long::sum);
			}
			JsonArray gifts = new JsonArray();
			sums.forEach((gift, num) -> {
				JsonObject row = new JsonObject();
				row.addProperty("gift_id", gift);
				row.addProperty("gift_num", num);
				gifts.add(row);
			});
			JsonObject answer = new JsonObject();
			answer.add("gifts", gifts);
			return answer;
		});
		server.get("/api/invite", call -> {
			JsonObject answer = new JsonObject();
			answer.addProperty("code", inviteCode(call.store(), mine(call)));
			answer.addProperty("tips", "好友填写你的邀请码，你和好友各得" + INVITE_COINS + "约豆");
			return answer;
		});
		server.post("/api/invite/redeem", call -> {
			JsonObject me = Accounts.self(call, call.bLong("userId", 0));
			long id = me.get("id").getAsLong();
			String code = Accounts.require(call.b("code"), "请输入邀请码").toUpperCase();
			JsonObject invite = call.store().first("invites", i -> code.equals(i.get("code").getAsString()));
			if (invite == null) {
				throw new Call.Fail(5, "邀请码不存在");
			}
			if (invite.get("user_id").getAsLong() == id) {
				throw new Call.Fail(5, "不能使用自己的邀请码");
			}
			if (call.store().first("invite_redeems", r -> r.get("user_id").getAsLong() == id) != null) {
				throw new Call.Fail(5, "你已经使用过邀请码");
			}
			JsonObject redeem = new JsonObject();
			redeem.addProperty("user_id", id);
			redeem.add("inviter_id", invite.get("user_id"));
			call.store().insert("invite_redeems", redeem);
			Accounts.addCoins(call.store(), me, INVITE_COINS, "使用邀请码");
			Accounts.addCoins(call.store(), Accounts.user(call, invite.get("user_id").getAsLong()), INVITE_COINS, "邀请好友");
			return new JsonObject();
		});
		server.get("/api/location/cities", call -> {
			Map<String, JsonArray> groups = new LinkedHashMap<>();
			for (JsonObject city : call.store().all("cities")) {
				JsonObject copy = city.deepCopy();
				copy.remove("_t");
				groups.computeIfAbsent(copy.remove("group").getAsString(), g -> new JsonArray()).add(copy);
			}
			JsonArray cities = new JsonArray();
			for (JsonArray group : groups.values()) {
				JsonObject row = new JsonObject();
				row.add("cities", group);
				cities.add(row);
			}
			JsonObject answer = new JsonObject();
			answer.add("cities", cities);
			answer.addProperty("var_city", "cityId");
			return answer;
		});
		server.get("/api/explore/commend", call -> {
			String styles = "," + (call.q("styles") == null ? "" : call.q("styles")) + ",";
			String base = "http://" + call.header("Host");
			List<JsonObject> sections = new ArrayList<>();
			for (JsonObject section : call.store().all("explore_sections")) {
				if (styles.contains("," + section.get("style").getAsString() + ",")) {
					JsonObject copy = section.deepCopy();
					absolute(copy, "more_link", base);
					for (JsonElement data : copy.getAsJsonArray("datas")) {
						absolute(data.getAsJsonObject(), "link", base);
					}
					sections.add(copy);
				}
			}
			return call.page("sections", sections);
		});
		server.get("/api/dating/teachers", call -> {
			double lon = Double.parseDouble(call.q("lon"));
			double lat = Double.parseDouble(call.q("lat"));
			JsonArray teachers = new JsonArray();
			for (JsonObject teacher : near(call.store(), lon, lat, words(call.q("keywords")), -1)) {
				if (teacher.get("distance").getAsDouble() <= Double.parseDouble(call.q("range"))) {
					teachers.add(teacher);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("teachers", teachers);
			return answer;
		});
		server.get("/api/dating/users", call -> {
			double lon = Double.parseDouble(call.q("lon"));
			double lat = Double.parseDouble(call.q("lat"));
			JsonArray users = new JsonArray();
			for (JsonObject teacher : near(call.store(), lon, lat, new String[0], -1)) {
				if (teacher.get("distance").getAsDouble() <= Double.parseDouble(call.q("range"))) {
					JsonObject user = Accounts.publicUser(Accounts.user(call, teacher.get("user_id").getAsLong()));
					user.add("distance", teacher.get("distance"));
					user.add("longitude", teacher.get("longitude"));
					user.add("latitude", teacher.get("latitude"));
					user.addProperty("is_teacher", 1);
					users.add(user);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("users", users);
			return answer;
		});
		server.get("/api/dating/courses", call -> {
			long id = call.qLong("userId", 0);
			JsonObject teacher = call.store().first("teachers", t -> t.get("user_id").getAsLong() == id);
			if (teacher == null) {
				throw new Call.Fail(5, "该用户不是老师");
			}
			String[] words = words(call.q("keywords"));
			JsonArray courses = new JsonArray();
			for (JsonObject course : call.store().where("courses", c -> c.get("user_id").getAsLong() == id)) {
				if (matches(words, course, "title", "content")) {
					courses.add(course);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("courses", courses);
			answer.add("teacher", teacherView(call.store(), teacher));
			return answer;
		});
		server.get("/api/explore/teachers", call -> call.page("teachers", near(call.store(),
				Double.parseDouble(call.q("longitude")), Double.parseDouble(call.q("latitude")), words(call.q("keyword")),
				call.qLong("gender", -1))));
		server.get("/api/explore/users", call -> {
			String viewer = call.header("X-MEET-USER-ID");
			List<JsonObject> users = new ArrayList<>();
			for (JsonObject teacher : near(call.store(), Double.parseDouble(call.q("longitude")),
					Double.parseDouble(call.q("latitude")), words(call.q("keyword")), call.qLong("gender", -1))) {
				if (!teacher.get("user_id").getAsString().equals(viewer)) {
					JsonObject user = contact(call.store(), Accounts.user(call, teacher.get("user_id").getAsLong()));
					user.add("distance", teacher.get("distance"));
					users.add(user);
				}
			}
			return call.page("users", users);
		});
		server.get("/api/explore/courses", call -> {
			double lon = Double.parseDouble(call.q("lon"));
			double lat = Double.parseDouble(call.q("lat"));
			String[] words = words(call.q("keyword"));
			List<JsonObject> courses = new ArrayList<>();
			for (JsonObject teacher : near(call.store(), lon, lat, new String[0], -1)) {
				long id = teacher.get("user_id").getAsLong();
				for (JsonObject course : call.store().where("courses", c -> c.get("user_id").getAsLong() == id)) {
					if (matches(words, course, "title", "content")) {
						JsonObject copy = course.deepCopy();
						copy.remove("_t");
						JsonObject user = teacher.deepCopy();
						user.add("id", teacher.get("user_id"));
						copy.add("user", user);
						copy.add("distance", teacher.get("distance"));
						courses.add(copy);
					}
				}
			}
			return call.page("courses", courses);
		});
	}

	/**
	 * Whether the receiver has blocked the sender: the server then refuses what the sender sends
	 * to the receiver (follows, messages).
	 */
	public static boolean blocked(Store store, long sender, long receiver) {
		JsonObject row = find(store, sender, receiver);
		return row != null && flag(row, receiver, "blacklist");
	}

	private interface Change {
		void apply(JsonObject row, long me, long other);
	}

	/** A change of the caller's relation to toUserId; answers with the friendship row. */
	private static JsonObject relate(Call call, Change change) throws Exception {
		long me = Accounts.self(call, call.bLong("userId", 0)).get("id").getAsLong();
		long other = Accounts.user(call, call.bLong("toUserId", 0)).get("id").getAsLong();
		JsonObject row = find(call.store(), me, other);
		boolean fresh = row == null;
		if (fresh) {
			row = new JsonObject();
			row.addProperty("user_id", me);
			row.addProperty("to_user_id", other);
			for (String field : new String[] {"user_follow", "to_user_follow", "user_blacklist", "to_user_blacklist"}) {
				row.addProperty(field, "0");
			}
		}
		change.apply(row, me, other);
		if (fresh) {
			call.store().insert("friendships", row);
		}
		JsonObject answer = new JsonObject();
		answer.add("friendship", row);
		return answer;
	}

	private static JsonObject find(Store store, long a, long b) {
		return store.first("friendships", f -> {
			long user = f.get("user_id").getAsLong();
			long to = f.get("to_user_id").getAsLong();
			return (user == a && to == b) || (user == b && to == a);
		});
	}

	/** The flag ("follow" or "blacklist") on the side of the user in the row. */
	private static boolean flag(JsonObject row, long user, String what) {
		String side = row.get("user_id").getAsLong() == user ? "user_" : "to_user_";
		return "1".equals(row.get(side + what).getAsString());
	}

	private static void set(JsonObject row, long user, String what, boolean on) {
		String side = row.get("user_id").getAsLong() == user ? "user_" : "to_user_";
		row.addProperty(side + what, on ? "1" : "0");
	}

	/** The calling user, who must be the userId the query names. */
	private static long mine(Call call) {
		return Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
	}

	/**
	 * The friendship rows of the user of one kind, newest first: friends (both follow), followed
	 * (the user follows), fans (follow the user), contacts (either follows), blacklist (the user
	 * blocks); a block on either side leaves a pair out of all but the blacklist.
	 */
	private static List<JsonObject> relations(Store store, long me, String kind) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject row : store.all("friendships")) {
			long user = row.get("user_id").getAsLong();
			long to = row.get("to_user_id").getAsLong();
			if (user != me && to != me) {
				continue;
			}
			long other = user == me ? to : user;
			boolean mine = flag(row, me, "follow");
			boolean theirs = flag(row, other, "follow");
			boolean blocked = flag(row, me, "blacklist") || flag(row, other, "blacklist");
			boolean in;
			switch (kind) {
				case "friends":
					in = !blocked && mine && theirs;
					break;
				case "followed":
					in = !blocked && mine;
					break;
				case "fans":
					in = !blocked && theirs;
					break;
				case "contacts":
					in = !blocked && (mine || theirs);
					break;
				default:
					in = flag(row, me, "blacklist");
			}
			if (in) {
				rows.add(0, row);
			}
		}
		return rows;
	}

	/** The other users of the relations, as the contact lists show them. */
	private static List<JsonObject> contacts(Store store, long me, String kind) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject row : relations(store, me, kind)) {
			long user = row.get("user_id").getAsLong();
			JsonObject contact = contact(store, store.byId("users", user == me ? row.get("to_user_id").getAsLong() : user));
			if (kind.equals("blacklist")) {
				contact.add("id", row.get("id"));
			}
			list.add(contact);
		}
		return list;
	}

	/** A user as a contact row: user_id, profile, IM account, and teacher{teach_tags,phone} or null. */
	private static JsonObject contact(Store store, JsonObject user) {
		JsonObject row = Accounts.publicUser(user);
		long id = row.remove("id").getAsLong();
		row.remove("_t");
		row.addProperty("user_id", id);
		row.addProperty("voip_account", "voip" + id);
		row.addProperty("sub_account_sid", "sub" + id);
		JsonObject teacher = store.first("teachers", t -> t.get("user_id").getAsLong() == id);
		if (teacher == null) {
			row.add("teacher", JsonNull.INSTANCE);
		} else {
			JsonObject brief = new JsonObject();
			brief.add("teach_tags", teacher.get("teach_tags"));
			brief.add("phone", teacher.get("phone"));
			row.add("teacher", brief);
		}
		return row;
	}

	/** A teacher row with the user's nickname, gender, birthday and portrait, and a numeric grade. */
	private static JsonObject teacherView(Store store, JsonObject teacher) {
		JsonObject view = teacher.deepCopy();
		view.remove("_t");
		JsonObject user = store.byId("users", teacher.get("user_id").getAsLong());
		for (String field : new String[] {"nickname", "gender", "birthday", "portrait"}) {
			if (user.has(field)) {
				view.add(field, user.get(field));
			}
		}
		String grade = Accounts.text(teacher, "grade");
		view.addProperty("grade", grade == null || grade.isEmpty() ? 0 : Double.parseDouble(grade));
		return view;
	}

	/**
	 * The teachers with a place, nearest first, each with its distance in metres: those whose
	 * nickname or teach_tags hold one of the words (any when there are none) and of the gender
	 * (any when negative).
	 */
	private static List<JsonObject> near(Store store, double lon, double lat, String[] words, long gender) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject teacher : store.all("teachers")) {
			String tlon = Accounts.text(teacher, "longitude");
			String tlat = Accounts.text(teacher, "latitude");
			if (tlon == null || tlon.isEmpty() || tlat == null || tlat.isEmpty()) {
				continue;
			}
			JsonObject view = teacherView(store, teacher);
			if (matches(words, view, "nickname", "teach_tags") && (gender < 0 || view.get("gender").getAsLong() == gender)) {
				view.addProperty("distance", Math.round(distance(lon, lat, Double.parseDouble(tlon), Double.parseDouble(tlat))));
				found.add(view);
			}
		}
		found.sort(Comparator.comparingDouble(t -> t.get("distance").getAsDouble()));
		return found;
	}

	private static String[] words(String text) {
		return text == null || text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
	}

	private static boolean matches(String[] words, JsonObject row, String... fields) {
		if (words.length == 0) {
			return true;
		}
		for (String word : words) {
			for (String field : fields) {
				String value = Accounts.text(row, field);
				if (value != null && value.contains(word)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Metres between two points on the earth (haversine). */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The user's invite code, made the first time it is asked for. */
	private static String inviteCode(Store store, long user) {
		JsonObject invite = store.first("invites", i -> i.get("user_id").getAsLong() == user);
		if (invite == null) {
			String code = newCode();
			if (store.first("invites", i -> i.get("code").getAsString().equals(code)) != null) {
				return inviteCode(store, user);
			}
			invite = new JsonObject();
			invite.addProperty("user_id", user);
			invite.addProperty("code", code);
			store.insert("invites", invite);
		}
		return invite.get("code").getAsString();
	}

	/** Six letters or digits that can't be mistaken for each other. */
	private static String newCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
		}
		return code.toString();
	}

	/** A link of the seed given as a path ("/web/...") becomes an address on this server. */
	private static void absolute(JsonObject row, String field, String base) {
		String link = Accounts.text(row, field);
		if (link != null && link.startsWith("/")) {
			row.addProperty(field, base + link);
		}
	}
}
