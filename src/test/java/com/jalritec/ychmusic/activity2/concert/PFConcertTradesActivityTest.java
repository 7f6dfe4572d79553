/*
 * Tests the ticket screens on orders that Concertgoers makes and pays through the server API. The
 * app is then logged in as the buyer, as a friend given a ticket, or as a performer, and each must
 * see their tickets. The buyer's path goes from the orders list to the order detail and its QR
 * code, which ZXing decodes and which is then followed to the server's ticket web page. The friend
 * finds a gift order tied to their phone. The performer's concert is inserted straight into the
 * store, and the path walks from the performer's concert list to the signups, the concert's detail
 * and its supporters.
 */
package com.jalritec.ychmusic.activity2.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFConcertTradesActivityTest {

	/** Opens the row showing the text in the pull-to-refresh list under the view. */
	private static void open(android.view.View root, String text) {
		// Item clicks and positions belong to the ListView inside the pull-to-refresh wrapper, not
		// to the wrapper itself.
		ListView list = ((PullToRefreshListView) root.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// getPositionForView maps the row found by its text back to its list position, so the
		// click lands on that row whatever the list's order or header rows.
		list.performItemClick(null, list.getPositionForView(Views.find(list, text)), 0);
	}

	/**
	 * The false flag opens the logged-in user's own orders; the performer test passes true
	 * instead. Waiting for the title and 已付款 together means the paid order, and not only the
	 * concert, has loaded.
	 */
	private static PFConcertTradeDetailsActivity myTicket(String title) {
		PFConcertTradesActivity trades = Screens.start(PFConcertTradesActivity.class,
				PFConcertTradesActivity.createActivity(RuntimeEnvironment.getApplication(), false));
		Wait.ticking("the orders", () -> Screens.text(trades).contains(title) && Screens.text(trades).contains("已付款"));
		open(trades.getWindow().getDecorView(), title);
		return Screens.next(trades, PFConcertTradeDetailsActivity.class);
	}

	@Test
	public void theBuyerFindsTheTicketAndItsQrCodeOpensIt() throws Exception {
		String phone = Concertgoers.phone();
		JsonObject login = Concertgoers.register("buyer", phone, 500);
		// Two tickets to concert 1 for the buyer plus one gift for a friend, paid from a balance
		// of 500. The order row's code is what both the ticket screen and the QR code must carry.
		String code = Concertgoers.buy(login, 1, 2, "阿杰", "13700002222").get("code").getAsString();
		Concertgoers.loginInApp(login, phone);
		PFConcertTradeDetailsActivity ticket = myTicket("春熙路钢琴音乐会");
		Wait.ticking("the ticket", () -> Screens.text(ticket).contains("识别码: " + code));
		String shown = Screens.text(ticket);
		// 240 yuan is three tickets at the 80 yuan the concerts test reads for this concert: two
		// for the buyer and one given away.
		assertTrue(shown, shown.contains("2张") && shown.contains("阿杰") && shown.contains("未领取") && shown.contains("实际付款:240元"));

		Bitmap qr = ((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.concert_qr_photo)).getDrawable()).getBitmap();
		// The bitmap's pixels are copied row by row into one int array, with the stride equal to
		// the width, which is the form RGBLuminanceSource takes.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// HybridBinarizer turns the luminance into black and white before QRCodeReader reads the
		// text. decode throws if it finds no code, which fails the test.
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The link must point at the local test server's port, so the page fetched next is served
		// by that same server.
		assertEquals("http://127.0.0.1:" + TestServer.get().port() + "/web/concert/ticket?code=" + code, link);
		try (InputStream page = new URL(link).openStream()) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			// The page must agree with the order: the same concert, the buyer's own 2 tickets
			// without the gift, and 未签到.
			assertTrue(html, html.contains("春熙路钢琴音乐会") && html.contains("门票 2 张") && html.contains("未签到"));
		}
	}

	@Test
	public void aFriendFindsTheTicketGivenToTheirPhone() throws Exception {
		JsonObject giver = Concertgoers.register("giver", Concertgoers.phone(), 500);
		String phone = Concertgoers.phone();
		// The giver keeps zero tickets and sends one gift to the friend's phone, so the only
		// ticket tied to that phone is the gift. The friend registers afterwards with that same
		// phone and no balance.
		Concertgoers.buy(giver, 2, 0, "老友", phone);
		Concertgoers.loginInApp(Concertgoers.register("friend", phone, 0), phone);
		PFConcertTradeDetailsActivity ticket = myTicket("川音师生古筝专场");
		// The giver's nickname is read from the log-in reply rather than assumed from the name
		// passed to register.
		Wait.ticking("the gift", () -> Screens.text(ticket).contains(giver.getAsJsonObject("user").get("nickname").getAsString()));
		assertTrue(Screens.text(ticket).contains("1张"));
	}

	@Test
	public void thePerformerSeesWhoSignedUp() throws Exception {
		String phone = Concertgoers.phone();
		JsonObject performer = Concertgoers.register("performer", phone, 0);
		JsonObject concert = new JsonObject();
		// The string fields are set in one loop. The limits and the owner's id follow as numbers,
		// and user_id makes the performer the concert's owner.
		for (String[] field : new String[][] {{"title", "周末四手联弹"}, {"icon", "0"}, {"show_time", "2030-07-01 20:00"}, {"location", "东郊记忆"},
				{"status", "FINANCING"}, {"price", "50"}, {"price_child", "0"}, {"lon", "104.12"}, {"lat", "30.67"}}) {
			concert.addProperty(field[0], field[1]);
		}
		concert.addProperty("limit_min", 1);
		concert.addProperty("limit_max", 30);
		concert.addProperty("user_id", Concertgoers.id(performer));
		// insert returns the stored row with its new id, which the purchase below uses.
		int id = TestServer.get().store().insert("concerts", concert).get("id").getAsInt();
		JsonObject buyer = Concertgoers.register("listener", Concertgoers.phone(), 200);
		// One ticket for the listener plus a gift for 小周 on the new concert, paid from a balance
		// of 200.
		Concertgoers.buy(buyer, id, 1, "小周", "13600003333");
		String nickname = buyer.getAsJsonObject("user").get("nickname").getAsString();

		Concertgoers.loginInApp(performer, phone);
		PFConcertTradesActivity trades = Screens.start(PFConcertTradesActivity.class,
				PFConcertTradesActivity.createActivity(RuntimeEnvironment.getApplication(), true));
		// The fragments live in a private array read by reflection; element 0 is expected to list
		// the performer's own concerts.
		PFConcertTradesActivity.StudentFragment concerts = ((PFConcertTradesActivity.StudentFragment[]) ReflectionHelpers.getField(trades, "mStudentFragment"))[0];
		Wait.ticking("the performer's concerts", () -> Views.text(concerts.getView()).contains("周末四手联弹"));
		open(concerts.getView(), "周末四手联弹");
		PFConcertTeacherDetailActivity detail = Screens.next(trades, PFConcertTeacherDetailActivity.class);
		// The count in 报名的人 is expected to be 1 for this single order, and the buyer's nickname
		// must appear among the rows.
		Wait.ticking("who signed up", () -> Screens.text(detail).contains(nickname) && Screens.text(detail).contains("报名的人(1)"));
		String shown = Screens.text(detail);
		assertTrue(shown, shown.contains("小周") && shown.contains("未签到") && shown.contains("成功"));

		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Position 1 of the signup list is expected to open the concert's detail screen.
		list.performItemClick(null, 1, 0);
		PFConcertDetailActivity about = Screens.next(detail, PFConcertDetailActivity.class);
		Wait.ticking("the concert", () -> Screens.text(about).contains("报名的人(1)"));
		// The supporters screen must list the buyer by nickname.
		about.findViewById(R.id.concert_detail_supporters).performClick();
		Activity supporters = Screens.next(about, PFConcernSupportusersActivity.class);
		Wait.ticking("the supporters", () -> Screens.text(supporters).contains(nickname));
	}
}
