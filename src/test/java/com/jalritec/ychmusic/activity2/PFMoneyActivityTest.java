/*
 * Checks the balance screen and the screens reached from it. A helper registers a user, writes a
 * balance and optionally a teacher row straight into the server's store, waits until the app's
 * account shows that balance, and opens the screen. The teacher test withdraws part of the
 * balance, checks the pending request on screen and in the store, and has a larger second request
 * refused. The other test buys item 2 from the balance, finds the purchase in the bill, and starts
 * a top-up that the payment channel leaves unpaid.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFMoneyActivityTest {

	private final Store store = TestServer.get().store();
	/**
	 * Set by money and used to sign API calls as that user.
	 */
	private JsonObject login;

	/** The balance screen of a new user with the balance, a teacher or not. */
	private PFMoneyActivity money(double rmb, boolean teacher) throws Exception {
		login = TestUsers.registerInApp("earner");
		int me = AccountInfoManager.sharedManager().loginUserId();
		// The balance is written into the store row, and the app is made to reload it before the
		// screen opens.
		store.byId("users", me).addProperty("rmb", rmb);
		if (teacher) {
			JsonObject row = new JsonObject();
			row.addProperty("user_id", me);
			row.addProperty("teach_tags", "钢琴");
			// A teachers row with tags is what makes this user a teacher.
			store.insert("teachers", row);
		}
		AccountInfoManager.sharedManager().reloadUserProperty();
		Wait.until("the balance", () -> AccountInfoManager.sharedManager().userPropertyRMB() == rmb);
		PFMoneyActivity money = Screens.start(PFMoneyActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFMoneyActivity.class));
		// The second part holds only when the detail text shows exactly for a teacher:
		// teacher=true needs it shown, teacher=false needs it absent.
		Wait.ticking("the top-ups", () -> Screens.text(money).contains("100元") && !Screens.text(money).contains("明细") == !teacher);
		return money;
	}

	/** Taps the choice with the text in the pay options the screen shows. */
	public static void choose(Activity screen, String text) {
		Wait.ticking("the pay options", () -> Views.find(screen.getWindow().getDecorView(), text) != null);
		View row = Views.find(screen.getWindow().getDecorView(), text);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> options = (AdapterView<?>) row.getParent();
		options.performItemClick(row, options.getPositionForView(row), 0);
	}

	@Test
	public void aTeacherWithdrawsToAlipayAndSeesTheRequest() throws Exception {
		PFMoneyActivity money = money(300, true);
		assertTrue(Screens.text(money).contains("300.00"));
		money.findViewById(R.id.price_tail).performClick();
		PFEnchashmentActivity cash = Screens.next(money, PFEnchashmentActivity.class);
		Wait.ticking("what can be withdrawn", () -> Screens.text(cash).contains("可提现金额: 300") && Screens.text(cash).contains("审核通过后"));
		((EditText) cash.findViewById(R.id.enchashment_amount)).setText("120");
		((EditText) cash.findViewById(R.id.enchashment_alipay_name)).setText("张老师");
		((EditText) cash.findViewById(R.id.enchashment_alipay_account)).setText("teacher@alipay.example");
		cash.findViewById(R.id.enchashment_apply).performClick();
		PFEnchashmentHistoryActivity history = Screens.next(cash, PFEnchashmentHistoryActivity.class);
		Wait.ticking("the request", () -> Screens.text(history).contains("120.00元") && Screens.text(history).contains("审核中"));
		assertTrue(Screens.text(history).contains("张老师"));
		int me = AccountInfoManager.sharedManager().loginUserId();
		// 300 minus the 120 requested leaves 180, taken when the request is made while it is still
		// in APPLY.
		assertEquals(180, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		assertEquals("APPLY", store.first("cash_records", r -> r.get("user_id").getAsInt() == me).get("status").getAsString());

		// A new withdrawal screen fills in the account used last.
		PFEnchashmentActivity again = Screens.start(PFEnchashmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFEnchashmentActivity.class));
		Wait.ticking("the account used last", () -> "teacher@alipay.example".equals(((EditText) again.findViewById(R.id.enchashment_alipay_account)).getText().toString()));
		((EditText) again.findViewById(R.id.enchashment_amount)).setText("500");
		again.findViewById(R.id.enchashment_apply).performClick();
		// 500 is more than the 180 left, so the request is refused and no second cash record is
		// written.
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("余额不足"));
		assertEquals(1, store.where("cash_records", r -> r.get("user_id").getAsInt() == me).size());
	}

	@Test
	public void theBalanceBillListsItsMovesAndATopUpStaysUnpaid() throws Exception {
		PFMoneyActivity money = money(60, false);
		int me = AccountInfoManager.sharedManager().loginUserId();
		JsonObject order = new JsonObject();
		order.addProperty("userId", me);
		order.addProperty("itemId", 2);
		order.addProperty("quantity", 1);
		// The delivery fields only need to be present.
		for (String field : new String[] {"addressee", "telephone", "address"}) {
			order.addProperty(field, "x");
		}
		JsonObject pay = new JsonObject();
		pay.add("id", TestUsers.post("/api/item_trade/order", order, login).getAsJsonObject("itemTrade").get("id"));
		// Paying from the balance takes 45 for item 2, which the bill shows as -45.
		TestUsers.post("/api/item_trade/cashpay", pay, login);
		money.findViewById(R.id.head_button_right).performClick();
		PFChashTradesActivity bill = Screens.next(money, PFChashTradesActivity.class);
		Wait.ticking("the bill", () -> Screens.text(bill).contains("购买钢琴防尘罩") && Screens.text(bill).contains("-45元"));

		((EditText) money.findViewById(R.id.money_edit)).setText("30");
		money.findViewById(R.id.money_confirm_button).performClick();
		choose(money, "支付宝");
		// The channel does not complete, so 60 minus 45 leaves 15 and the 30 top-up adds nothing.
		Wait.ticking("the channel's answer", () -> Views.latestDialog().contains("支付宝支付未完成，未付款"));
		assertEquals(15, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
	}
}
