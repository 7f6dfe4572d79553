/*
 * Part of the replacement server: concerts. Concerts are catalogue data (seed "concerts", with the
 * seed "pay_options"); a concert's user_id is its performer. The concerts near a position, orders
 * with tickets given to friends (sub-trades), payment from the balance, tickets with their codes,
 * the buyers and comments are computed from the store; a concert that sold its minimum of tickets
 * is SUCCESSFUL. A gift ticket belongs to the account bound to its phone. Alipay and WeChat pay
 * never reach this server (their stand-ins answer unpaid).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Concerts {

	/** How long an unpaid order waits for payment, in seconds. */
	private static final long PAY_TIME = 1800;
	private static final String SERVICE = "客服电话 400-000-0000（每天 9:00-21:00），也可在订单页留下问题，我们会尽快联系你。";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Concerts() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/dating/concerts", call -> {
			double lon = Double.parseDouble(call.q("lon"));
			double lat = Double.parseDouble(call.q("lat"));
			double range = Double.parseDouble(call.q("range"));
			List<JsonObject> near = new ArrayList<>();
			for (JsonObject row : call.store().all("concerts")) {
				double distance = People.distance(lon, lat, row.get("lon").getAsDouble(), row.get("lat").getAsDouble());
				if (distance <= range) {
					JsonObject concert = concert(call.store(), row);
					concert.addProperty("distance", Math.round(distance));
					near.add(concert);
				}
			}
			near.sort(Comparator.comparingDouble(c -> c.get("distance").getAsDouble()));
			JsonArray concerts = new JsonArray();
			near.forEach(concerts::add);
			JsonObject answer = new JsonObject();
			answer.add("concerts", concerts);
			return answer;
		});
		server.get("/api/concert", call -> {
			JsonObject row = Talks.find(call, "concerts", call.qLong("id", 0), "演出不存在");
			JsonObject answer = new JsonObject();
			answer.add("concert", concert(call.store(), row));
			answer.add("options", Classroom.options(call, row, "/web/concert"));
			return answer;
		});
		server.get("/web/concert", call -> {
			JsonObject concert = concert(call.store(), Talks.find(call, "concerts", call.qLong("id", 0), "演出不存在"));
			return page(call, text(concert, "title"), "<p>" + text(concert, "show_time") + " · " + text(concert, "location") + "</p><p>票价 "
					+ text(concert, "price") + " 元 · 已有 " + text(concert, "support_num") + " 人报名</p>");
		});
		server.get("/api/concert/comments", call -> Talks.comments(call, "concert_comments", "concert_id"));
		server.post("/api/concert/comment", call -> Talks.comment(call, "concert_comments", "concert_id",
				Talks.find(call, "concerts", call.bLong("concertId", 0), "演出不存在")));
		server.get("/api/concert/supportusers", call -> {
			long id = call.qLong("id", 0);
			return call.page("users", Talks.decorate(Talks.newest(call.store().where("concert_trades",
					t -> t.get("concert_id").getAsLong() == id && parent(t) && paid(t))), trade -> {
						JsonObject user = Talks.userOf(call.store(), trade);
						user.add("user_id", trade.get("user_id"));
						user.add("quantity", trade.get("quantity"));
						user.add("checkin", trade.get("checkin"));
						user.add("teacher", teacher(call.store(), trade.get("user_id").getAsLong()));
						user.add("_t", trade.get("_t"));
						return user;
					}));
		});
		server.get("/api/concert/trades2", call -> {
			JsonObject concert = Talks.find(call, "concerts", call.qLong("id", 0), "演出不存在");
			if (call.user() != concert.get("user_id").getAsLong()) {
				throw new Call.Fail(5, "只有演出者可以查看报名订单");
			}
			return call.page("trades", Talks.decorate(Talks.newest(call.store().where("concert_trades",
					t -> t.get("concert_id").getAsLong() == concert.get("id").getAsLong() && paid(t))), row -> {
						JsonObject trade = new JsonObject();
						for (String field : new String[] {"id", "user_id", "checkin", "quantity", "quantity_child", "_t"}) {
							trade.add(field, row.get(field));
						}
						JsonObject user = owner(call.store(), row);
						if (user != null) {
							JsonObject shown = brief(user);
							shown.add("birthday", user.get("birthday"));
							shown.addProperty("is_teacher", teacher(call.store(), user.get("id").getAsLong()).isJsonNull() ? 0 : 1);
							trade.add("user", shown);
							trade.add("user_id", user.get("id"));
						}
						if (!parent(row)) {
							trade.add("giftUser", giftUser(row));
						}
						return trade;
					}));
		});
		server.get("/api/concert/records", call -> {
			long performer = call.qLong("userId", 0);
			return call.page("concerts", Talks.decorate(Talks.newest(call.store().where("concerts",
					c -> c.get("user_id").getAsLong() == performer)), row -> concert(call.store(), row)));
		});
		server.post("/api/concert_trade/order2", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			if (Accounts.text(user, "phone") == null) {
				throw new Call.Fail(5, "请先绑定手机号，门票信息将发送到该手机");
			}
			JsonObject concert = Talks.find(call, "concerts", call.bLong("concertId", 0), "演出不存在");
			boolean child = concert.get("price_child").getAsDouble() > 0;
			JsonObject trade = new JsonObject();
			trade.add("concert_id", concert.get("id"));
			trade.add("user_id", user.get("id"));
			trade.addProperty("parent_id", 0);
			trade.addProperty("quantity", call.bLong("quantity", 0));
			trade.addProperty("quantity_child", child ? call.bLong("quantityChild", 0) : 0);
			List<JsonObject> gifts = new ArrayList<>();
			if (call.body().has("gifts")) {
				for (JsonElement element : call.body().getAsJsonArray("gifts")) {
					JsonObject gift = element.getAsJsonObject();
					JsonObject sub = new JsonObject();
					sub.add("concert_id", concert.get("id"));
					sub.addProperty("user_id", 0);
					sub.addProperty("quantity", gift.get("quantity").getAsLong());
					sub.addProperty("quantity_child", child && gift.has("quantityChild") ? gift.get("quantityChild").getAsLong() : 0);
					// a friend given no tickets is given nothing
					if (tickets(sub) > 0) {
						sub.addProperty("gift_name", Accounts.require(Accounts.text(gift, "name"), "请填写受赠人的姓名"));
						sub.addProperty("gift_phone", Accounts.require(Accounts.text(gift, "phone"), "请填写受赠人的手机号"));
						gifts.add(sub);
					}
				}
			}
			long adults = trade.get("quantity").getAsLong();
			long children = trade.get("quantity_child").getAsLong();
			for (JsonObject sub : gifts) {
				adults += sub.get("quantity").getAsLong();
				children += sub.get("quantity_child").getAsLong();
			}
			if (adults + children <= 0) {
				throw new Call.Fail(5, "请选择门票数量");
			}
			open(call.store(), concert, adults + children);
			// the concert's own prices count, whatever prices the app sends
			double price = concert.get("price").getAsDouble();
			double priceChild = concert.get("price_child").getAsDouble();
			trade.addProperty("price", price);
			trade.addProperty("price_child", priceChild);
			trade.addProperty("total_fee", price * adults + (child ? priceChild * children : 0));
			trade.addProperty("status", "ORDER");
			trade.addProperty("checkin", 0);
			trade.addProperty("expire", System.currentTimeMillis() / 1000 + PAY_TIME);
			call.store().insert("concert_trades", trade);
			trade.addProperty("trade_id", String.format("C%d%06d", trade.get("_t").getAsLong(), trade.get("id").getAsLong()));
			for (JsonObject sub : gifts) {
				sub.add("parent_id", trade.get("id"));
				sub.addProperty("status", "ORDER");
				sub.addProperty("checkin", 0);
				call.store().insert("concert_trades", sub);
			}
			JsonObject answer = new JsonObject();
			answer.add("concertTrade", trade(call, trade));
			return answer;
		});
		server.post("/api/concert_trade/cashpay", call -> {
			JsonObject trade = Talks.find(call, "concert_trades", call.bLong("id", 0), "订单不存在");
			if (!parent(trade) || trade.get("user_id").getAsLong() != call.user()) {
				throw new Call.Fail(5, "订单不存在");
			}
			if (paid(trade)) {
				throw new Call.Fail(5, "该订单已支付，请勿重复支付");
			}
			if (!status(trade).equals("ORDER")) {
				throw new Call.Fail(5, "订单已过期，请重新下单");
			}
			JsonObject concert = call.store().byId("concerts", trade.get("concert_id").getAsLong());
			long id = trade.get("id").getAsLong();
			List<JsonObject> rows = call.store().where("concert_trades", t -> t.get("id").getAsLong() == id || t.get("parent_id").getAsLong() == id);
			long tickets = 0;
			for (JsonObject row : rows) {
				tickets += tickets(row);
			}
			open(call.store(), concert, tickets);
			double fee = trade.get("total_fee").getAsDouble();
			if (fee > 0) {
				Accounts.addBalance(call.store(), Accounts.user(call, call.user()), -fee, "演出报名：" + concert.get("title").getAsString());
			}
			for (JsonObject row : rows) {
				row.addProperty("status", "PAID");
				row.addProperty("code", newCode(call.store()));
			}
			trade.addProperty("pay_channel", "CASH_RMB");
			return new JsonObject();
		});
		server.get("/api/concert_trade", call -> {
			JsonObject row = Talks.find(call, "concert_trades", call.qLong("id", 0), "订单不存在");
			long me = call.user();
			JsonObject owner = owner(call.store(), row);
			JsonObject concert = call.store().byId("concerts", row.get("concert_id").getAsLong());
			if ((owner == null || owner.get("id").getAsLong() != me) && concert.get("user_id").getAsLong() != me) {
				throw new Call.Fail(5, "订单不存在");
			}
			JsonObject options = new JsonObject();
			options.addProperty("serviceLink", "http://" + call.header("Host") + "/api/concert_trade/service");
			options.add("tradeTips", concert.get("trade_tips"));
			JsonObject answer = new JsonObject();
			answer.add("concertTrade", trade(call, row));
			answer.add("options", options);
			return answer;
		});
		server.get("/api/concert_trade/records", call -> {
			JsonObject me = Accounts.self(call, call.qLong("userId", 0));
			String phone = Accounts.text(me, "phone");
			// the user's orders, and the paid tickets friends gave to the user's phone
			return call.page("concertTrades", Talks.decorate(Talks.newest(call.store().where("concert_trades",
					t -> parent(t) ? t.get("user_id").getAsLong() == me.get("id").getAsLong()
							: paid(t) && phone != null && phone.equals(Accounts.text(t, "gift_phone")))), row -> trade(call, row)));
		});
		server.get("/api/concert_trade/service", call -> page(call, "客服", "<p>" + SERVICE + "</p>"));
		server.get("/web/concert/ticket", call -> {
			String code = call.q("code");
			JsonObject row = call.store().first("concert_trades", t -> code != null && code.equals(Accounts.text(t, "code")));
			if (row == null) {
				throw new Call.Fail(5, "门票不存在");
			}
			JsonObject concert = call.store().byId("concerts", row.get("concert_id").getAsLong());
			JsonObject owner = owner(call.store(), row);
			String holder = owner != null ? text(owner, "nickname") : text(row, "gift_name");
			return page(call, text(concert, "title"), "<p>" + text(concert, "show_time") + " · " + text(concert, "location") + "</p><p>"
					+ holder + " · 门票 " + text(row, "quantity") + " 张 · 儿童票 " + text(row, "quantity_child") + " 张</p><p>识别码 "
					+ text(row, "code") + " · " + ("0".equals(text(row, "checkin")) ? "未签到" : "已签到") + "</p>");
		});
	}

	/** The concert as the app reads it: its buyers counted, and SUCCESSFUL once its minimum of tickets is sold. */
	private static JsonObject concert(Store store, JsonObject row) {
		JsonObject concert = row.deepCopy();
		long id = row.get("id").getAsLong();
		List<JsonObject> paid = store.where("concert_trades", t -> t.get("concert_id").getAsLong() == id && paid(t));
		concert.addProperty("support_num", paid.stream().filter(Concerts::parent).count());
		if (text(row, "status").equals("FINANCING") && sold(store, row) >= row.get("limit_min").getAsLong()) {
			concert.addProperty("status", "SUCCESSFUL");
		}
		return concert;
	}

	/** Refuses an order or payment of so many tickets when the concert takes no more. */
	private static void open(Store store, JsonObject concert, long tickets) {
		String status = concert(store, concert).get("status").getAsString();
		if (!status.equals("FINANCING") && !status.equals("SUCCESSFUL")) {
			throw new Call.Fail(5, "该演出已停止报名");
		}
		long left = concert.get("limit_max").getAsLong() - sold(store, concert);
		if (tickets > left) {
			throw new Call.Fail(5, "余票不足，仅剩" + Math.max(0, left) + "张");
		}
	}

	private static long sold(Store store, JsonObject concert) {
		long sold = 0;
		for (JsonObject trade : store.where("concert_trades", t -> t.get("concert_id").getAsLong() == concert.get("id").getAsLong() && paid(t))) {
			sold += tickets(trade);
		}
		return sold;
	}

	private static long tickets(JsonObject trade) {
		return trade.get("quantity").getAsLong() + trade.get("quantity_child").getAsLong();
	}

	private static boolean parent(JsonObject trade) {
		return trade.get("parent_id").getAsLong() == 0;
	}

	private static boolean paid(JsonObject trade) {
		return trade.get("status").getAsString().equals("PAID");
	}

	/** The trade's status, an unpaid order past its time counting as CANCELED. */
	private static String status(JsonObject trade) {
		String status = trade.get("status").getAsString();
		return status.equals("ORDER") && trade.has("expire") && trade.get("expire").getAsLong() < System.currentTimeMillis() / 1000
				? "CANCELED" : status;
	}

	/** The holder of a trade: its buyer, or for a gift the account bound to the gift's phone (null when none). */
	private static JsonObject owner(Store store, JsonObject trade) {
		if (parent(trade)) {
			return store.byId("users", trade.get("user_id").getAsLong());
		}
		String phone = Accounts.text(trade, "gift_phone");
		return store.first("users", u -> phone.equals(Accounts.text(u, "phone")));
	}

	/** A trade as the app reads it: with its concert, ticket link, and its gifts or the trade it was given from. */
	private static JsonObject trade(Call call, JsonObject row) {
		Store store = call.store();
		JsonObject trade = row.deepCopy();
		trade.addProperty("status", status(row));
		trade.add("concert", concert(store, store.byId("concerts", row.get("concert_id").getAsLong())));
		if (row.has("code")) {
			trade.addProperty("qrcode_link", "http://" + call.header("Host") + "/web/concert/ticket?code=" + row.get("code").getAsString());
		}
		JsonObject owner = owner(store, row);
		if (owner != null) {
			trade.add("user_id", owner.get("id"));
		}
		if (parent(row)) {
			JsonArray subTrades = new JsonArray();
			for (JsonObject sub : store.where("concert_trades", t -> t.get("parent_id").getAsLong() == row.get("id").getAsLong())) {
				JsonObject shown = new JsonObject();
				for (String field : new String[] {"id", "parent_id", "quantity", "quantity_child", "checkin"}) {
					shown.add(field, sub.get(field));
				}
				shown.add("giftUser", giftUser(sub));
				JsonObject holder = owner(store, sub);
				if (holder != null) {
					shown.add("user_id", holder.get("id"));
					shown.add("user", brief(holder));
				}
				subTrades.add(shown);
			}
			trade.add("subTrades", subTrades);
		} else {
			JsonObject from = store.byId("concert_trades", row.get("parent_id").getAsLong());
			JsonObject parentTrade = new JsonObject();
			for (String field : new String[] {"id", "trade_id", "concert_id", "user_id"}) {
				parentTrade.add(field, from.get(field));
			}
			parentTrade.add("user", brief(store.byId("users", from.get("user_id").getAsLong())));
			trade.add("parentTrade", parentTrade);
			trade.add("trade_id", from.get("trade_id"));
			trade.addProperty("total_fee", 0);
		}
		return trade;
	}

	private static JsonObject giftUser(JsonObject sub) {
		JsonObject giftUser = new JsonObject();
		giftUser.add("name", sub.get("gift_name"));
		giftUser.addProperty("portrait", 0);
		giftUser.add("phone", sub.get("gift_phone"));
		return giftUser;
	}

	private static JsonObject brief(JsonObject user) {
		JsonObject shown = new JsonObject();
		for (String field : new String[] {"id", "nickname", "gender", "portrait"}) {
			shown.add(field, user.get(field));
		}
		return shown;
	}

	/** The user's teacher card {teach_tags, phone}, or JSON null for one who doesn't teach. */
	private static JsonElement teacher(Store store, long user) {
		JsonObject row = store.first("teachers", t -> t.get("user_id").getAsLong() == user);
		if (row == null) {
			return JsonNull.INSTANCE;
		}
		JsonObject card = new JsonObject();
		card.add("teach_tags", row.get("teach_tags"));
		card.add("phone", row.get("phone"));
		return card;
	}

	/** Eight digits that no other ticket has. */
	private static String newCode(Store store) {
		String code = String.format("%08d", RANDOM.nextInt(100000000));
		return store.first("concert_trades", t -> code.equals(Accounts.text(t, "code"))) == null ? code : newCode(store);
	}

	/** A field of the row as HTML text ("" when absent). */
	private static String text(JsonObject row, String field) {
		String value = Accounts.text(row, field);
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static JsonObject page(Call call, String title, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ body + "</body></html>";
		call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return null;
	}
}
