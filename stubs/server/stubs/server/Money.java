/*
 * Part of the replacement server: the user's money. Coin packs and balance top-ups are catalogue
 * data (seeds "coin_packs", "rmb_packs"; buying them goes through payment channels, which never
 * reach this server). The balance and coin bills (cash_trades, coin_trades, noted by
 * Accounts.addBalance and addCoins), withdrawals to Alipay (cash_records: taken from the balance
 * at once, APPLY until an operator pays them out), the rewards given and received for works, and
 * the share tasks (seed "tasks"), whose each step grants its coins once.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class Money {

	private Money() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/item/virtual", call -> call.page("items", call.store().all("coin_packs")));
		server.get("/api/item/rmb", call -> {
			JsonArray rmbs = new JsonArray();
			JsonObject answer = new JsonObject();
			for (JsonObject pack : call.store().all("rmb_packs")) {
				if (pack.has("unit")) {
					answer.add("rmbUnit", pack);
				} else {
					rmbs.add(pack);
				}
			}
			answer.add("rmbs", rmbs);
			return answer;
		});
		server.get("/api/cash/trades", call -> bill(call, "cash_trades", "cashTrades"));
		server.get("/api/coin/trades", call -> bill(call, "coin_trades", "coinTrades"));
		server.get("/api/cash/records", call -> bill(call, "cash_records", "cashRecords"));
		server.get("/api/cash/info", call -> {
			JsonObject user = Accounts.self(call, call.qLong("userId", 0));
			JsonObject answer = new JsonObject();
			answer.add("rmb", user.get("rmb"));
			// the Alipay account used last time
			for (JsonObject record : call.store().where("cash_records", r -> r.get("user_id").getAsLong() == user.get("id").getAsLong())) {
				answer.add("alipay_name", record.get("alipay_name"));
				answer.add("alipay_account", record.get("alipay_account"));
			}
			answer.addProperty("tips", "提现申请提交后从余额中扣除，审核通过后3个工作日内转入你的支付宝。");
			return answer;
		});
		server.post("/api/cash/apply", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			double rmb = Double.parseDouble(Accounts.require(call.b("rmb"), "请填写提现金额"));
			if (rmb <= 0) {
				throw new Call.Fail(5, "请填写提现金额");
			}
			JsonObject record = new JsonObject();
			record.add("user_id", user.get("id"));
			record.addProperty("rmb", rmb);
			record.addProperty("alipay_name", Accounts.require(call.b("alipayName"), "请填写支付宝姓名"));
			record.addProperty("alipay_account", Accounts.require(call.b("alipayAccount"), "请填写支付宝账号"));
			record.addProperty("status", "APPLY");
			record.addProperty("review_remark", "");
			Accounts.addBalance(call.store(), user, -rmb, "提现");
			call.store().insert("cash_records", record);
			return new JsonObject();
		});
		server.get("/api/reward/receive", call -> rewards(call, "to_user_id", "receive"));
		server.get("/api/reward/send", call -> rewards(call, "user_id", "send"));
		server.get("/api/task", call -> {
			long user = Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
			JsonArray tasks = new JsonArray();
			for (JsonObject row : call.store().all("tasks")) {
				JsonObject task = row.deepCopy();
				task.addProperty("user_id", user);
				// the step done, empty while it is to do
				task.addProperty("task_step", done(call.store(), user, row.get("id").getAsLong(), row.get("step").getAsLong()) ? row.get("step").getAsString() : "");
				tasks.add(task);
			}
			JsonObject answer = new JsonObject();
			answer.add("tasks", tasks);
			return answer;
		});
		server.post("/api/task/execute", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject task = Talks.find(call, "tasks", call.bLong("taskId", 0), "任务不存在");
			long step = call.bLong("taskStep", 0);
			if (step != task.get("step").getAsLong()) {
				throw new Call.Fail(5, "任务步骤不正确");
			}
			if (done(call.store(), user.get("id").getAsLong(), task.get("id").getAsLong(), step)) {
				throw new Call.Fail(5, "任务已完成");
			}
			JsonObject record = new JsonObject();
			record.add("user_id", user.get("id"));
			record.add("task_id", task.get("id"));
			record.addProperty("step", step);
			call.store().insert("task_records", record);
			Accounts.addCoins(call.store(), user, task.get("coin").getAsLong(), "完成任务: " + task.get("title").getAsString());
			JsonObject answer = new JsonObject();
			answer.add("userProperty", Accounts.property(user));
			return answer;
		});
	}

	/** The caller's own rows of the table, newest first. */
	private static JsonObject bill(Call call, String table, String key) {
		long user = Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
		return call.page(key, Talks.newest(call.store().where(table, r -> r.get("user_id").getAsLong() == user)));
	}

	/** The rewards the caller received or gave, each with its work and both users. */
	private static JsonObject rewards(Call call, String side, String key) {
		long user = Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
		Store store = call.store();
		return call.page(key, Talks.decorate(Talks.newest(store.where("rewards", r -> r.get(side).getAsLong() == user)), row -> {
			JsonObject reward = row.deepCopy();
			JsonObject music = store.byId("musics", row.get("music_id").getAsLong());
			JsonObject work = new JsonObject();
			work.add("id", row.get("music_id"));
			work.add("title", music == null ? null : music.get("title"));
			reward.add("music", work);
			reward.add("user", Accounts.publicUser(store.byId("users", row.get("user_id").getAsLong())));
			reward.add("to_user", Accounts.publicUser(store.byId("users", row.get("to_user_id").getAsLong())));
			return reward;
		}));
	}

	private static boolean done(Store store, long user, long task, long step) {
		return store.first("task_records", r -> r.get("user_id").getAsLong() == user && r.get("task_id").getAsLong() == task
				&& r.get("step").getAsLong() == step) != null;
	}
}
