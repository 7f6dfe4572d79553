/*
 * Tests the shop and the goods it sells, always against the test server's store. goods() opens the
 * shop, taps a title in its grid and waits until the detail page has set up its order options,
 * which the buying tests depend on. The tests cover the banner shown when the shop is opened from
 * the game, an order paid from the balance with its address and quantity, and the full price shown
 * to a non-member. They also cover a coin redemption that is refused with too few coins and then
 * succeeds, taking coins and one unit of stock.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.common.PFAdvertiseViewTest.banner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.eldetia.jni.JniHelper;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.PFGoodsDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderPayActivity;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PFConvertActivityTest {

	/**
	 * One handle to the server's store, used to set balances and coins and to read items, orders
	 * and trades.
	 */
	private final Store store = TestServer.get().store();

	/** The goods' page, opened from the shop's grid. */
	static PFGoodsDetailActivity goods(String title) {
		// Returns the detail page for the goods with the given title. It starts the shop, finds
		// the grid cell showing the title and turns that cell into an adapter position for the
		// click, so the grid's ordering does not matter.
		PFConvertActivity shop = Screens.start(PFConvertActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFConvertActivity.class));
		Wait.ticking("the goods", () -> Screens.text(shop).contains(title));
		GridView grid = ((PullToRefreshGridView) shop.findViewById(R.id.chatlist_listview)).getRefreshableView();
		grid.performItemClick(null, grid.getPositionForView(Views.find(grid, title)), 0);
		PFGoodsDetailActivity detail = Screens.next(shop, PFGoodsDetailActivity.class);
		// Reads the private mOptions field by reflection. Buying before it is set would find the
		// order form incomplete.
		Wait.ticking("the order form's fields", () -> ReflectionHelpers.getField(detail, "mOptions") != null);
		return detail;
	}

	@Test
	public void theShopOpenedFromTheGameShowsItsBanner() {
		AppActivity game = Game.start();
		JniHelper.transToPFShop();
		PFConvertActivity shop = Screens.next(game, PFConvertActivity.class);
		PFAdvertiseView ad = (PFAdvertiseView) shop.findViewById(R.id.advertise);
		ViewPager pager = (ViewPager) ad.findViewById(R.id.viewpager_default);
		// The banner counts as ready only when the advertise view is visible, its pager holds one
		// page and that page has a loaded bitmap.
		Wait.ticking("the banner", () -> ad.getVisibility() == View.VISIBLE && pager.getChildCount() == 1
				&& banner(pager, 0).getDrawable() instanceof BitmapDrawable);
		assertEquals(1, pager.getAdapter().getCount());
		// the store's banner picture (96 x 32) sets the banner's proportions
		assertEquals(96, ((BitmapDrawable) banner(pager, 0).getDrawable()).getBitmap().getWidth());
		// Integer division, so a view 320 px wide must be exactly 106 px high.
		assertEquals(ad.getWidth() / 3, ad.getHeight());
	}

	@Test
	public void goodsAreOrderedWithAnAddressAndPaidFromTheBalance() {
		int me = TestUsers.loginInApp("shopper");
		// The balance of 100 is written into the store before any screen loads the user.
		store.byId("users", me).addProperty("rmb", 100);
		PFGoodsDetailActivity detail = goods("钢琴防尘罩");
		detail.findViewById(R.id.pf_buy_buy_btn).performClick();
		PFGoodsBuyActivity buy = Screens.next(detail, PFGoodsBuyActivity.class);
		// One tap on btn2 in the quantity widget raises the order to 2 items, as the order page
		// later shows with "购买数量: 2".
		buy.findViewById(R.id.goods_num).findViewById(R.id.btn2).performClick();
		// The form's fields are found by tag. The addressee is left empty at first, so the submit
		// button can be checked while the form is incomplete.
		for (String[] field : new String[][] {{"addressee", ""}, {"telephone", "13900001111"}, {"address", "成都市锦江区琴台路1号"}}) {
			((EditText) buy.getWindow().getDecorView().findViewWithTag(field[0])).setText(field[1]);
		}
		// An empty addressee keeps submit disabled; filling it in on the next line is what lets
		// the click go through.
		assertTrue(!buy.findViewById(R.id.button_login_activity_main).isEnabled());
		((EditText) buy.getWindow().getDecorView().findViewWithTag("addressee")).setText("王小琴");
		buy.findViewById(R.id.button_login_activity_main).performClick();

		PFGoodsOrderPayActivity pay = Screens.next(buy, PFGoodsOrderPayActivity.class);
		// Two items give the total of 90, so each costs 45. The assertion message is the whole
		// page text, to show what was there if it fails.
		assertTrue(Screens.text(pay), Screens.text(pay).contains("订单总价: 90元") && Screens.text(pay).contains("余额支付"));
		pay.findViewById(R.id.goods_pay_button).performClick();
		PFGoodsOrderDetailActivity order = Screens.next(pay, PFGoodsOrderDetailActivity.class);
		Wait.ticking("the paid order", () -> Screens.text(order).contains("已支付"));
		assertTrue(Screens.text(order).contains("王小琴") && Screens.text(order).contains("购买数量: 2"));

		JsonObject trade = store.first("item_trades", t -> t.get("user_id").getAsInt() == me);
		assertEquals("PAID", trade.get("status").getAsString());
		assertEquals("成都市锦江区琴台路1号", trade.get("address").getAsString());
		// 100 minus the 90 paid leaves 10, and the cash trade records the payment as -90.
		assertEquals(10, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		assertEquals(-90, store.first("cash_trades", c -> c.get("user_id").getAsInt() == me).get("rmb").getAsDouble(), 0.001);
	}

	@Test
	public void aNonMemberIsShownTheTotalAtTheFullPrice() {
		TestUsers.loginInApp("looker");
		PFGoodsDetailActivity detail = goods("琴房节拍器");
		detail.findViewById(R.id.pf_buy_buy_btn).performClick();
		PFGoodsBuyActivity buy = Screens.next(detail, PFGoodsBuyActivity.class);
		// the members' price, 79.2, is what the server charges members only
		assertEquals("88.00元", ((TextView) buy.findViewById(R.id.total_price)).getText().toString());
	}

	@Test
	public void goodsAreRedeemedForCoinsOnlyWithEnoughCoins() {
		int me = TestUsers.loginInApp("redeemer");
		store.byId("users", me).addProperty("coin", 200);
		PFGoodsDetailActivity detail = goods("钢琴防尘罩");
		// The stock of item 2 is read before redeeming, so the decrease of exactly one can be
		// checked.
		long stock = store.byId("items", 2).get("quantity").getAsLong();
		// nothing in the screens calls the redeem: its own request is sent as the shop would
		ReflectionHelpers.callInstanceMethod(detail, "ConvertGift", ReflectionHelpers.ClassParameter.from(String.class, "coin"),
				ReflectionHelpers.ClassParameter.from(int.class, 2));
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("约豆不足"));
		// The refusal leaves all 200 coins in place.
		assertEquals(200, store.byId("users", me).get("coin").getAsLong());

		// Raised to 350, the same request is sent again.
		store.byId("users", me).addProperty("coin", 350);
		ReflectionHelpers.callInstanceMethod(detail, "ConvertGift", ReflectionHelpers.ClassParameter.from(String.class, "coin"),
				ReflectionHelpers.ClassParameter.from(int.class, 2));
		Wait.ticking("the redeem", () -> "成功".equals(ShadowToast.getTextOfLatestToast()));
		// 350 minus the 50 left means 300 coins were taken, which is why 200 were refused.
		assertEquals(50, store.byId("users", me).get("coin").getAsLong());
		assertEquals(stock - 1, store.byId("items", 2).get("quantity").getAsLong());
		assertEquals("CASH_COIN", store.first("item_trades", t -> t.get("user_id").getAsInt() == me).get("pay_channel").getAsString());
	}
}
