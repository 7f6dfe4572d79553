package com.jalritec.ychmusic.activity2.concert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;

import testing.TestServer;
import testing.TestUsers;

/** Users with a bound phone and a balance, and their paid tickets, made on the replacement server. */
final class Concertgoers {

	private Concertgoers() {
	}

	static String phone() {
		return String.format("138%08d", System.nanoTime() % 100000000L);
	}

	/** Registers a user, binds the phone and gives the balance; returns the log-in reply. */
	static JsonObject register(String nickname, String phone, double rmb) {
		JsonObject login = TestUsers.register(nickname);
		JsonObject user = TestServer.get().store().byId("users", id(login));
		user.addProperty("phone", phone);
		user.addProperty("rmb", rmb);
		return login;
	}

	static int id(JsonObject login) {
		return login.getAsJsonObject("user").get("id").getAsInt();
	}

	/** Stores the log-in in the app's account store, as a log-in screen does. */
	static void loginInApp(JsonObject login, String phone) throws Exception {
		TestUsers.logIn(login);
		AccountInfoManager.sharedManager().saveLoginUserPhoneNum(phone);
	}

	/** Orders tickets (and one ticket for a friend when a phone is given) and pays from the balance; returns the order's row. */
	static JsonObject buy(JsonObject login, int concert, int tickets, String friend, String friendPhone) {
		JsonObject order = new JsonObject();
		order.addProperty("userId", id(login));
		order.addProperty("concertId", concert);
		order.addProperty("quantity", tickets);
		if (friendPhone != null) {
			JsonObject gift = new JsonObject();
			gift.addProperty("name", friend);
			gift.addProperty("phone", friendPhone);
			gift.addProperty("quantity", 1);
			JsonArray gifts = new JsonArray();
			gifts.add(gift);
			order.add("gifts", gifts);
		}
		JsonObject trade = TestUsers.post("/api/concert_trade/order2", order, login).getAsJsonObject("concertTrade");
		JsonObject pay = new JsonObject();
		pay.add("id", trade.get("id"));
		TestUsers.post("/api/concert_trade/cashpay", pay, login);
		return TestServer.get().store().byId("concert_trades", trade.get("id").getAsLong());
	}
}
