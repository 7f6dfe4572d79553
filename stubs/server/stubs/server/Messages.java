/*
 * Part of the replacement server: instant messages, groups and gifts. It stands in for the IM
 * cloud: a device (voip account "voip<user id>" with its voip password, in the X-VOIP-* headers)
 * posts messages and calls to /api/im/*, each receiver's copy waits in im_inbox until its device
 * pulls it; a receiver who blocked the sender refuses them. Groups (ronglian id "g...") fan
 * messages out to their members; joining and leaving a group reach the members as IM notices.
 * Flowers cost the sender coins (catalogue seed "gift_items") and count for the receiver. A work
 * shared into a chat reaches it as a link message to the work's share page.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stubs.server.Accounts.require;
import static stubs.server.Accounts.text;

public final class Messages {

	/** IM notice codes: someone joined a group, a member left it. */
	static final int NOTICE_JOINED = 407;
	static final int NOTICE_QUIT = 405;

	private Messages() {
	}

	static void register(ReplacementServer server) {
		server.post("/api/im/send", call -> {
			JsonObject message = new JsonObject();
			message.addProperty("msg_id", call.b("msgId"));
			message.addProperty("text", call.b("text"));
			message.addProperty("file", call.b("file"));
			message.addProperty("user_data", call.b("userData"));
			message.addProperty("date_created", call.b("dateCreated"));
			send(call.store(), imUser(call), require(call.b("to"), "没有接收方"), message);
			return new JsonObject();
		});
		server.get("/api/im/pull", call -> {
			String me = voip(imUser(call));
			JsonArray messages = new JsonArray();
			call.store().where("im_inbox", m -> me.equals(text(m, "voip"))).forEach(messages::add);
			call.store().delete("im_inbox", m -> me.equals(text(m, "voip")));
			JsonObject answer = new JsonObject();
			answer.add("messages", messages);
			return answer;
		});
		server.post("/api/im/call", call -> {
			JsonObject caller = imUser(call);
			String to = require(call.b("to"), "没有接收方");
			if (byVoip(call.store(), to) == null) {
				throw new Call.Fail(5, "对方不存在");
			}
			JsonObject row = new JsonObject();
			row.addProperty("call_id", call.b("callId"));
			row.addProperty("caller", voip(caller));
			row.addProperty("callee", to);
			row.addProperty("state", "alerting");
			call.store().insert("im_calls", row);
			return new JsonObject();
		});
		server.post("/api/im/release", call -> {
			String me = voip(imUser(call));
			String id = call.b("callId");
			for (JsonObject row : call.store().where("im_calls", c -> me.equals(text(c, "caller")) && text(c, "call_id").equals(id))) {
				row.addProperty("state", "released");
			}
			return new JsonObject();
		});

		server.get("/api/group", call -> {
			JsonObject group = group(call, call.qLong("id", 0));
			JsonObject notice = null;
			for (JsonObject row : call.store().where("group_notices", n -> n.get("group_id").equals(group.get("id")))) {
				notice = row;
			}
			JsonObject answer = new JsonObject();
			answer.add("group", group);
			answer.add("notice", notice == null ? JsonNull.INSTANCE : notice);
			return answer;
		});
		server.get("/api/group/members", call -> {
			JsonObject group = group(call, call.qLong("id", 0));
			JsonArray list = new JsonArray();
			for (JsonObject row : call.store().where("group_members", m -> m.get("group_id").equals(group.get("id")))) {
				JsonObject user = call.store().byId("users", row.get("user_id").getAsLong());
				JsonObject member = new JsonObject();
				member.add("id", row.get("id"));
				member.add("user_id", user.get("id"));
				member.addProperty("voip_account", voip(user));
				member.add("nickname", user.get("nickname"));
				member.add("gender", user.get("gender"));
				member.add("portrait", user.get("portrait"));
				list.add(member);
			}
			JsonObject answer = new JsonObject();
			answer.add("members", list);
			answer.addProperty("time", System.currentTimeMillis() / 1000);
			return answer;
		});
		server.get("/api/group/all", call -> {
			JsonObject user = Accounts.self(call, call.qLong("userId", 0));
			JsonArray groups = new JsonArray();
			call.store().where("groups", g -> isMember(call.store(), g, user)).forEach(groups::add);
			JsonObject answer = new JsonObject();
			answer.add("groups", groups);
			return answer;
		});
		server.post("/api/group/modify", call -> {
			JsonObject group = owned(call);
			group.addProperty("name", require(call.b("name"), "请输入群名称"));
			return new JsonObject();
		});
		server.post("/api/group/addnotice", call -> {
			JsonObject group = owned(call);
			JsonObject notice = new JsonObject();
			notice.add("group_id", group.get("id"));
			notice.addProperty("title", require(call.b("title"), "请添加标题"));
			notice.addProperty("content", require(call.b("content"), "请编辑内容"));
			notice.addProperty("img", call.bLong("img", 0));
			notice.addProperty("link", "");
			call.store().insert("group_notices", notice);
			return new JsonObject();
		});
		server.post("/api/group/removemember", call -> {
			JsonObject group = owned(call);
			long member = call.bLong("toUserId", 0);
			if (member == group.get("user_id").getAsLong()) {
				throw new Call.Fail(5, "不能移除群主");
			}
			JsonObject user = Accounts.user(call, member);
			if (!isMember(call.store(), group, user)) {
				throw new Call.Fail(5, "该用户不在群组中");
			}
			notice(call.store(), group, NOTICE_QUIT, user);
			call.store().delete("group_members", m -> m.get("group_id").equals(group.get("id")) && m.get("user_id").getAsLong() == member);
			return new JsonObject();
		});

		server.post("/api/music/share", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject music = Works.music(call, call.bLong("musicId", 0));
			long groupId = call.bLong("groupId", 0);
			String to = groupId > 0 ? text(group(call, groupId), "group_id_ronglian") : voip(Accounts.user(call, call.bLong("toUserId", 0)));
			// a link message (msg_type 3) to the work's share page, with the sender's card
			JsonObject link = new JsonObject();
			link.add("title", music.get("title"));
			link.addProperty("url", "http://" + call.header("Host") + "/web/music?id=" + music.get("id").getAsLong());
			JsonObject content = new JsonObject();
			content.add("link_info", link);
			JsonObject card = new JsonObject();
			card.addProperty("userId", user.get("id").getAsString());
			card.addProperty("portrait", text(user, "portrait"));
			card.addProperty("nickname", text(user, "nickname"));
			JsonObject userData = new JsonObject();
			userData.add(voip(user), card);
			userData.addProperty("msg_type", 3);
			JsonObject message = new JsonObject();
			message.addProperty("msg_id", UUID.randomUUID().toString());
			message.addProperty("text", content.toString());
			message.addProperty("user_data", userData.toString());
			message.addProperty("date_created", Store.TIME.format(LocalDateTime.now()));
			send(call.store(), user, to, message);
			return new JsonObject();
		});
		server.post("/api/gift/present", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject gift = call.store().byId("gift_items", call.bLong("giftId", 0));
			if (gift == null) {
				throw new Call.Fail(5, "礼物不存在");
			}
			long num = Math.max(1, call.bLong("giftNum", 1));
			long groupId = call.bLong("groupId", 0);
			JsonObject receiver = groupId > 0 ? Accounts.user(call, group(call, groupId).get("user_id").getAsLong())
					: Accounts.user(call, call.bLong("toUserId", 0));
			Accounts.addCoins(call.store(), user, -gift.get("coin").getAsLong() * num, "赠送" + text(gift, "name"));
			JsonObject present = new JsonObject();
			present.add("user_id", user.get("id"));
			present.add("to_user_id", receiver.get("id"));
			present.addProperty("group_id", groupId);
			present.add("gift_id", gift.get("id"));
			present.addProperty("gift_num", num);
			call.store().insert("gifts", present);
			return new JsonObject();
		});
	}

	/**
	 * Delivers the message from the sender to a voip account, or to each other member of a group
	 * ("g..."), which only a member may send to; a receiver who blocked the sender refuses it.
	 */
	private static void send(Store store, JsonObject sender, String to, JsonObject message) {
		List<String> receivers = new ArrayList<>();
		if (to.startsWith("g")) {
			JsonObject group = store.first("groups", g -> to.equals(text(g, "group_id_ronglian")));
			if (group == null || !isMember(store, group, sender)) {
				throw new Call.Fail(5, "你不在该群组中");
			}
			for (JsonObject member : members(store, group)) {
				if (!member.get("id").equals(sender.get("id"))) {
					receivers.add(voip(member));
				}
			}
		} else {
			JsonObject receiver = byVoip(store, to);
			if (receiver == null) {
				throw new Call.Fail(5, "对方不存在");
			}
			if (People.blocked(store, sender.get("id").getAsLong(), receiver.get("id").getAsLong())) {
				throw new Call.Fail(5, "对方拒收你的消息");
			}
			receivers.add(to);
		}
		for (String receiver : receivers) {
			JsonObject copy = message.deepCopy();
			copy.addProperty("sender", voip(sender));
			copy.addProperty("to", to);
			deliver(store, receiver, copy);
		}
	}

	/**
	 * Makes the user a member of the group (a bought lesson's group admits its buyer); every member
	 * hears that the user joined.
	 */
	public static void joinGroup(Store store, JsonObject group, JsonObject user) {
		if (isMember(store, group, user)) {
			return;
		}
		JsonObject member = new JsonObject();
		member.add("group_id", group.get("id"));
		member.add("user_id", user.get("id"));
		store.insert("group_members", member);
		notice(store, group, NOTICE_JOINED, user);
	}

	/** Tells every member of the group, by an IM notice of the given code, about the user. */
	private static void notice(Store store, JsonObject group, int type, JsonObject user) {
		JsonObject owner = store.byId("users", group.get("user_id").getAsLong());
		for (JsonObject member : members(store, group)) {
			JsonObject notice = new JsonObject();
			notice.addProperty("notice_type", type);
			notice.add("group_id", group.get("group_id_ronglian"));
			notice.addProperty("member", voip(user));
			notice.addProperty("admin", owner == null ? "" : voip(owner));
			deliver(store, voip(member), notice);
		}
	}

	private static void deliver(Store store, String voip, JsonObject row) {
		row.addProperty("voip", voip);
		store.insert("im_inbox", row);
	}

	private static List<JsonObject> members(Store store, JsonObject group) {
		List<JsonObject> users = new ArrayList<>();
		for (JsonObject row : store.where("group_members", m -> m.get("group_id").equals(group.get("id")))) {
			users.add(store.byId("users", row.get("user_id").getAsLong()));
		}
		return users;
	}

	private static boolean isMember(Store store, JsonObject group, JsonObject user) {
		return store.first("group_members", m -> m.get("group_id").equals(group.get("id"))
				&& m.get("user_id").equals(user.get("id"))) != null;
	}

	private static JsonObject group(Call call, long id) {
		JsonObject group = call.store().byId("groups", id);
		if (group == null) {
			throw new Call.Fail(5, "群组不存在");
		}
		return group;
	}

	/** The group named by the body's groupId, which the calling user must own. */
	private static JsonObject owned(Call call) throws java.io.IOException {
		JsonObject group = group(call, call.bLong("groupId", 0));
		if (group.get("user_id").getAsLong() != call.user()) {
			throw new Call.Fail(5, "只有群主可以修改");
		}
		return group;
	}

	static String voip(JsonObject user) {
		return "voip" + user.get("id").getAsLong();
	}

	private static JsonObject byVoip(Store store, String voip) {
		return voip.matches("voip\\d+") ? store.byId("users", Long.parseLong(voip.substring(4))) : null;
	}

	/** The account a device signs in as: its voip account with the voip password the log-in gave. */
	private static JsonObject imUser(Call call) {
		String voip = call.header("X-VOIP-ACCOUNT");
		JsonObject user = voip == null ? null : byVoip(call.store(), voip);
		if (user == null || !Accounts.hash(voip).substring(0, 8).equals(call.header("X-VOIP-PWD"))) {
			throw new Call.Fail(12, "IM登录失败");
		}
		return user;
	}
}
