/*
 * Part of the replacement server: lesson orders (course_trades) between a student and the teacher
 * whose course it is ("courses" and "teachers" rows are shared with the teachers' area). The
 * server makes each move and refuses it out of order: ORDER (until expire, else REJECTED) →
 * ACCEPTED by the teacher → PAID by the student from the balance (to the teacher's balance) →
 * FINISHED once both have graded; the student may cancel until paid and renew a paid lesson;
 * both leave remarks while the order is open.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.List;

public final class Lessons {

	/** Seconds a teacher has to accept an order. */
	private static final long ACCEPT_TIME = 24 * 3600;

	private Lessons() {
	}

	static void register(ReplacementServer server) {
		server.post("/api/course_trade/order", call -> {
			JsonObject user = Accounts.self(call, call.bLong("userId", 0));
			JsonObject course = Talks.find(call, "courses", call.bLong("courseId", 0), "课程不存在");
			if (course.get("user_id").getAsLong() == user.get("id").getAsLong()) {
				throw new Call.Fail(5, "不能预约自己的课程");
			}
			return id(order(call.store(), course, user.get("id").getAsLong()));
		});
		server.get("/api/course_trade", call -> {
			long caller = call.user();
			JsonObject trade = find(call, call.qLong("id", 0));
			if (caller != trade.get("user_id").getAsLong() && caller != trade.get("teacher_id").getAsLong()) {
				throw new Call.Fail(5, "订单不存在");
			}
			JsonObject answer = new JsonObject();
			answer.add("courseTrade", show(call.store(), trade));
			return answer;
		});
		server.post("/api/course_trade/accept", call -> {
			JsonObject trade = mine(call, "teacher_id");
			move(trade, "ACCEPTED", "ORDER");
			return new JsonObject();
		});
		server.post("/api/course_trade/remark", call -> {
			boolean teacher = call.b("teacherRemark") != null;
			JsonObject trade = mine(call, teacher ? "teacher_id" : "user_id");
			open(trade, "ORDER", "ACCEPTED");
			trade.addProperty(teacher ? "teacher_remark" : "user_remark",
					Accounts.require(call.b(teacher ? "teacherRemark" : "userRemark"), "请填写留言"));
			return new JsonObject();
		});
		server.post("/api/course_trade/grade", call -> {
			boolean teacher = call.b("teacherGrade") != null;
			JsonObject trade = mine(call, teacher ? "teacher_id" : "user_id");
			String field = teacher ? "teacher_grade" : "user_grade";
			if (teacher) {
				open(trade, "ACCEPTED", "PAID");
			} else {
				open(trade, "PAID");
			}
			if (trade.get(field).getAsLong() != 0) {
				throw new Call.Fail(5, "已经评过分了");
			}
			grade(call.store(), trade, field, call.bLong(teacher ? "teacherGrade" : "userGrade", 0));
			return new JsonObject();
		});
		server.post("/api/course_trade/pay", call -> {
			JsonObject trade = mine(call, "user_id");
			open(trade, "ACCEPTED");
			long grade = call.bLong("userGrade", 0);
			if (grade < 0 || grade > 5) {
				throw new Call.Fail(5, "请选择1到5星");
			}
			String title = call.store().byId("courses", trade.get("course_id").getAsLong()).get("title").getAsString();
			double price = trade.get("price").getAsDouble();
			Accounts.addBalance(call.store(), Accounts.user(call, trade.get("user_id").getAsLong()), -price, "课程: " + title);
			Accounts.addBalance(call.store(), Accounts.user(call, trade.get("teacher_id").getAsLong()), price, "课程收入: " + title);
			trade.addProperty("status", "PAID");
			if (grade > 0) {
				grade(call.store(), trade, "user_grade", grade);
			}
			finish(trade);
			return new JsonObject();
		});
		server.post("/api/course_trade/renewal", call -> {
			JsonObject trade = mine(call, "user_id");
			open(trade, "PAID", "FINISHED");
			return id(order(call.store(), call.store().byId("courses", trade.get("course_id").getAsLong()), trade.get("user_id").getAsLong()));
		});
		server.post("/api/course_trade/cancel", call -> {
			JsonObject trade = mine(call, "user_id");
			move(trade, "CANCELED", "ORDER", "ACCEPTED");
			return new JsonObject();
		});
		server.get("/api/course_trade/records", call -> {
			boolean teacher = call.q("teacherId") != null;
			long me = Accounts.self(call, call.qLong(teacher ? "teacherId" : "userId", 0)).get("id").getAsLong();
			List<JsonObject> trades = Talks.newest(call.store().where("course_trades", t -> t.get(teacher ? "teacher_id" : "user_id").getAsLong() == me));
			JsonObject answer = call.page("courseTrades", Talks.decorate(trades, t -> show(call.store(), t)));
			// a teacher is graded by the students, a student by the teachers
			answer.addProperty("grade", average(call.store(), teacher ? "teacher_id" : "user_id", me, teacher ? "user_grade" : "teacher_grade"));
			return answer;
		});
	}

	private static JsonObject order(Store store, JsonObject course, long student) {
		JsonObject trade = new JsonObject();
		trade.addProperty("user_id", student);
		trade.add("teacher_id", course.get("user_id"));
		trade.add("course_id", course.get("id"));
		// the course's own price counts, whatever price the app sends
		trade.add("price", course.get("price"));
		trade.addProperty("expire", System.currentTimeMillis() / 1000 + ACCEPT_TIME);
		trade.addProperty("user_remark", "");
		trade.addProperty("teacher_remark", "");
		trade.addProperty("user_grade", 0);
		trade.addProperty("teacher_grade", 0);
		trade.addProperty("status", "ORDER");
		return store.insert("course_trades", trade);
	}

	private static JsonObject id(JsonObject trade) {
		JsonObject answer = new JsonObject();
		answer.add("id", trade.get("id"));
		return answer;
	}

	/** The order, an unaccepted one past its expire turned REJECTED. */
	private static JsonObject find(Call call, long id) {
		JsonObject trade = Talks.find(call, "course_trades", id, "订单不存在");
		expire(call.store(), trade);
		return trade;
	}

	private static void expire(Store store, JsonObject trade) {
		if ("ORDER".equals(trade.get("status").getAsString()) && trade.get("expire").getAsLong() < System.currentTimeMillis() / 1000) {
			trade.addProperty("status", "REJECTED");
		}
	}

	/** The order of the body's id, in which the caller is the one the field names. */
	private static JsonObject mine(Call call, String field) throws java.io.IOException {
		long caller = call.user();
		JsonObject trade = find(call, call.bLong("id", 0));
		if (trade.get(field).getAsLong() != caller) {
			throw new Call.Fail(5, field.equals("teacher_id") ? "只有授课老师可以操作" : "只有预约的学生可以操作");
		}
		return trade;
	}

	private static void open(JsonObject trade, String... states) {
		for (String state : states) {
			if (state.equals(trade.get("status").getAsString())) {
				return;
			}
		}
		throw new Call.Fail(5, "订单当前状态不能进行此操作");
	}

	private static void move(JsonObject trade, String to, String... from) {
		open(trade, from);
		trade.addProperty("status", to);
	}

	/** Notes a grade of 1 to 5; the student's also makes the teacher's grade. */
	private static void grade(Store store, JsonObject trade, String field, long grade) {
		if (grade < 1 || grade > 5) {
			throw new Call.Fail(5, "请选择1到5星");
		}
		trade.addProperty(field, grade);
		long teacherId = trade.get("teacher_id").getAsLong();
		JsonObject teacher = store.first("teachers", t -> t.get("user_id").getAsLong() == teacherId);
		if (field.equals("user_grade") && teacher != null) {
			teacher.addProperty("grade", average(store, "teacher_id", teacherId, "user_grade"));
		}
		finish(trade);
	}

	private static void finish(JsonObject trade) {
		if ("PAID".equals(trade.get("status").getAsString()) && trade.get("user_grade").getAsLong() > 0 && trade.get("teacher_grade").getAsLong() > 0) {
			trade.addProperty("status", "FINISHED");
		}
	}

	/** The mean of the grades given in the person's orders (0 when none). */
	private static double average(Store store, String role, long person, String field) {
		return store.where("course_trades", t -> t.get(role).getAsLong() == person && t.get(field).getAsLong() > 0).stream()
				.mapToLong(t -> t.get(field).getAsLong()).average().orElse(0);
	}

	/** An order with its course, its teacher (the teacher row with the user's fields) and its student. */
	private static JsonObject show(Store store, JsonObject row) {
		expire(store, row);
		JsonObject trade = row.deepCopy();
		JsonObject course = store.byId("courses", row.get("course_id").getAsLong()).deepCopy();
		course.remove("user");
		trade.add("course", course);
		long teacherId = row.get("teacher_id").getAsLong();
		JsonObject teacher = store.first("teachers", t -> t.get("user_id").getAsLong() == teacherId);
		JsonObject shown = teacher == null ? new JsonObject() : teacher.deepCopy();
		Accounts.publicUser(store.byId("users", teacherId)).entrySet().forEach(field -> shown.add(field.getKey(), field.getValue()));
		shown.addProperty("grade", average(store, "teacher_id", teacherId, "user_grade"));
		trade.add("teacher", shown);
		JsonObject user = Accounts.publicUser(store.byId("users", row.get("user_id").getAsLong()));
		user.addProperty("grade", average(store, "user_id", user.get("id").getAsLong(), "teacher_grade"));
		trade.add("user", user);
		return trade;
	}
}
