/*
 * Checks the goods order screens against orders placed through the server API. Each test places
 * orders as a newly registered buyer, then edits the stored order rows in place to set status,
 * express data or expiry. The screens and later API calls are expected to reflect those edits. The
 * list tests check the all and unpaid tabs, including after recreation. The others open the detail
 * screen and walk through cancel, receive, refund, expiry and a coin payment that falls short.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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
public class PFGoodsOrderActivityTest {

	private final Store store = TestServer.get().store();
	/**
	 * Set by ordered and used to sign later API calls as the same buyer.
	 */
	private JsonObject login;

	/** A user logged in in the app, with an unpaid order of the goods; returns the order's row. */
	private JsonObject ordered(long item) throws Exception {
		login = TestUsers.registerInApp("buyer");
		JsonObject body = new JsonObject();
		body.add("userId", login.getAsJsonObject("user").get("id"));
		body.addProperty("itemId", item);
		body.addProperty("quantity", 1);
		body.addProperty("addressee", "李四");
		body.addProperty("telephone", "13800002222");
		body.addProperty("address", "北京市东城区");
		// The id comes from the answer's itemTrade object; the stored row with that id is returned
		// so tests can edit it in place.
		long id = TestUsers.post("/api/item_trade/order", body, login).getAsJsonObject("itemTrade").get("id").getAsLong();
		return store.byId("item_trades", id);
	}

	/**
	 * Opens the detail screen for the order's id and waits until the given status text shows.
	 */
	private static PFGoodsOrderDetailActivity detail(JsonObject trade, String shows) {
		PFGoodsOrderDetailActivity detail = Screens.start(PFGoodsOrderDetailActivity.class,
				PFGoodsOrderDetailActivity.createIntent(RuntimeEnvironment.getApplication(), trade.get("id").getAsString()));
		Wait.ticking("the order", () -> Screens.text(detail).contains(shows));
		return detail;
	}

	/**
	 * Presses the positive button of the most recent dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theOrdersAreListedByStatus() throws Exception {
		JsonObject paid = ordered(2);
		// Editing the stored row marks the first order finished without going through payment.
		paid.addProperty("status", "FINISHED");
		JsonObject body = new JsonObject();
		body.add("userId", login.getAsJsonObject("user").get("id"));
		body.addProperty("itemId", 1);
		body.addProperty("quantity", 1);
		body.addProperty("addressee", "李四");
		body.addProperty("telephone", "13800002222");
		body.addProperty("address", "北京市东城区");
		// Placed directly rather than through ordered, so it belongs to the same buyer as the
		// finished order.
		TestUsers.post("/api/item_trade/order", body, login);
		PFGoodsOrderActivity orders = Screens.start(PFGoodsOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFGoodsOrderActivity.class));
		// Tab 0 lists all orders and tab 1 only the unpaid ones.
		PFGoodsOrderActivity.StudentFragment[] tabs = ReflectionHelpers.getField(orders, "mStudentFragment");
		Wait.ticking("all orders", () -> Views.text(tabs[0].getView()).contains("钢琴防尘罩") && Views.text(tabs[0].getView()).contains("琴房节拍器"));
		Wait.ticking("the unpaid ones", () -> Views.text(tabs[1].getView()).contains("琴房节拍器"));
		assertTrue(!Views.text(tabs[1].getView()).contains("钢琴防尘罩") && Views.text(tabs[1].getView()).contains("付款"));

		ListView list = ((PullToRefreshListView) tabs[0].getView().findViewById(R.id.chatlist_listview)).getRefreshableView();
		// The position is taken from the row view, so any header rows are counted.
		list.performItemClick(null, list.getPositionForView(Views.find(list, "钢琴防尘罩")), 0);
		PFGoodsOrderDetailActivity detail = Screens.next(orders, PFGoodsOrderDetailActivity.class);
		Wait.ticking("the finished order", () -> Screens.text(detail).contains("已完成") && Screens.text(detail).contains("李四"));
	}

	@Test
	public void aRecreatedScreenListsEachTabFromItsOwnStatusAgain() throws Exception {
		JsonObject paid = ordered(2);
		JsonObject unpaid = ordered(1);
		// The second ordered call registered another buyer, so the finished order is moved onto
		// that buyer, who is the one logged in.
		paid.add("user_id", unpaid.get("user_id"));
		paid.addProperty("status", "FINISHED");
		ActivityController<PFGoodsOrderActivity> orders = Robolectric.buildActivity(PFGoodsOrderActivity.class).setup();
		Wait.ticking("the orders", () -> Screens.text(orders.get()).contains("钢琴防尘罩"));
		orders.recreate();
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<index>; index 1 is the
		// unpaid tab, looked up again after recreate.
		View unpaidTab = orders.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		Wait.ticking("the unpaid order again", () -> Views.text(unpaidTab).contains("琴房节拍器"));
		assertTrue(!Views.text(unpaidTab).contains("钢琴防尘罩"));
	}

	@Test
	public void anUnpaidOrderIsCancelled() throws Exception {
		JsonObject trade = ordered(1);
		PFGoodsOrderDetailActivity detail = detail(trade, "待付款");
		// On an unpaid order the left button cancels it once the dialog is confirmed.
		detail.findViewById(R.id.pf_pay_left_btn).performClick();
		confirm();
		Wait.ticking("the cancel", () -> Screens.text(detail).contains("已取消"));
		assertEquals("CANCELED", trade.get("status").getAsString());
		// A cancelled order shows no payment footer.
		assertTrue(!detail.findViewById(R.id.pay_footer).isShown());
	}

	@Test
	public void aSentOrderShowsItsExpressAndIsReceived() throws Exception {
		JsonObject trade = ordered(1);
		trade.addProperty("status", "SENT");
		trade.addProperty("express_company", "顺丰速运");
		trade.addProperty("express_number", "SF1234567890");
		PFGoodsOrderDetailActivity detail = detail(trade, "已发货");
		assertTrue(Screens.text(detail).contains("顺丰速运") && Screens.text(detail).contains("SF1234567890"));
		// On a sent order the right button confirms receipt, which finishes the order and stamps
		// received_date.
		detail.findViewById(R.id.pf_pay_right_btn).performClick();
		confirm();
		Wait.ticking("the receipt", () -> Screens.text(detail).contains("已完成"));
		assertEquals("FINISHED", trade.get("status").getAsString());
		assertTrue(trade.has("received_date"));
	}

	@Test
	public void aPaidOrderIsRefundedToTheBalance() throws Exception {
		JsonObject trade = ordered(2);
		JsonObject user = store.byId("users", trade.get("user_id").getAsLong());
		// A balance of 50 pays for item 2 by cashpay; after the refund it must be 50 again, with
		// the item's stock one higher.
		user.addProperty("rmb", 50);
		JsonObject pay = new JsonObject();
		pay.add("id", trade.get("id"));
		TestUsers.post("/api/item_trade/cashpay", pay, login);
		long stock = store.byId("items", 2).get("quantity").getAsLong();
		PFGoodsOrderDetailActivity detail = detail(trade, "已支付");
		detail.findViewById(R.id.pf_pay_left_btn).performClick();
		assertTrue(Views.latestDialog().contains("发货前可申请退款"));
		confirm();
		Wait.ticking("the refund", () -> Screens.text(detail).contains("已退款"));
		assertEquals(50, user.get("rmb").getAsDouble(), 0.001);
		assertEquals(stock + 1, store.byId("items", 2).get("quantity").getAsLong());
		// A second refund of the same order is refused with error code 5.
		assertEquals(5, TestUsers.post("/api/item_trade/refund", pay, login).get("errorCode").getAsInt());
	}

	@Test
	public void anExpiredOrderHidesItsPaymentAndIsNotPaid() throws Exception {
		JsonObject trade = ordered(2);
		store.byId("users", trade.get("user_id").getAsLong()).addProperty("rmb", 100);
		// expire is in epoch seconds, so one second ago makes the order already expired.
		trade.addProperty("expire", System.currentTimeMillis() / 1000 - 1);
		PFGoodsOrderDetailActivity detail = detail(trade, "已过期");
		assertTrue(!detail.findViewById(R.id.pay_footer).isShown());
		JsonObject pay = new JsonObject();
		pay.add("id", trade.get("id"));
		// Payment is refused even with a balance of 100, and the order stays in ORDER.
		assertEquals("订单已过期", TestUsers.post("/api/item_trade/cashpay", pay, login).get("errorDetail").getAsString());
		assertEquals("ORDER", trade.get("status").getAsString());
	}

	@Test
	public void tooFewCoinsOfferTheCoinShop() throws Exception {
		JsonObject trade = ordered(1);
		PFGoodsOrderDetailActivity detail = detail(trade, "待付款");
		detail.findViewById(R.id.pf_pay_right_btn).performClick();
		PFGoodsOrderPayActivity pay = Screens.next(detail, PFGoodsOrderPayActivity.class);
		// Item 1 costs 880 coins; a new buyer has fewer, so the coin payment is refused.
		Wait.ticking("the ways to pay", () -> Screens.text(pay).contains("使用880约豆支付"));
		ListView options = (ListView) pay.findViewById(R.id.goods_pay_options);
		options.performItemClick(null, options.getPositionForView(Views.find(options, "约豆支付")), 0);
		pay.findViewById(R.id.goods_pay_button).performClick();
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("约豆不足"));
		confirm();
		// Confirming the refusal leads to the coin top-up screen, and the order stays unpaid.
		Screens.next(pay, PFInsertCoinActivity.class);
		assertEquals("ORDER", trade.get("status").getAsString());
	}
}
