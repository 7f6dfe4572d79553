/*
 * Part of the replacement server: the plain web pages the app opens (an app's page, the forgotten
 * password, the concert application, the score search that hands a score to the app's "lePiano"
 * script object, the sign-in page for other apps) and what they rest on: scores, the app market,
 * and the check of an app that asks for sign-in. Scores, apps and the apps allowed to ask are
 * catalogue (seed files); a score's page images become attachments the first time it is asked for.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WebPages {

	private static final File SEEDS = new File(System.getProperty("server.seed", "stubs/server/seed"));

	private WebPages() {
	}

	static void register(ReplacementServer server, File attachments) {
		server.get("/web/app", call -> {
			JsonObject app = null;
			for (JsonObject row : Works.catalogue(call.store(), "apps", attachments)) {
				if (row.get("id").getAsLong() == call.qLong("id", 0)) {
					app = row;
				}
			}
			if (app == null) {
				return page(call, 404, "应用不存在", "", "<p>应用不存在</p>");
			}
			String name = text(app, "name");
			String description = esc(text(app, "description"));
			String picture = app.has("icon") ? text(app, "icon") : text(app, "cover");
			String img = base(call) + "/files/img?id=" + picture;
			return page(call, 200, name, "<meta name=\"description\" content=\"" + description + "\"><meta name=\"app-share-title\" content=\""
					+ esc(name) + "\"><meta name=\"app-share-description\" content=\"" + description + "\"><meta name=\"app-share-img-link\" content=\""
					+ img + "\">", "<img src=\"" + img + "\"><p>" + description + "</p><p><a href=\"" + esc(absolute(call, text(app, "download_url")))
					+ "\">下载</a></p>");
		});
		server.get("/web/account/forgetpwd", call -> forgetPage(call, ""));
		server.post("/web/account/forgetpwd", call -> {
			Map<String, String> form = form(call);
			try {
				String phone = Accounts.require(form.get("phone"), "请填写手机号");
				JsonObject user = call.store().first("users", u -> phone.equals(Accounts.text(u, "phone")));
				if (user == null) {
					throw new Call.Fail(5, "该手机号未注册");
				}
				JsonObject sent = call.store().first("checkcodes", c -> phone.equals(Accounts.text(c, "phone")));
				if (sent == null || !Accounts.text(sent, "code").equals(form.get("checkCode"))) {
					throw new Call.Fail(5, "验证码错误");
				}
				user.addProperty("password", Accounts.hash(Accounts.require(form.get("password"), "请填写新密码")));
				call.store().delete("checkcodes", c -> phone.equals(Accounts.text(c, "phone")));
				return page(call, 200, "找回密码", "", "<p>密码已重置，请用新密码登录</p>");
			} catch (Call.Fail fail) {
				return forgetPage(call, fail.getMessage());
			}
		});
		server.get("/web/concert/apply.html", call -> applyPage(call, ""));
		server.post("/web/concert/apply.html", call -> {
			Map<String, String> form = form(call);
			try {
				JsonObject apply = new JsonObject();
				JsonObject user = signedIn(call);
				apply.addProperty("user_id", user == null ? 0 : user.get("id").getAsLong());
				apply.addProperty("name", Accounts.require(form.get("name"), "请填写姓名"));
				apply.addProperty("phone", Accounts.require(form.get("phone"), "请填写手机号"));
				apply.addProperty("city", form.getOrDefault("city", ""));
				apply.addProperty("content", form.getOrDefault("content", ""));
				call.store().insert("concert_applies", apply);
				return page(call, 200, "申请演出", "", "<p>申请已提交，我们会尽快与你联系</p>");
			} catch (Call.Fail fail) {
				return applyPage(call, fail.getMessage());
			}
		});
		server.get("/web/Pu/search", call -> {
			String q = call.q("q") == null ? "" : call.q("q").trim();
			StringBuilder list = new StringBuilder("<ul>");
			for (JsonObject qupu : qupus(call.store(), attachments)) {
				if (q.isEmpty() || (text(qupu, "name") + " " + text(qupu, "singer") + " " + text(qupu, "composition")).contains(q)) {
					JsonObject shown = qupu.deepCopy();
					shown.remove("_t");
					list.append("<li><a href=\"javascript:void(0)\" data-qupu=\"").append(esc(shown.toString()))
							.append("\" onclick=\"lePiano.openQupuWithData(this.getAttribute('data-qupu'))\">").append(esc(text(qupu, "name")))
							.append(" · ").append(esc(text(qupu, "singer"))).append("</a></li>");
				}
			}
			return page(call, 200, "搜谱", "", "<form action=\"/web/Pu/search\"><input name=\"q\" value=\"" + esc(q)
					+ "\"><button>搜索</button></form>" + list + "</ul>");
		});
		server.get("/api/qupu", call -> {
			for (JsonObject qupu : qupus(call.store(), attachments)) {
				if (qupu.get("id").getAsLong() == call.qLong("id", 0)) {
					JsonObject answer = new JsonObject();
					answer.add("qupu", qupu);
					return answer;
				}
			}
			throw new Call.Fail(5, "乐谱不存在");
		});
		server.get("/api/app/signverify", call -> {
			String bid = call.q("bid");
			// the app must be registered under its package and signed as it was registered
			if (call.store().first("open_apps", a -> text(a, "bid").equals(bid) && text(a, "sign").equals(call.q("sign"))) == null) {
				throw new Call.Fail(201, "应用未获授权");
			}
			return new JsonObject();
		});
		server.get("/open/oauth", call -> {
			JsonObject app = openApp(call);
			if (app == null) {
				return page(call, 404, "授权登录", "", "<p>应用不存在</p>");
			}
			JsonObject user = signedIn(call);
			if (user == null) {
				return page(call, 200, "授权登录", "", "<p>请先登录</p>");
			}
			String query = "pid=" + URLEncoder.encode(text(call, "pid"), StandardCharsets.UTF_8) + "&appId=" + text(app, "id");
			return page(call, 200, "授权登录", "", "<p>" + esc(text(app, "name")) + " 申请使用你的账号 " + esc(text(user, "nickname"))
					+ " 登录</p><p><a href=\"/open/oauth/authorize?" + query + "\">授权</a></p><p><a href=\"" + esc(back(app))
					+ "?errorCode=11001\">取消</a></p>");
		});
		// the user agreed: a code for the app, handed back by going to the app's own uri
		server.get("/open/oauth/authorize", call -> {
			JsonObject app = openApp(call);
			JsonObject user = signedIn(call);
			if (app == null || user == null) {
				return page(call, 403, "授权登录", "", "<p>授权失败</p>");
			}
			JsonObject code = new JsonObject();
			code.add("app_id", app.get("id"));
			code.add("user_id", user.get("id"));
			code.addProperty("pid", text(call, "pid"));
			code.addProperty("code", UUID.randomUUID().toString().replace("-", ""));
			call.store().insert("oauth_codes", code);
			call.reply("Location", back(app) + "?errorCode=0&code=" + text(code, "code") + "&pid="
					+ URLEncoder.encode(text(call, "pid"), StandardCharsets.UTF_8));
			call.send(302, "text/html; charset=utf-8", new byte[0]);
			return null;
		});
		server.get("/api/lxq/apps", call -> {
			List<JsonObject> apps = Works.catalogue(call.store(), "apps", attachments);
			List<JsonObject> categories = call.store().all("app_categories");
			categories.sort(Comparator.comparingLong(c -> c.get("position").getAsLong()));
			JsonArray shown = new JsonArray();
			for (JsonObject category : categories) {
				JsonArray list = new JsonArray();
				for (JsonObject app : apps) {
					if (app.get("category_id").getAsLong() == category.get("id").getAsLong() && text(app, "os").equals(text(call, "os"))) {
						JsonObject one = app.deepCopy();
						one.addProperty("url", absolute(call, text(app, "url")));
						one.addProperty("download_url", absolute(call, text(app, "download_url")));
						list.add(one);
					}
				}
				if (list.size() > 0) {
					JsonObject one = category.deepCopy();
					one.add("apps", list);
					shown.add(one);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("categories", shown);
			return answer;
		});
	}

	/** The scores; a seed row's "pages" (files in the seed folder) become attachments, listed in pu_files. */
	private static List<JsonObject> qupus(Store store, File attachments) throws IOException {
		List<JsonObject> rows = store.all("qupus");
		for (JsonObject row : rows) {
			if (row.has("pages")) {
				List<String> ids = new ArrayList<>();
				for (JsonElement page : row.remove("pages").getAsJsonArray()) {
					byte[] bytes = Files.readAllBytes(new File(SEEDS, page.getAsString()).toPath());
					ids.add(Attachments.keep(store, attachments, bytes, "image/png").get("id").getAsString());
				}
				row.addProperty("pu_files", String.join(",", ids));
			}
		}
		return rows;
	}

	private static JsonObject forgetPage(Call call, String error) throws IOException {
		return page(call, 200, "找回密码", "", "<p>" + esc(error) + "</p><form method=\"post\" action=\"/web/account/forgetpwd\">"
				+ "<input id=\"phone\" name=\"phone\" placeholder=\"手机号\"><button type=\"button\" onclick=\"fetch('/api/phone/checkcode?phone='"
				+ "+encodeURIComponent(document.getElementById('phone').value))\">获取验证码</button><input name=\"checkCode\" placeholder=\"验证码\">"
				+ "<input name=\"password\" type=\"password\" placeholder=\"新密码\"><button>重置密码</button></form>");
	}

	private static JsonObject applyPage(Call call, String error) throws IOException {
		return page(call, 200, "申请演出", "", "<p>" + esc(error) + "</p><form method=\"post\" action=\"/web/concert/apply.html\">"
				+ "<input name=\"name\" placeholder=\"姓名\"><input name=\"phone\" placeholder=\"手机号\"><input name=\"city\" placeholder=\"城市\">"
				+ "<textarea name=\"content\" placeholder=\"演出介绍\"></textarea><button>提交申请</button></form>");
	}

	/** The app that asks for sign-in, by the page's appId; null when there is none. */
	private static JsonObject openApp(Call call) {
		return call.store().first("open_apps", a -> text(a, "id").equals(call.q("appId")));
	}

	/** The user of the page's headers, or null when they name no session. */
	private static JsonObject signedIn(Call call) {
		try {
			return call.store().byId("users", call.user());
		} catch (Call.Fail fail) {
			return null;
		}
	}

	/** The calling app's own uri: its package as the scheme, with its host. */
	private static String back(JsonObject app) {
		return text(app, "bid") + "://" + text(app, "host");
	}

	/** A form's fields (application/x-www-form-urlencoded body). */
	private static Map<String, String> form(Call call) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(call.bodyBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
			}
		}
		return form;
	}

	private static JsonObject page(Call call, int status, String title, String head, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + head + "</head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
		call.send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return null;
	}

	private static String base(Call call) {
		return "http://" + call.header("Host");
	}

	/** A link to one of this server's pages is given on the host the app asked. */
	private static String absolute(Call call, String link) {
		return link.startsWith("/") ? base(call) + link : link;
	}

	private static String text(JsonObject row, String field) {
		String value = Accounts.text(row, field);
		return value == null ? "" : value;
	}

	private static String text(Call call, String name) {
		return call.q(name) == null ? "" : call.q(name);
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
