/*
 * Part of the replacement server: classroom posts and micro-lessons (weike). Posts and weikes are
 * catalogue data (seeds "posts", "weikes", with "pay_options" and the lessons' "groups"); a post's
 * page and a weike's share page are served under /web. Likes, comments, orders, balance payments,
 * buyers and the check that admits a lesson's buyers to its group (making them members) are
 * computed from the store.
 * Alipay and WeChat pay never reach this server (their stand-ins answer unpaid).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Classroom {

	private Classroom() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/classroom/commend", call -> {
			long visitor = call.qLong("visitor", 0);
			return call.page("posts", Talks.decorate(Talks.newest(call.store().all("posts")), row -> post(call, row, visitor)));
		});
		server.get("/api/post", call -> {
			JsonObject row = Talks.find(call, "posts", call.qLong("id", 0), "文章不存在");
			long visitor = call.qLong("visitor", 0);
			JsonObject post = post(call, row, visitor);
			post.add("content", row.get("content"));
			if (Talks.liked(call.store(), "post_likes", "post_id", row, visitor)) {
				post.addProperty("visitor_like", "1");
			}
			JsonArray comments = new JsonArray();
			for (JsonObject comment : Talks.newest(call.store().where("post_comments", c -> c.get("post_id").getAsLong() == row.get("id").getAsLong()))) {
				comments.add(Talks.comment(call.store(), "post_comments", comment));
			}
			post.add("comments", comments);
			JsonArray likeUsers = new JsonArray();
			for (JsonObject like : Talks.newest(call.store().where("post_likes", l -> l.get("post_id").getAsLong() == row.get("id").getAsLong()))) {
				JsonObject user = Talks.userOf(call.store(), like);
				JsonObject shown = new JsonObject();
				for (String field : new String[] {"id", "nickname", "portrait", "gender"}) {
					shown.add(field, user.get(field));
				}
				likeUsers.add(shown);
			}
			post.add("likeUsers", likeUsers);
			JsonObject answer = new JsonObject();
			answer.add("post", post);
			return answer;
		});
		server.get("/web/post", call -> page(call, Talks.find(call, "posts", call.qLong("id", 0), "文章不存在"), "content"));
		server.post("/api/post/like", call -> Talks.like(call, "post_likes", "post_id", Talks.find(call, "posts", call.bLong("postId", 0), "文章不存在"), true));
		server.get("/api/post/likeusers", call -> Talks.likeUsers(call, "post_likes", "post_id"));
		server.get("/api/post/comments", call -> Talks.comments(call, "post_comments", "post_id"));
		server.post("/api/post/comment", call -> Talks.comment(call, "post_comments", "post_id", Talks.find(call, "posts", call.bLong("postId", 0), "文章不存在")));

		server.get("/api/explore/weikes", call -> call.page("weikes", Talks.newest(call.store().all("weikes"))));
		server.get("/api/weike/records", call -> {
			long teacher = call.qLong("visitor", 0);
			return call.page("weikes", Talks.newest(call.store().where("weikes", w -> w.has("user_id") && w.get("user_id").getAsLong() == teacher)));
		});
		server.get("/api/weike", call -> {
			JsonObject weike = Talks.find(call, "weikes", call.qLong("id", 0), "微课不存在");
			JsonObject answer = new JsonObject();
			answer.add("weike", weike);
			answer.add("options", options(call, weike, "/web/weike"));
			return answer;
		});
		server.get("/web/weike", call -> page(call, Talks.find(call, "weikes", call.qLong("id", 0), "微课不存在"), "pay_tips"));
		server.get("/api/weike/comments", call -> Talks.comments(call, "weike_comments", "weike_id"));
		server.post("/api/weike/comment", call -> Talks.comment(call, "weike_comments", "weike_id", Talks.find(call, "weikes", call.bLong("weikeId", 0), "微课不存在")));
		server.get("/api/weike/supportusers", call -> {
			long id = call.qLong("id", 0);
			return call.page("users", Talks.decorate(Talks.newest(call.store().where("weike_trades",
					t -> t.get("weike_id").getAsLong() == id && t.get("status").getAsString().equals("PAID"))), trade -> {
						JsonObject user = Talks.userOf(call.store(), trade);
						user.add("quantity", trade.get("quantity"));
						user.addProperty("checkin", 0);
						user.add("_t", trade.get("_t"));
						return user;
					}));
		});
		server.post("/api/weike_trade/order", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject weike = Talks.find(call, "weikes", call.bLong("weikeId", 0), "微课不存在");
			long quantity = call.bLong("quantity", 0);
			if (quantity < weike.get("limit_min").getAsLong() || quantity > weike.get("limit_max").getAsLong()) {
				throw new Call.Fail(5, "每人可报" + weike.get("limit_min").getAsLong() + "-" + weike.get("limit_max").getAsLong() + "份");
			}
			// the lesson's own price counts, whatever price the app sends
			double price = weike.get("price").getAsDouble();
			JsonObject trade = new JsonObject();
			trade.add("weike_id", weike.get("id"));
			trade.add("user_id", user.get("id"));
			trade.addProperty("quantity", quantity);
			trade.addProperty("price", price);
			trade.addProperty("total_fee", price * quantity);
			trade.addProperty("status", "ORDER");
			trade.addProperty("expire", System.currentTimeMillis() / 1000 + 1800);
			call.store().insert("weike_trades", trade);
			trade.addProperty("trade_id", String.format("W%d%06d", trade.get("_t").getAsLong(), trade.get("id").getAsLong()));
			JsonObject answer = new JsonObject();
			answer.add("weikeTrade", trade(call, trade));
			return answer;
		});
		server.post("/api/weike_trade/cashpay", call -> {
			long caller = call.user();
			long id = call.bLong("id", 0);
			JsonObject trade = call.store().first("weike_trades", t -> t.get("id").getAsLong() == id && t.get("user_id").getAsLong() == caller);
			if (trade == null) {
				throw new Call.Fail(5, "订单不存在");
			}
			JsonObject user = Accounts.user(call, caller);
			if (trade.get("status").getAsString().equals("ORDER")) {
				double fee = trade.get("total_fee").getAsDouble();
				if (fee > 0) {
					JsonObject weike = call.store().byId("weikes", trade.get("weike_id").getAsLong());
					Accounts.addBalance(call.store(), user, -fee, "微课报名：" + weike.get("title").getAsString());
				}
				trade.addProperty("status", "PAID");
				trade.addProperty("pay_channel", "CASH_RMB");
			} else if (!trade.get("status").getAsString().equals("PAID")) {
				throw new Call.Fail(5, "订单已失效");
			}
			return new JsonObject();
		});
		server.get("/api/weike/trades", call -> {
			long userId = Accounts.self(call, call.qLong("id", 0)).get("id").getAsLong();
			return call.page("weikeTrades", Talks.decorate(Talks.newest(call.store().where("weike_trades",
					t -> t.get("user_id").getAsLong() == userId)), trade -> trade(call, trade)));
		});
		server.get("/api/weike_trade/checkgroup", call -> {
			JsonObject user = Accounts.user(call, call.user());
			long userId = user.get("id").getAsLong();
			JsonObject group = Talks.find(call, "groups", call.qLong("id", 0), "群组不存在");
			List<JsonObject> lessons = call.store().where("weikes", w -> w.has("group_id") && w.get("group_id").getAsLong() == group.get("id").getAsLong());
			boolean member = call.store().first("group_members", m -> m.get("group_id").getAsLong() == group.get("id").getAsLong()
					&& m.get("user_id").getAsLong() == userId) != null;
			if (lessons.isEmpty() && !member && group.get("user_id").getAsLong() != userId) {
				throw new Call.Fail(5, "你不在该群组中");
			}
			// a lesson's group admits its teacher and those who paid for the lesson, who join it
			for (JsonObject weike : lessons) {
				boolean paid = call.store().first("weike_trades", t -> t.get("weike_id").getAsLong() == weike.get("id").getAsLong()
						&& t.get("user_id").getAsLong() == userId && t.get("status").getAsString().equals("PAID")) != null;
				if (!paid && weike.get("user_id").getAsLong() != userId) {
					throw new Call.Fail(5, "报名《" + weike.get("title").getAsString() + "》后才能进入该群");
				}
			}
			Messages.joinGroup(call.store(), group, user);
			JsonObject answer = new JsonObject();
			answer.add("group", group);
			return answer;
		});
	}

	/** The pay options, the row's pay tips and its share page, as the detail screens read them. */
	static JsonObject options(Call call, JsonObject row, String page) {
		JsonObject options = new JsonObject();
		JsonArray payOptions = new JsonArray();
		call.store().all("pay_options").forEach(payOptions::add);
		options.add("payOptions", payOptions);
		options.add("payTips", row.get("pay_tips"));
		options.addProperty("shareLink", "http://" + call.header("Host") + page + "?id=" + row.get("id").getAsLong());
		return options;
	}

	private static JsonObject post(Call call, JsonObject row, long visitor) {
		JsonObject post = new JsonObject();
		for (String field : new String[] {"id", "title", "description", "cover", "user_id", "create_time", "_t"}) {
			post.add(field, row.get(field));
		}
		post.addProperty("visitor", visitor);
		post.addProperty("like_num", Talks.count(call.store(), "post_likes", "post_id", row));
		post.addProperty("comment_num", Talks.count(call.store(), "post_comments", "post_id", row));
		post.addProperty("link", "http://" + call.header("Host") + "/web/post?id=" + row.get("id").getAsLong());
		post.add("user", Talks.userOf(call.store(), row));
		return post;
	}

	/** A weike trade as the app reads it: the lesson under "concert", as the concert trades have it. */
	private static JsonObject trade(Call call, JsonObject row) {
		JsonObject trade = row.deepCopy();
		trade.add("concert_id", row.get("weike_id"));
		trade.add("concert", call.store().byId("weikes", row.get("weike_id").getAsLong()));
		return trade;
	}

	/** A plain page with the row's title and the text of one of its fields. */
	private static JsonObject page(Call call, JsonObject row, String field) throws java.io.IOException {
		String title = row.get("title").getAsString().replace("&", "&amp;").replace("<", "&lt;");
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ (row.has(field) ? row.get(field).getAsString() : "") + "</body></html>";
		call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return null;
	}
}
