/*
 * Part of the replacement server: teachers and their courses. A user applies to teach
 * (certifications: status APPLY until an operator's review sets ACCEPTED or REJECTED, which is
 * not part of the app; the current agreement comes from the seed teacher_agreements); a
 * teacher (a "teachers" row, shared with People, Lessons and Accounts) keeps courses, a weekly
 * schedule and a place; a course's price range is noted on the teacher row. The lesson search
 * recommends the subjects taught near a position and the most taught ones.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Teachers {

	/** The number of subjects a recommended group holds. */
	private static final int WORDS = 10;

	private Teachers() {
	}

	static void register(ReplacementServer server) {
		server.get("/api/teacher/certification", call -> {
			long me = Accounts.self(call, call.qLong("userId", 0)).get("id").getAsLong();
			JsonObject agreement = agreement(call.store());
			JsonObject answer = new JsonObject();
			JsonObject certification = certification(call.store(), me);
			answer.add("certification", certification == null ? JsonNull.INSTANCE : certification);
			answer.add("tips", agreement.get("tips"));
			answer.add("agreement_version", agreement.get("version"));
			answer.addProperty("agreement_link", "http://" + call.header("Host") + "/web/teacher/agreement");
			return answer;
		});
		server.get("/web/teacher/agreement", call -> {
			JsonObject agreement = agreement(call.store());
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Accounts.text(agreement, "title") + "</title></head><body><h1>"
					+ Accounts.text(agreement, "title") + "</h1>" + Accounts.text(agreement, "content") + "</body></html>";
			call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return null;
		});
		server.post("/api/teacher/apply", call -> {
			long me = Accounts.self(call, call.bLong("userId", 0)).get("id").getAsLong();
			JsonObject last = certification(call.store(), me);
			String status = last == null ? "" : last.get("status").getAsString();
			if (status.equals("ACCEPTED")) {
				throw new Call.Fail(5, "你已通过老师认证");
			}
			JsonObject row;
			if (call.b("id") != null) {
				row = Talks.find(call, "certifications", call.bLong("id", 0), "认证申请不存在");
				if (row.get("user_id").getAsLong() != me || !row.get("status").getAsString().equals("APPLY")) {
					throw new Call.Fail(5, "该申请不能修改");
				}
			} else if (status.equals("APPLY")) {
				throw new Call.Fail(5, "认证申请中,请勿重复提交");
			} else {
				row = new JsonObject();
				row.addProperty("user_id", me);
			}
			if (!agreement(call.store()).get("version").getAsString().equals(call.b("agreementVersion"))) {
				throw new Call.Fail(5, "请阅读并同意最新的申请协议");
			}
			row.addProperty("teach_tags", Accounts.require(call.b("teachTags"), "请填写教学科目"));
			row.addProperty("id_card_f", photo(call, call.b("idCardF"), "请上传身份证正面照"));
			row.addProperty("id_card_b", photo(call, call.b("idCardB"), "请上传身份证反面照"));
			row.addProperty("wx_id", Accounts.require(call.b("wxId"), "请填写微信号"));
			long age = call.bLong("teachAge", 0);
			if (age < 0 || age > 99) {
				throw new Call.Fail(5, "教龄范围在 0 ~ 99 内");
			}
			row.addProperty("teach_age", String.valueOf(age));
			List<String> photos = new ArrayList<>();
			for (String id : (call.b("morePhotos") == null ? "" : call.b("morePhotos")).split(",")) {
				if (!id.trim().isEmpty()) {
					photos.add(photo(call, id.trim(), "照片上传失败,请重新上传"));
				}
			}
			row.addProperty("more_photos", String.join(",", photos));
			row.addProperty("agreement_version", call.b("agreementVersion"));
			row.addProperty("remark", "");
			row.addProperty("review_remark", "");
			row.addProperty("status", "APPLY");
			if (!row.has("id")) {
				call.store().insert("certifications", row);
			}
			JsonObject answer = new JsonObject();
			answer.add("certification", row);
			return answer;
		});
		server.get("/api/teacher/courses", call -> {
			long id = call.qLong("userId", 0);
			return call.page("courses", Talks.newest(call.store().where("courses", c -> c.get("user_id").getAsLong() == id)));
		});
		server.get("/api/course", call -> {
			JsonObject course = Talks.find(call, "courses", call.qLong("id", 0), "课程不存在").deepCopy();
			course.add("user", view(call.store(), course.get("user_id").getAsLong()));
			JsonObject answer = new JsonObject();
			answer.add("course", course);
			return answer;
		});
		server.post("/api/course/save", call -> {
			JsonObject teacher = mine(call);
			long me = teacher.get("user_id").getAsLong();
			JsonObject course;
			if (call.b("id") != null) {
				course = own(call, call.bLong("id", 0), me);
			} else {
				course = new JsonObject();
				course.addProperty("user_id", me);
			}
			course.addProperty("title", Accounts.require(call.b("title"), "请填写课程名称"));
			course.addProperty("price", price(call.b("price")));
			course.addProperty("content", call.b("content") == null ? "" : call.b("content").trim());
			if (!course.has("id")) {
				call.store().insert("courses", course);
			}
			prices(call.store(), teacher);
			JsonObject answer = new JsonObject();
			answer.add("course", course);
			return answer;
		});
		server.post("/api/course/destroy", call -> {
			JsonObject teacher = mine(call);
			JsonObject course = own(call, call.qLong("id", call.bLong("id", 0)), teacher.get("user_id").getAsLong());
			long id = course.get("id").getAsLong();
			// orders keep pointing at their course, so a booked course stays
			if (call.store().first("course_trades", t -> t.get("course_id").getAsLong() == id) != null) {
				throw new Call.Fail(5, "该课程已有预约订单,不能删除");
			}
			call.store().delete("courses", c -> c.get("id").getAsLong() == id);
			prices(call.store(), teacher);
			return new JsonObject();
		});
		server.post("/api/teacher/modifyschedule", call -> {
			JsonObject teacher = mine(call);
			String schedule = call.b("schedule");
			if (schedule == null || !schedule.matches("[01]{21}")) {
				throw new Call.Fail(5, "上课时间格式错误");
			}
			teacher.addProperty("schedule", schedule);
			return new JsonObject();
		});
		server.post("/api/teacher/modifylocation", call -> {
			JsonObject teacher = mine(call);
			teacher.addProperty("address", Accounts.require(call.b("address"), "请选择上课地点"));
			teacher.addProperty("longitude", String.valueOf(Double.parseDouble(Accounts.require(call.b("longitude"), "请选择上课地点"))));
			teacher.addProperty("latitude", String.valueOf(Double.parseDouble(Accounts.require(call.b("latitude"), "请选择上课地点"))));
			teacher.addProperty("city", call.b("city") == null ? "" : call.b("city"));
			return new JsonObject();
		});
		server.get("/api/dating/searchrecommend", call -> {
			double lon = Double.parseDouble(call.q("lon"));
			double lat = Double.parseDouble(call.q("lat"));
			List<JsonObject> placed = call.store().where("teachers", t -> !empty(t, "longitude") && !empty(t, "latitude"));
			placed.sort(Comparator.comparingDouble(t -> People.distance(lon, lat,
					t.get("longitude").getAsDouble(), t.get("latitude").getAsDouble())));
			Set<String> nearby = new LinkedHashSet<>();
			for (JsonObject teacher : placed) {
				nearby.addAll(subjects(teacher));
			}
			Map<String, Integer> taught = new LinkedHashMap<>();
			for (JsonObject teacher : call.store().all("teachers")) {
				for (String subject : subjects(teacher)) {
					taught.merge(subject, 1, Integer::sum);
				}
			}
			List<String> hot = new ArrayList<>(taught.keySet());
			hot.sort(Comparator.comparing(taught::get).reversed());
			JsonArray keywords = new JsonArray();
			group(keywords, "附近老师在教", "nearby", new ArrayList<>(nearby));
			group(keywords, "热门科目", "hot", hot);
			JsonObject answer = new JsonObject();
			answer.add("keywords", keywords);
			return answer;
		});
	}

	/** The agreement now in force: the seed's row of the highest version. */
	private static JsonObject agreement(Store store) {
		return store.all("teacher_agreements").stream().max(Comparator.comparingLong(a -> a.get("version").getAsLong())).get();
	}

	/** The user's latest application, or null. */
	private static JsonObject certification(Store store, long user) {
		List<JsonObject> rows = Talks.newest(store.where("certifications", c -> c.get("user_id").getAsLong() == user));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The id of an uploaded image. */
	private static String photo(Call call, String id, String refusal) {
		JsonObject attachment = id == null || !id.trim().matches("\\d+") ? null : call.store().byId("attachments", Long.parseLong(id.trim()));
		if (attachment == null || !attachment.get("mime").getAsString().startsWith("image/")) {
			throw new Call.Fail(5, refusal);
		}
		return attachment.get("id").getAsString();
	}

	/** The teacher row of the calling user named by userId; one who doesn't teach is refused. */
	private static JsonObject mine(Call call) throws java.io.IOException {
		long me = Accounts.self(call, call.bLong("userId", 0)).get("id").getAsLong();
		JsonObject teacher = call.store().first("teachers", t -> t.get("user_id").getAsLong() == me);
		if (teacher == null) {
			throw new Call.Fail(5, "请先通过老师认证");
		}
		return teacher;
	}

	private static JsonObject own(Call call, long id, long teacher) {
		JsonObject course = Talks.find(call, "courses", id, "课程不存在");
		if (course.get("user_id").getAsLong() != teacher) {
			throw new Call.Fail(5, "只能修改自己的课程");
		}
		return course;
	}

	/** A price in yuan above 0, as written without trailing zeros. */
	private static String price(String text) {
		try {
			BigDecimal price = new BigDecimal(Accounts.require(text, "请填写课程价格"));
			if (price.signum() > 0) {
				return price.stripTrailingZeros().toPlainString();
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new Call.Fail(5, "请填写正确的课程价格");
	}

	/** Notes the lowest and highest price of the teacher's courses ("" when there are none). */
	private static void prices(Store store, JsonObject teacher) {
		long id = teacher.get("user_id").getAsLong();
		List<BigDecimal> prices = new ArrayList<>();
		for (JsonObject course : store.where("courses", c -> c.get("user_id").getAsLong() == id)) {
			prices.add(new BigDecimal(course.get("price").getAsString()));
		}
		teacher.addProperty("course_price_min", prices.isEmpty() ? "" : prices.stream().min(BigDecimal::compareTo).get().toPlainString());
		teacher.addProperty("course_price_max", prices.isEmpty() ? "" : prices.stream().max(BigDecimal::compareTo).get().toPlainString());
	}

	/** The teacher as a course shows it: the teacher row with the user's public fields (id is the user's) and a numeric grade. */
	private static JsonObject view(Store store, long user) {
		JsonObject row = store.first("teachers", t -> t.get("user_id").getAsLong() == user);
		JsonObject view = row == null ? new JsonObject() : row.deepCopy();
		Accounts.publicUser(store.byId("users", user)).entrySet().forEach(field -> view.add(field.getKey(), field.getValue()));
		view.addProperty("grade", empty(view, "grade") ? 0 : view.get("grade").getAsDouble());
		return view;
	}

	private static boolean empty(JsonObject row, String field) {
		String value = Accounts.text(row, field);
		return value == null || value.isEmpty();
	}

	/** The subjects the teacher's teach_tags name. */
	private static List<String> subjects(JsonObject teacher) {
		List<String> subjects = new ArrayList<>();
		for (String subject : (empty(teacher, "teach_tags") ? "" : teacher.get("teach_tags").getAsString()).split("[\\s,，、]+")) {
			if (!subject.isEmpty()) {
				subjects.add(subject);
			}
		}
		return subjects;
	}

	private static void group(JsonArray keywords, String title, String type, List<String> words) {
		if (words.isEmpty()) {
			return;
		}
		JsonArray list = new JsonArray();
		words.stream().limit(WORDS).forEach(list::add);
		JsonObject group = new JsonObject();
		group.add("words", list);
		group.addProperty("title", title);
		group.addProperty("type", type);
		keywords.add(group);
	}
}
