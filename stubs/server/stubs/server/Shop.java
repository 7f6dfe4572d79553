/*
 * Part of the replacement server: the shop. Goods are catalogue data (seed "items", each with the
 * options its order form asks for); orders (item_trades) are made, paid from the balance or with
 * coins, cancelled, refunded and received here, and goods are redeemed for coins or points.
 * Shipping (SENT, with express_company and express_number) is the operator's act on the stored
 * order. Alipay and WeChat pay never reach this server (their stand-ins answer unpaid).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

public final class Shop {

	/** Seconds an order waits for its payment. */
	private static final long PAY_TIME = 1800;

	private Shop() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/item/hot", call -> items(call, "hot", "1"));
		server.get("/api/item/reality", call -> items(call, "type", "reality"));
		server.get("/api/item", call -> {
			JsonObject row = Talks.find(call, "items", call.qLong("id", 0), "商品不存在");
			JsonObject answer = new JsonObject();
			answer.add("item", item(row));
			answer.add("options", row.get("options"));
			return answer;
		});
		server.post("/api/item/redeem", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject item = Talks.find(call, "items", call.bLong("itemId", 0), "商品不存在");
			long coins = item.get("coin_redeem").getAsLong();
			long points = item.get("point_redeem").getAsLong();
			// the kind asked for, else the one the goods are offered for
			String type = call.q("type");
			boolean withCoins = "coin".equals(type) || !"point".equals(type) && coins > 0;
			if (withCoins ? coins <= 0 : points <= 0) {
				throw new Call.Fail(5, "该商品不能兑换");
			}
			stock(item, 1);
			String title = "兑换" + item.get("title").getAsString();
			if (withCoins) {
				Accounts.addCoins(call.store(), user, -coins, title);
			} else if (user.get("point").getAsLong() < points) {
				throw new Call.Fail(5, "积分不足");
			} else {
				user.addProperty("point", user.get("point").getAsLong() - points);
			}
			item.addProperty("quantity", item.get("quantity").getAsLong() - 1);
			JsonObject trade = order(call, user, item, 1, 0);
			trade.addProperty("coin_fee", withCoins ? coins : 0);
			trade.addProperty("point_fee", withCoins ? 0 : points);
			trade.addProperty("status", "PAID");
			trade.addProperty("pay_channel", withCoins ? "CASH_COIN" : "POINT");
			trade.addProperty("purchase_date", now());
			JsonObject answer = new JsonObject();
			answer.add("userProperty", Accounts.property(user));
			return answer;
		});
		server.post("/api/item_trade/order", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject item = Talks.find(call, "items", call.bLong("itemId", 0), "商品不存在");
			JsonObject options = item.getAsJsonObject("options");
			long quantity = call.bLong("quantity", 0);
			long most = options.get("max_quantity").getAsLong();
			if (quantity < 1 || most > 0 && quantity > most) {
				throw new Call.Fail(5, "购买数量不正确");
			}
			stock(item, quantity);
			// the form's fields, the required ones filled
			JsonObject fields = new JsonObject();
			for (JsonElement element : options.getAsJsonArray("express")) {
				JsonObject express = element.getAsJsonObject();
				String value = call.b(express.get("field").getAsString());
				if (express.get("required").getAsInt() != 0 && (value == null || value.trim().isEmpty())) {
					throw new Call.Fail(5, "请填写" + express.get("title").getAsString());
				}
				fields.addProperty(express.get("field").getAsString(), value == null ? "" : value.trim());
			}
			// the catalogue's price counts, the member's when the user is a member
			double price = item.get("rmb").getAsDouble();
			if (member(user) && item.get("rmb_vip").getAsDouble() > 0) {
				price = item.get("rmb_vip").getAsDouble();
			}
			JsonObject trade = order(call, user, item, quantity, price);
			fields.entrySet().forEach(field -> trade.add(field.getKey(), field.getValue()));
			trade.addProperty("status", "ORDER");
			trade.addProperty("expire", trade.get("_t").getAsLong() + PAY_TIME);
			return answer(call, trade);
		});
		server.get("/api/item_trade", call -> answer(call, mine(call, call.qLong("id", 0))));
		server.post("/api/item_trade/cashpay", call -> pay(call, false));
		server.post("/api/item_trade/coinpay", call -> pay(call, true));
		server.post("/api/item_trade/cancel", call -> {
			JsonObject trade = mine(call, call.bLong("id", 0));
			move(trade, "ORDER", "CANCELED", "订单不能取消");
			return answer(call, trade);
		});
		server.post("/api/item_trade/refund", call -> {
			JsonObject trade = mine(call, call.bLong("id", 0));
			move(trade, "PAID", "REFUNDED", "订单不能退款");
			// not yet sent: paid back the way it was paid, the goods back in stock
			JsonObject user = Accounts.user(call, trade.get("user_id").getAsLong());
			JsonObject item = call.store().byId("items", trade.get("item_id").getAsLong());
			String title = "退款" + item.get("title").getAsString();
			if ("CASH_RMB".equals(Accounts.text(trade, "pay_channel"))) {
				Accounts.addBalance(call.store(), user, trade.get("total_fee").getAsDouble(), title);
			} else if ("CASH_COIN".equals(Accounts.text(trade, "pay_channel"))) {
				Accounts.addCoins(call.store(), user, trade.get("coin_fee").getAsLong(), title);
			} else if ("POINT".equals(Accounts.text(trade, "pay_channel"))) {
				user.addProperty("point", user.get("point").getAsLong() + trade.get("point_fee").getAsLong());
			}
			item.addProperty("quantity", item.get("quantity").getAsLong() + trade.get("quantity").getAsLong());
			return answer(call, trade);
		});
		server.post("/api/item_trade/received", call -> {
			JsonObject trade = mine(call, call.bLong("id", 0));
			move(trade, "SENT", "FINISHED", "订单尚未发货");
			trade.addProperty("received_date", now());
			return answer(call, trade);
		});
		server.get("/api/item_trade/records", call -> {
			long user = Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
			String status = call.q("status");
			return call.page("itemTrades", Talks.decorate(Talks.newest(call.store().where("item_trades", t -> t.get("user_id").getAsLong() == user
					&& (status == null || status.equals(t.get("status").getAsString())))), t -> trade(call.store(), t)));
		});
	}

	private static JsonObject items(Call call, String field, String value) {
		String redeems = call.q("redeems") == null ? "coin" : call.q("redeems");
		List<JsonObject> rows = call.store().where("items", i -> value.equals(i.get(field).getAsString())
				&& (!"1".equals(call.q("isRedeem")) || i.get(redeems + "_redeem").getAsDouble() > 0));
		return call.page("items", Talks.decorate(rows, Shop::item));
	}

	/** The goods as the app reads them, without the order form and the tips. */
	private static JsonObject item(JsonObject row) {
		JsonObject item = row.deepCopy();
		for (String field : new String[] {"options", "hot", "pay_tips", "refund_tips"}) {
			item.remove(field);
		}
		return item;
	}

	private static void stock(JsonObject item, long quantity) {
		if (item.get("quantity").getAsLong() < quantity) {
			throw new Call.Fail(5, "库存不足");
		}
	}

	private static boolean member(JsonObject user) {
		return user.get("super_vip").getAsInt() == 1 || user.get("vip_expire").getAsLong() > System.currentTimeMillis() / 1000;
	}

	/** A new order of the goods; its coin price is the member's when the user is a member. */
	private static JsonObject order(Call call, JsonObject user, JsonObject item, long quantity, double price) {
		long coin = item.get(member(user) && item.get("coin_vip").getAsLong() > 0 ? "coin_vip" : "coin").getAsLong();
		JsonObject trade = new JsonObject();
		trade.add("item_id", item.get("id"));
		trade.add("user_id", user.get("id"));
		trade.addProperty("quantity", quantity);
		trade.addProperty("price", price);
		trade.addProperty("total_fee", Math.round(price * quantity * 100) / 100.0);
		trade.addProperty("coin_fee", coin * quantity);
		call.store().insert("item_trades", trade);
		trade.addProperty("trade_id", String.format("I%d%06d", trade.get("_t").getAsLong(), trade.get("id").getAsLong()));
		trade.add("modify_time", trade.get("create_time"));
		return trade;
	}

	/** The caller's own order. */
	private static JsonObject mine(Call call, long id) {
		long caller = call.user();
		JsonObject trade = call.store().first("item_trades", t -> t.get("id").getAsLong() == id && t.get("user_id").getAsLong() == caller);
		if (trade == null) {
			throw new Call.Fail(5, "订单不存在");
		}
		return trade;
	}

	private static void move(JsonObject trade, String from, String to, String refusal) {
		if (!from.equals(trade.get("status").getAsString())) {
			throw new Call.Fail(5, refusal);
		}
		trade.addProperty("status", to);
		trade.addProperty("modify_time", now());
	}

	/** Pays an unpaid order that has not expired, from the balance or with coins. */
	private static JsonObject pay(Call call, boolean coins) throws java.io.IOException {
		JsonObject trade = mine(call, call.bLong("id", 0));
		if ("ORDER".equals(trade.get("status").getAsString()) && trade.get("expire").getAsLong() < System.currentTimeMillis() / 1000) {
			throw new Call.Fail(5, "订单已过期");
		}
		JsonObject item = call.store().byId("items", trade.get("item_id").getAsLong());
		if (coins && trade.get("coin_fee").getAsLong() <= 0) {
			throw new Call.Fail(5, "该商品不支持约豆支付");
		}
		if (!"ORDER".equals(trade.get("status").getAsString())) {
			throw new Call.Fail(5, "订单不能支付");
		}
		stock(item, trade.get("quantity").getAsLong());
		JsonObject user = Accounts.user(call, trade.get("user_id").getAsLong());
		String title = "购买" + item.get("title").getAsString();
		if (coins) {
			Accounts.addCoins(call.store(), user, -trade.get("coin_fee").getAsLong(), title);
		} else {
			Accounts.addBalance(call.store(), user, -trade.get("total_fee").getAsDouble(), title);
		}
		move(trade, "ORDER", "PAID", "订单不能支付");
		item.addProperty("quantity", item.get("quantity").getAsLong() - trade.get("quantity").getAsLong());
		trade.addProperty("pay_channel", coins ? "CASH_COIN" : "CASH_RMB");
		trade.addProperty("purchase_date", now());
		return answer(call, trade);
	}

	/** An order with what its screens offer: the ways to pay it, the tips and its tracking. */
	private static JsonObject answer(Call call, JsonObject row) {
		JsonObject item = call.store().byId("items", row.get("item_id").getAsLong());
		JsonObject options = new JsonObject();
		JsonArray payOptions = new JsonArray();
		call.store().all("pay_options").forEach(payOptions::add);
		if (row.get("coin_fee").getAsLong() > 0) {
			JsonObject coins = new JsonObject();
			coins.addProperty("pay_channel", "CASH_COIN");
			coins.addProperty("title", "约豆支付");
			coins.addProperty("icon", 0);
			coins.addProperty("details", "使用" + row.get("coin_fee").getAsLong() + "约豆支付");
			payOptions.add(coins);
		}
		options.add("payOptions", payOptions);
		options.add("payTips", item.get("pay_tips"));
		options.add("refundTips", item.get("refund_tips"));
		JsonObject answer = new JsonObject();
		answer.add("itemTrade", trade(call.store(), row));
		answer.add("options", options);
		String company = Accounts.text(row, "express_company");
		answer.addProperty("tracking", company == null ? "" : "<p>" + company + " " + Accounts.text(row, "express_number") + "</p><p>发货时间: "
				+ Accounts.text(row, "send_date") + "</p>");
		return answer;
	}

	/** An order with its goods and, once sent, its express company. */
	private static JsonObject trade(Store store, JsonObject row) {
		JsonObject trade = row.deepCopy();
		JsonObject item = store.byId("items", row.get("item_id").getAsLong());
		JsonObject goods = new JsonObject();
		for (String field : new String[] {"title", "icon", "type", "details"}) {
			goods.add(field, item.get(field));
		}
		trade.add("item", goods);
		String company = Accounts.text(row, "express_company");
		if (company != null) {
			JsonObject express = new JsonObject();
			express.addProperty("name", company);
			express.addProperty("com", company);
			express.addProperty("icon", 0);
			trade.add("express", express);
		}
		return trade;
	}

	private static String now() {
		return Store.TIME.format(LocalDateTime.now(ZoneOffset.ofHours(8)));
	}
}
