/*
 * Tests signing up for a concert through PFParticpationActivity, reached from the concert's detail
 * screen. It then checks the server store directly: order status, balances, cash trades and gift
 * orders. The cases are a balance payment with a friend's ticket, a balance too small, an account
 * with no phone, and the WeChat channel leaving the order unpaid. Two further rules are checked
 * through the API alone: a paid order is not paid again, and an order beyond the remaining tickets
 * is refused.
 */
package com.jalritec.ychmusic.activity2.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFParticpationActivityTest {

	/**
	 * The same store the test server answers from, read directly to check rows the screens do not
	 * show.
	 */
	private final Store store = TestServer.get().store();

	/** A user with a bound phone and the balance, logged in in the app; returns the user's id. */
	private static int fan(double rmb) throws Exception {
		// A fresh phone on each call, so the users registered in different tests do not share one.
		String phone = Concertgoers.phone();
		JsonObject login = Concertgoers.register("fan", phone, rmb);
		Concertgoers.loginInApp(login, phone);
		return Concertgoers.id(login);
	}

	/** Signs up for the concert from its detail screen, choosing the pay option at that row. */
	private static PFParticpationActivity join(int concert, int payRow) {
		PFConcertDetailActivity detail = Screens.start(PFConcertDetailActivity.class,
				PFConcertDetailActivity.createActivity(RuntimeEnvironment.getApplication(), concert));
		// The join button is pressed only once the detail screen's private mOptions, read by
		// reflection, is set, that is, once the pay options have loaded.
		Wait.ticking("the concert's pay options", () -> ReflectionHelpers.getField(detail, "mOptions") != null);
		detail.findViewById(R.id.concert_detail_join).performClick();
		PFParticpationActivity join = Screens.next(detail, PFParticpationActivity.class);
		((ListView) join.findViewById(R.id.pay_type_list)).performItemClick(null, payRow, 0);
		return join;
	}

	private JsonObject order(int user) {
		// Returns the user's first order row, or null when there is none; two tests assert that
		// null.
		return store.first("concert_trades", t -> t.get("user_id").getAsInt() == user);
	}

	@Test
	public void ticketsForMeAndAFriendArePaidFromTheBalance() throws Exception {
		int me = fan(500);
		PFParticpationActivity join = join(1, 0);
		ListView receivers = (ListView) join.findViewById(R.id.pay_reciever_list);
		// Tapping row 0 of the receivers list, passing its own view, opens the screen for picking
		// a friend.
		receivers.performItemClick(receivers.getChildAt(0), 0, 0);
		PFPickRecieverActivity pick = Screens.next(join, PFPickRecieverActivity.class);
		((EditText) pick.findViewById(R.id.input_nickname)).setText("小林");
		((EditText) pick.findViewById(R.id.input_phone)).setText("13900001111");
		pick.onBackPressed();
		// The picker sets its result when going back, and receiveResult hands that result to the
		// join screen as a return from the picker.
		Shadows.shadowOf(join).receiveResult(new Intent(join, PFPickRecieverActivity.class), Activity.RESULT_OK, Shadows.shadowOf(pick).getResultIntent());
		Wait.ticking("the friend's row", () -> Screens.text(join).contains("小林"));
		// btn2 inside the friend's row changes that row's count. After it the total reads 160.00,
		// which at concert 1's 80 per ticket is two tickets.
		receivers.getChildAt(1).findViewById(R.id.goods_child).findViewById(R.id.btn2).performClick();
		assertEquals("160.00", ((TextView) join.findViewById(R.id.total_fee)).getText().toString());

		join.findViewById(R.id.button_login_activity_main).performClick();
		PFParticpationSuccessActivity success = Screens.next(join, PFParticpationSuccessActivity.class);
		assertTrue(Screens.text(success).contains("你已成功报名了《春熙路钢琴音乐会》"));
		JsonObject trade = order(me);
		assertEquals("PAID", trade.get("status").getAsString());
		// 500 − 160 leaves 340, and one cash trade of −160 records the charge.
		assertEquals(160, trade.get("total_fee").getAsDouble(), 0.001);
		assertEquals(340, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		assertEquals(-160, store.first("cash_trades", c -> c.get("user_id").getAsInt() == me).get("rmb").getAsDouble(), 0.001);
		// The friend's ticket is a separate trade whose parent_id is the main order's id; it is
		// paid along with that order and holds the friend's phone.
		JsonObject gift = store.first("concert_trades", t -> t.get("parent_id").getAsLong() == trade.get("id").getAsLong());
		assertEquals("PAID", gift.get("status").getAsString());
		assertEquals("13900001111", gift.get("gift_phone").getAsString());
	}

	@Test
	public void tooLittleBalanceOffersARecharge() throws Exception {
		// A balance of 50 is below the 60 one ticket to concert 2 costs (the last test goes from
		// 1000 to 940 for one), so paying must fail.
		int me = fan(50);
		join(2, 0).findViewById(R.id.button_login_activity_main).performClick();
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("余额不足") && Views.latestDialog().contains("充值"));
		// The order is still created and stays in ORDER, while the balance and cash_trades are
		// left unchanged.
		assertEquals("ORDER", order(me).get("status").getAsString());
		assertEquals(50, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		assertNull(store.first("cash_trades", c -> c.get("user_id").getAsInt() == me));
	}

	@Test
	public void aPhonelessAccountIsSentToBindAPhoneFirst() {
		// Logs in through TestUsers directly, so the account has no bound phone.
		int me = TestUsers.loginInApp("nophone");
		PFParticpationActivity join = join(1, 0);
		assertTrue(Screens.text(join).contains("还没有绑定手机，去绑定"));
		join.findViewById(R.id.button_login_activity_main).performClick();
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("请先绑定手机号"));
		// Without a phone the pay click is refused before any order exists, so order() finds
		// nothing.
		assertNull(order(me));
		join.findViewById(R.id.telephone_layout).performClick();
		// The bind-phone screen is only started, not built, so it is checked through the next
		// started intent.
		assertEquals(PFBindPhoneActivity.class.getName(), Shadows.shadowOf(join).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void weChatPayAnswersUnpaidAndNothingIsBought() throws Exception {
		int me = fan(500);
		// Pay row 2 picks the WeChat channel, whose answer here is that payment did not complete.
		PFParticpationActivity join = join(1, 2);
		join.findViewById(R.id.button_login_activity_main).performClick();
		Wait.ticking("the channel's answer", () -> "微信支付未完成，未付款".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ORDER", order(me).get("status").getAsString());
		assertEquals(500, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		// No success screen is started after the failed payment.
		assertNull(Shadows.shadowOf(join).getNextStartedActivity());
	}

	@Test
	public void aPaidOrderIsNotPaidTwiceAndNoTicketsAreSoldPastTheLimit() {
		JsonObject login = Concertgoers.register("twice", Concertgoers.phone(), 1000);
		// With null gift details buy adds no gift, so the order holds a single ticket.
		JsonObject trade = Concertgoers.buy(login, 2, 1, null, null);
		JsonObject pay = new JsonObject();
		pay.add("id", trade.get("id"));
		// The same order is paid a second time through the API, without going through the app.
		JsonObject again = TestUsers.post("/api/concert_trade/cashpay", pay, login);
		assertEquals(5, again.get("errorCode").getAsInt());
		assertEquals("该订单已支付，请勿重复支付", again.get("errorDetail").getAsString());
		// 1000 − 60, charged once: the balance shows a single charge, so one ticket to concert 2
		// costs 60.
		assertEquals(940, store.byId("users", Concertgoers.id(login)).get("rmb").getAsDouble(), 0.001);

		JsonObject order = new JsonObject();
		order.addProperty("userId", Concertgoers.id(login));
		order.addProperty("concertId", 2);
		// A quantity of 1000 is past the concert's remaining tickets and must be refused with
		// 余票不足.
		order.addProperty("quantity", 1000);
		JsonObject refused = TestUsers.post("/api/concert_trade/order2", order, login);
		assertEquals(5, refused.get("errorCode").getAsInt());
		assertTrue(refused.get("errorDetail").getAsString().startsWith("余票不足"));
	}
}
