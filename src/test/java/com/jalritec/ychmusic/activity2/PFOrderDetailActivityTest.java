/*
 * Drives a course order through booking, acceptance, grading, payment and renewal on
 * PFOrderDetailActivity and PFOrderActivity, checking both what the screens show and the rows in
 * the test server's store. The tests treat store rows as live: they hold a row and wait on its
 * fields to change as the screens' requests land, without reading it again. course() inserts a
 * teacher row and a course. ordered() books that course through the order API as the student.
 * detail() logs in and waits for the button that marks the order's state. Any move out of order,
 * or by the wrong side, must come back with error code 5 and leave the row as it was.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.OrderRemarkEditCell;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFOrderDetailActivityTest {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own freshly
	 * registered teacher and student.
	 */
	private final Store store = TestServer.get().store();
	private final JsonObject teacher = TestUsers.register("teacher");
	private final JsonObject student = TestUsers.register("student");

	/** The teacher's course ("courses" and "teachers" rows as the teachers' area keeps them); returns its id. */
	private long course() {
		// The address is what the student later finds on the order (191), and the grade starts at
		// 0 so the student's rating can be seen replacing it (196).
		JsonObject row = new JsonObject();
		row.add("user_id", teacher.getAsJsonObject("user").get("id"));
		row.addProperty("teach_tags", "钢琴");
		row.addProperty("address", "成都市琴台路8号");
		row.addProperty("grade", 0);
		store.insert("teachers", row);
		JsonObject course = new JsonObject();
		course.add("user_id", teacher.getAsJsonObject("user").get("id"));
		course.addProperty("title", "钢琴一对一");
		course.addProperty("price", "150");
		course.addProperty("content", "一小时");
		return store.insert("courses", course).get("id").getAsLong();
	}

	/** The student's order of a new course of the teacher. */
	private JsonObject ordered() {
		JsonObject order = new JsonObject();
		order.addProperty("courseId", course());
		// The request sends a price of 1 and names the student as buyer; the course's own price is
		// the string "150".
		order.addProperty("price", 1);
		order.add("userId", student.getAsJsonObject("user").get("id"));
		// The answer carries only the new trade's id, so the stored row is fetched by it, and
		// callers can then watch that live row.
		return store.byId("course_trades", TestUsers.post("/api/course_trade/order", order, student).get("id").getAsLong());
	}

	/**
	 * Accept, cancel and renewal requests take just the trade's id, so only that field is copied
	 * into the body.
	 */
	private static JsonObject id(JsonObject trade) {
		JsonObject body = new JsonObject();
		body.add("id", trade.get("id"));
		return body;
	}

	/**
	 * The text waited for also names the state the screen must reach, for example "确认支付" only once
	 * the order is accepted.
	 */
	private static PFOrderDetailActivity detail(JsonObject as, JsonObject trade, String shows) throws Exception {
		TestUsers.logIn(as);
		PFOrderDetailActivity detail = Screens.start(PFOrderDetailActivity.class,
				PFOrderDetailActivity.createActivity(RuntimeEnvironment.getApplication(), trade.get("id").getAsInt()));
		Wait.ticking(shows, () -> Views.find(detail.getWindow().getDecorView(), shows) != null);
		return detail;
	}

	/**
	 * Finishing the lesson and paying both send the rating bar's value, so 4 here is the grade the
	 * asserts later expect.
	 */
	private static void rateAndPress(PFOrderDetailActivity detail, String button) {
		((RatingBar) detail.findViewById(R.id.room_ratingbar)).setRating(4);
		Views.find(detail.getWindow().getDecorView(), button).performClick();
	}

	@Test
	public void aLessonIsAcceptedGradedPaidAndRenewed() throws Exception {
		long course = course();
		// With 200 set here, paying 150 leaves 50, as checked at 194.
		store.byId("users", student.getAsJsonObject("user").get("id").getAsLong()).addProperty("rmb", 200);
		TestUsers.logIn(student);
		PFLessonDetailActivity lesson = Screens.start(PFLessonDetailActivity.class, PFLessonDetailActivity.createActivity(
				RuntimeEnvironment.getApplication(), (int) course, teacher.getAsJsonObject("user").get("id").getAsInt()));
		Wait.ticking("the course", () -> Screens.text(lesson).contains("钢琴一对一"));
		// This button books the course and moves on to the new order's detail, whose cancel button
		// shows that the order is pending.
		lesson.findViewById(R.id.pf_dial_meet_btn).performClick();
		PFOrderDetailActivity booked = Screens.next(lesson, PFOrderDetailActivity.class);
		Wait.ticking("the new order", () -> Screens.text(booked).contains("取消订单"));
		JsonObject trade = store.first("course_trades", t -> t.get("course_id").getAsLong() == course);
		// The booked price comes from the course's "150", not from anything the test sends.
		assertEquals(150, trade.get("price").getAsDouble(), 0.001);

		TestUsers.logIn(teacher);
		// Passing true opens the teacher's side of the list, where "待确认" marks orders awaiting
		// confirmation.
		PFOrderActivity orders = Screens.start(PFOrderActivity.class, PFOrderActivity.createActivity(RuntimeEnvironment.getApplication(), true));
		Wait.ticking("the teacher's orders", () -> Screens.text(orders).contains("钢琴一对一") && Screens.text(orders).contains("待确认"));
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// The row clicked is the one holding the course title, found by its text rather than by a
		// fixed position.
		list.performItemClick(null, list.getPositionForView(Views.find(list, "钢琴一对一")), 0);
		PFOrderDetailActivity detail = Screens.next(orders, PFOrderDetailActivity.class);
		// The detail's buttons appear only after its data loads, so the test waits for button_sure
		// before clicking it.
		Wait.ticking("the accept button", () -> detail.findViewById(R.id.button_sure) != null);
		detail.findViewById(R.id.button_sure).performClick();
		Wait.ticking("the acceptance", () -> Views.find(detail.getWindow().getDecorView(), "完成上课") != null);
		assertEquals("ACCEPTED", trade.get("status").getAsString());
		rateAndPress(detail, "完成上课");
		// The teacher's rating of 4 lands on the trade as teacher_grade.
		Wait.ticking("the teacher's grade", () -> trade.get("teacher_grade").getAsInt() == 4);

		PFOrderDetailActivity mine = detail(student, trade, "确认支付");
		assertTrue(Screens.text(mine).contains("成都市琴台路8号"));
		rateAndPress(mine, "确认支付");
		Wait.ticking("the payment", () -> "FINISHED".equals(trade.get("status").getAsString()));
		// The student pays 150 out of 200, and the teacher's balance ends at the full 150.
		assertEquals(50, store.byId("users", trade.get("user_id").getAsLong()).get("rmb").getAsDouble(), 0.001);
		assertEquals(150, store.byId("users", trade.get("teacher_id").getAsLong()).get("rmb").getAsDouble(), 0.001);
		// The student's rating of 4 becomes the teacher row's grade, which was 0.
		assertEquals(4.0, store.first("teachers", t -> t.get("user_id").equals(trade.get("teacher_id"))).get("grade").getAsDouble(), 0.001);

		Wait.ticking("the finished lesson", () -> Screens.text(mine).contains("我的评价") && Screens.text(mine).contains("对方的评价"));
		// On a finished order the same button renews it, opening a new detail whose intent carries
		// the new trade's id.
		mine.findViewById(R.id.button_sure).performClick();
		PFOrderDetailActivity renewed = Screens.next(mine, PFOrderDetailActivity.class);
		JsonObject next = store.byId("course_trades", renewed.getIntent().getIntExtra(PFOrderDetailActivity.INTENT_PARAM_OREDER_ID, 0));
		assertEquals("ORDER", next.get("status").getAsString());
		assertEquals(trade.get("course_id"), next.get("course_id"));
	}

	@Test
	public void aRecreatedOrderListShowsTheTeachersOrdersAgainAndTheStudentsListOnce() throws Exception {
		ordered();
		TestUsers.logIn(teacher);
		ActivityController<PFOrderActivity> orders = Robolectric.buildActivity(PFOrderActivity.class,
				PFOrderActivity.createActivity(RuntimeEnvironment.getApplication(), true)).setup();
		Wait.ticking("the teacher's orders", () -> Screens.text(orders.get()).contains("钢琴一对一"));
		orders.recreate();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// fetches the first tab's fragment as restored after recreate.
		View taught = orders.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		Wait.ticking("the teacher's orders again", () -> Views.text(taught).contains("钢琴一对一"));
		// The teacher's list also shows the teaching-rating label.
		assertTrue(Views.text(taught).contains("教学评星"));

		ActivityController<PFOrderActivity> bought = Robolectric.buildActivity(PFOrderActivity.class,
				PFOrderActivity.createActivity(RuntimeEnvironment.getApplication(), false)).setup();
		bought.recreate();
		// After the student's list is recreated, exactly one non-null fragment must remain, with
		// no second copy restored beside it.
		assertEquals(1, bought.get().getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
	}

	@Test
	public void theStudentRemarksAndCancelsAndTooLittleBalancePaysNothing() throws Exception {
		JsonObject trade = ordered();
		PFOrderDetailActivity mine = detail(student, trade, "取消订单");
		// The remark cell is a private field, reached by reflection to type into it and press its
		// button.
		OrderRemarkEditCell cell = ReflectionHelpers.getField(mine, "remarkEditCell");
		cell.mContent.setText("周六下午可以吗");
		cell.mButton.performClick();
		Wait.ticking("the remark", () -> "周六下午可以吗".equals(trade.get("user_remark").getAsString()));
		Views.find(mine.getWindow().getDecorView(), "取消订单").performClick();
		Wait.ticking("the cancel", () -> "CANCELED".equals(trade.get("status").getAsString()));
		// Once the order is canceled, the teacher's accept is refused with error code 5.
		assertEquals(5, TestUsers.post("/api/course_trade/accept", id(trade), teacher).get("errorCode").getAsInt());

		JsonObject second = ordered();
		// The second order is accepted straight through the API, so the student's detail opens on
		// the pay button.
		TestUsers.post("/api/course_trade/accept", id(second), teacher);
		PFOrderDetailActivity paying = detail(student, second, "确认支付");
		rateAndPress(paying, "确认支付");
		// This test never raises the student's balance, so the payment is refused with a "余额不足"
		// dialog and the order stays ACCEPTED.
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("余额不足"));
		assertEquals("ACCEPTED", second.get("status").getAsString());
	}

	@Test
	public void movesOutOfOrderOrByTheWrongSideAreRefused() throws Exception {
		JsonObject trade = ordered();
		JsonObject grade = id(trade);
		// One body carries both the id and a grade, and it is reused for the pay and grade
		// requests.
		grade.addProperty("userGrade", 5);
		assertEquals(5, TestUsers.post("/api/course_trade/pay", grade, student).get("errorCode").getAsInt());
		assertEquals(5, TestUsers.post("/api/course_trade/accept", id(trade), student).get("errorCode").getAsInt());
		assertEquals(5, TestUsers.post("/api/course_trade/grade", grade, student).get("errorCode").getAsInt());
		assertEquals(5, TestUsers.post("/api/course_trade/renewal", id(trade), student).get("errorCode").getAsInt());
		assertEquals("ORDER", trade.get("status").getAsString());

		// expire is in seconds since the epoch, and is set to one second before now, so the order
		// has lapsed by the time the detail opens.
		trade.addProperty("expire", System.currentTimeMillis() / 1000 - 1);
		PFOrderDetailActivity late = detail(student, trade, "订单已过期");
		// Opening the lapsed order turns it REJECTED and drops the cancel button; after that,
		// neither side can accept or cancel it.
		assertEquals("REJECTED", trade.get("status").getAsString());
		assertTrue(!Screens.text(late).contains("取消订单"));
		assertEquals(5, TestUsers.post("/api/course_trade/accept", id(trade), teacher).get("errorCode").getAsInt());
		assertEquals(5, TestUsers.post("/api/course_trade/cancel", id(trade), student).get("errorCode").getAsInt());
	}
}
