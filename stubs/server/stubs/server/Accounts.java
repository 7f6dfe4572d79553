/*
 * Part of the replacement server: accounts. Registration (e-mail, phone with an SMS code that the
 * server makes and logs, Weibo uid, WeChat code), log-in with a session token, the user's profile,
 * property (coins, points, VIP, balance, call price) and teacher summary, binding a phone (with an
 * SMS code) and changing the password. Refusals the user must see carry errorCode 5 and the reason
 * in errorDetail.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

/**
 * register adds every route to the server; each handler reads body or query values from its Call
 * and reads or changes rows in the Store's users, checkcodes, sessions and teachers tables.
 * Passwords are kept and compared only as SHA-256 hex. An SMS code is deleted once it matches, so
 * each code works once. self refuses with errorCode 12 when the id from call.user() differs from
 * the id the request names. publicUser answers a deep copy with the SECRET fields removed. move
 * checks that the result is not below zero before it changes the user or notes the trade in
 * coin_trades or cash_trades. Logging in, registering or signing in through Weibo or WeChat each
 * insert a new session with a random UUID token.
 */
public final class Accounts {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** Fields of a user row that only the server sees. */
	private static final String[] SECRET = {"password", "phone", "email", "sina_uid", "weixin_code", "coin", "point", "rmb"};

	private Accounts() {
	}

	static void register(ReplacementServer server) {
		server.post("/account/login", call -> {
			String account = call.b("account");
			return login(call, call.store().first("users", u -> account != null
					&& (account.equals(text(u, "email")) || account.equals(text(u, "phone")) || account.equals(text(u, "nickname")))),
					call.b("password"));
		});
		server.post("/account/login/phone", call -> {
			String phone = call.b("phone");
			return login(call, call.store().first("users", u -> phone != null && phone.equals(text(u, "phone"))), call.b("password"));
		});
		server.post("/account/register", call -> {
			String email = require(call.b("email"), "请填写邮箱");
			unique(call, "email", email, "该邮箱已注册");
			JsonObject user = newUser(call, call.b("nickname"), call.b("password"));
			user.addProperty("email", email);
			return session(call, user);
		});
		server.get("/api/phone/checkcode", call -> {
			String phone = require(call.q("phone"), "请填写手机号");
			String code = String.format("%04d", RANDOM.nextInt(10000));
			call.store().delete("checkcodes", c -> phone.equals(text(c, "phone")));
			JsonObject row = new JsonObject();
			row.addProperty("phone", phone);
			row.addProperty("code", code);
			call.store().insert("checkcodes", row);
			System.out.println("replacement server: check code for " + phone + " is " + code);
			return new JsonObject();
		});
		server.post("/account/register/phone", call -> {
			String phone = require(call.b("phone"), "请填写手机号");
			checkCode(call, phone, call.b("checkCode"));
			unique(call, "phone", phone, "该手机号已注册");
			JsonObject user = newUser(call, call.b("nickname"), call.b("password"));
			user.addProperty("phone", phone);
			return session(call, user);
		});
		server.post("/account/login/sina", call -> {
			String uid = require(call.b("sinaToken"), "微博授权失败");
			JsonObject user = call.store().first("users", u -> uid.equals(text(u, "sina_uid")));
			if (user == null) {
				throw new Call.Fail(1, "该微博账号尚未注册");
			}
			return session(call, user);
		});
		server.post("/account/register/sina", call -> {
			String uid = require(call.b("sinaToken"), "微博授权失败");
			unique(call, "sina_uid", uid, "该微博账号已注册");
			JsonObject user = newUser(call, call.b("nickname"), null);
			user.addProperty("sina_uid", uid);
			return session(call, user);
		});
		server.post("/account/login/weixin", call -> {
			String code = require(call.b("code"), "微信授权失败");
			JsonObject user = call.store().first("users", u -> code.equals(text(u, "weixin_code")));
			if (user == null) {
				String nickname = call.b("nickname");
				if (nickname == null || nickname.isEmpty()) {
					throw new Call.Fail(14, "请输入昵称");
				}
				if (call.store().first("users", u -> nickname.equals(text(u, "nickname"))) != null) {
					throw new Call.Fail(13, "昵称已被占用");
				}
				user = newUser(call, nickname, null);
				user.addProperty("weixin_code", code);
			}
			return session(call, user);
		});
		server.get("/account/user", call -> whole(user(call, call.qLong("userId", 0))));
		server.get("/api/user/profile", call -> {
			JsonObject answer = new JsonObject();
			answer.add("user", publicUser(user(call, call.qLong("userId", 0))));
			return answer;
		});
		server.get("/api/user/property", call -> whole(self(call, call.qLong("userId", 0))));
		server.post("/api/user/modifyprofile", call -> {
			JsonObject user = self(call, call.bLong("userId", 0));
			JsonObject body = call.body();
			for (String field : new String[] {"gender", "portrait", "birthday", "description"}) {
				if (body.has(field) && !body.get(field).isJsonNull()) {
					user.add(field, body.get(field));
				}
			}
			if (body.has("album")) {
				user.addProperty("album", join(body.getAsJsonArray("album"), ","));
			}
			if (body.has("tags")) {
				user.addProperty("tags", join(body.getAsJsonArray("tags"), " "));
			}
			JsonObject answer = new JsonObject();
			answer.add("user", publicUser(user));
			return answer;
		});
		server.post("/api/user/modifyproperty", call -> {
			JsonObject user = self(call, call.bLong("userId", 0));
			user.addProperty("call_price", Double.parseDouble(require(call.b("callPrice"), "请设置通话价格")));
			return new JsonObject();
		});
		server.post("/account/binding/phone", call -> {
			JsonObject user = self(call, call.bLong("userId", 0));
			String phone = require(call.b("phone"), "请填写手机号");
			JsonObject holder = call.store().first("users", u -> phone.equals(text(u, "phone")));
			if (holder != null && holder.get("id").getAsLong() != user.get("id").getAsLong()) {
				throw new Call.Fail(5, "该手机号已被绑定");
			}
			checkCode(call, phone, call.b("checkCode"));
			user.addProperty("phone", phone);
			JsonObject answer = new JsonObject();
			answer.add("userProperty", property(user));
			return answer;
		});
		server.post("/api/user/changepwd", call -> {
			JsonObject user = self(call, call.bLong("userId", 0));
			String old = call.b("oldPassword");
			if (old == null || !hash(old).equals(text(user, "password"))) {
				throw new Call.Fail(5, "原密码错误");
			}
			user.addProperty("password", hash(require(call.b("newPassword"), "请填写新密码")));
			return new JsonObject();
		});
		server.get("/api/teacher/summary", call -> {
			long id = call.qLong("userId", 0);
			JsonObject teacher = call.store().first("teachers", t -> t.get("user_id").getAsLong() == id);
			JsonObject answer = new JsonObject();
			answer.add("teacher", teacher == null ? JsonNull.INSTANCE : teacher);
			return answer;
		});
	}

	/**
	 * Moves the user's coins by delta (negative to spend) and notes it in coin_trades; spending
	 * more than the user has is refused with errorCode 5.
	 */
	static void addCoins(Store store, JsonObject user, long delta, String title) {
		move(store, user, "coin", delta, title, "coin_trades", "约豆不足");
	}

	/** The same for the balance (rmb), noted in cash_trades. */
	static void addBalance(Store store, JsonObject user, double delta, String title) {
		move(store, user, "rmb", delta, title, "cash_trades", "余额不足");
	}

	private static void move(Store store, JsonObject user, String field, double delta, String title, String table, String refusal) {
		double now = user.get(field).getAsDouble() + delta;
		if (now < 0) {
			throw new Call.Fail(5, refusal);
		}
		if (field.equals("coin")) {
			user.addProperty(field, (long) now);
		} else {
			user.addProperty(field, now);
		}
		JsonObject trade = new JsonObject();
		trade.add("user_id", user.get("id"));
		trade.addProperty(field, delta);
		trade.addProperty("title", title);
		store.insert(table, trade);
	}

	static String text(JsonObject row, String field) {
		JsonElement value = row.get(field);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	static String require(String value, String refusal) {
		if (value == null || value.trim().isEmpty()) {
			throw new Call.Fail(5, refusal);
		}
		return value.trim();
	}

	private static void unique(Call call, String field, String value, String refusal) {
		if (call.store().first("users", u -> value.equals(text(u, field))) != null) {
			throw new Call.Fail(5, refusal);
		}
	}

	private static void checkCode(Call call, String phone, String code) {
		JsonObject sent = call.store().first("checkcodes", c -> phone.equals(text(c, "phone")));
		if (sent == null || !text(sent, "code").equals(code)) {
			throw new Call.Fail(5, "验证码错误");
		}
		call.store().delete("checkcodes", c -> phone.equals(text(c, "phone")));
	}

	private static JsonObject newUser(Call call, String nickname, String password) {
		String name = require(nickname, "请填写昵称");
		if (call.store().first("users", u -> name.equals(text(u, "nickname"))) != null) {
			throw new Call.Fail(5, "昵称已被占用");
		}
		JsonObject user = new JsonObject();
		user.addProperty("nickname", name);
		user.addProperty("gender", 1);
		user.addProperty("portrait", 0);
		for (String field : new String[] {"birthday", "album", "tags", "description"}) {
			user.addProperty(field, "");
		}
		user.addProperty("coin", 0);
		user.addProperty("point", 0);
		user.addProperty("rmb", 0);
		user.addProperty("super_vip", 0);
		user.addProperty("vip_expire", 0);
		user.addProperty("call_price", 0);
		if (password != null) {
			user.addProperty("password", hash(require(password, "请填写密码")));
		}
		return call.store().insert("users", user);
	}

	private static JsonObject login(Call call, JsonObject user, String password) {
		if (user == null || password == null || !hash(password).equals(text(user, "password"))) {
			throw new Call.Fail(5, "账号或密码错误");
		}
		return session(call, user);
	}

	/** A new session for the user, answered as every log-in is. */
	private static JsonObject session(Call call, JsonObject user) {
		JsonObject session = new JsonObject();
		session.addProperty("user_id", user.get("id").getAsLong());
		session.addProperty("token", UUID.randomUUID().toString());
		call.store().insert("sessions", session);
		JsonObject answer = new JsonObject();
		answer.addProperty("X-MEET-USER-TOKEN", text(session, "token"));
		answer.add("user", publicUser(user));
		answer.add("userRonglian", ronglian(user));
		return answer;
	}

	static JsonObject user(Call call, long id) {
		JsonObject user = call.store().byId("users", id);
		if (user == null) {
			throw new Call.Fail(5, "用户不存在");
		}
		return user;
	}

	/** The calling user, who must be the user the call names. */
	static JsonObject self(Call call, long id) {
		long caller = call.user();
		if (caller != id) {
			throw new Call.Fail(12, "请重新登录");
		}
		return user(call, id);
	}

	/** The user as others may see it. */
	static JsonObject publicUser(JsonObject user) {
		JsonObject copy = user.deepCopy();
		for (String field : SECRET) {
			copy.remove(field);
		}
		return copy;
	}

	static JsonObject property(JsonObject user) {
		JsonObject property = new JsonObject();
		property.addProperty("phone", text(user, "phone") == null ? "" : text(user, "phone"));
		for (String field : new String[] {"point", "coin", "super_vip", "vip_expire", "call_price", "rmb"}) {
			property.add(field, user.get(field));
		}
		return property;
	}

	/** The user with its IM account and its property, as /account/user and /user/property answer. */
	private static JsonObject whole(JsonObject user) {
		JsonObject answer = new JsonObject();
		answer.add("user", publicUser(user));
		answer.add("userRonglian", ronglian(user));
		answer.add("userProperty", property(user));
		return answer;
	}

	private static JsonObject ronglian(JsonObject user) {
		long id = user.get("id").getAsLong();
		JsonObject ronglian = new JsonObject();
		ronglian.addProperty("user_id", id);
		ronglian.addProperty("voip_account", "voip" + id);
		ronglian.addProperty("sub_account_sid", "sub" + id);
		ronglian.addProperty("sub_token", hash("sub" + id).substring(0, 16));
		ronglian.addProperty("voip_pwd", hash("voip" + id).substring(0, 8));
		return ronglian;
	}

	private static String join(JsonArray values, String separator) {
		StringBuilder joined = new StringBuilder();
		for (JsonElement value : values) {
			if (joined.length() > 0) {
				joined.append(separator);
			}
			joined.append(value.getAsString());
		}
		return joined.toString();
	}

	static String hash(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
