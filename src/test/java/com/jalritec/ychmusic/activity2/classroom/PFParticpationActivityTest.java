/*
 * Covers joining micro-lessons the server already holds: a free one with weike id 1 and a paid one
 * with id 2, as the trade lookups show. detail() opens a lesson from the list and waits for its
 * pay options. join() then taps join, picks a pay row and confirms. The tests check the trade's
 * status, the balance and cash trade, the buyer list, entry to the lesson's group chat, an Alipay
 * reply, and the teacher's own-lessons tab. A join that is refused must leave the trade in ORDER
 * and write no cash trade.
 */
package com.jalritec.ychmusic.activity2.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;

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

	private final Store store = TestServer.get().store();

	/** The lesson's detail, opened from the micro-lesson list as a person would. */
	private static PFClassDetailActivity detail(String title) {
		PFClassesActivity classes = Screens.start(PFClassesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFClassesActivity.class));
		Wait.ticking("the lessons", () -> Screens.text(classes).contains(title));
		ListView list = ((PullToRefreshListView) classes.findViewById(R.id.chatlist_listview)).getRefreshableView();
		list.performItemClick(null, list.getPositionForView(Views.find(list, title)), 0);
		PFClassDetailActivity detail = Screens.next(classes, PFClassDetailActivity.class);
		// mOptions is private and read by reflection; it becomes non-null once the pay options
		// have loaded, which must happen before join() picks a row.
		Wait.ticking("the lesson's pay options", () -> ReflectionHelpers.getField(detail, "mOptions") != null);
		return detail;
	}

	/** Signs up on the lesson's screen with the pay option at that row. */
	private static PFParticpationActivity join(PFClassDetailActivity detail, int payRow) {
		detail.findViewById(R.id.class_detail_join).performClick();
		PFParticpationActivity join = Screens.next(detail, PFParticpationActivity.class);
		((ListView) join.findViewById(R.id.pay_type_list)).performItemClick(null, payRow, 0);
		join.findViewById(R.id.button_login_activity_main).performClick();
		return join;
	}

	private JsonObject trade(int me, int weike) {
		// The trade is matched by buyer and lesson id; the result is null when there is none,
		// which the refusal tests rely on.
		return store.first("weike_trades", t -> t.get("user_id").getAsInt() == me && t.get("weike_id").getAsInt() == weike);
	}

	@Test
	public void aFreeLessonIsJoinedCommentedAndItsGroupAdmitsTheBuyer() {
		int me = TestUsers.loginInApp("pupil");
		PFClassDetailActivity detail = detail("钢琴入门第一课");
		// An empty comment brings a warning toast and sends nothing.
		detail.findViewById(R.id.class_detail_comment_send).performClick();
		assertEquals(detail.getString(R.string.comment_empty_warn), ShadowToast.getTextOfLatestToast());
		EditText edit = (EditText) detail.findViewById(R.id.class_detail_comment_edit);
		edit.setText("准时来听");
		detail.findViewById(R.id.class_detail_comment_send).performClick();
		// A sent comment clears the edit box and appears on the screen; the stored row names the
		// commenter.
		Wait.ticking("the comment", () -> edit.length() == 0 && Screens.text(detail).contains("准时来听"));
		assertEquals(me, store.first("weike_comments", c -> c.get("content").getAsString().equals("准时来听")).get("user_id").getAsInt());

		PFParticpationActivity join = join(detail, 0);
		PFParticpationSuccessActivity success = Screens.next(join, PFParticpationSuccessActivity.class);
		// The free lesson's trade turns PAID at once, and the success text names the lesson and
		// the order id.
		assertEquals("PAID", trade(me, 1).get("status").getAsString());
		assertTrue(Screens.text(success).contains("《钢琴入门第一课》（订单" + trade(me, 1).get("id").getAsInt() + "）"));

		success.findViewById(R.id.class_success_orders).performClick();
		PFWeikeTradesActivity trades = Screens.next(success, PFWeikeTradesActivity.class);
		Wait.ticking("the order", () -> Screens.text(trades).contains("钢琴入门第一课") && Screens.text(trades).contains("已支付"));

		// The detail screen stays open under the later screens, so its group button is tapped
		// there after the order is paid.
		Views.find(detail.getWindow().getDecorView(), "课程群").performClick();
		Wait.ticking("the group chat", () -> Shadows.shadowOf(detail).peekNextStartedActivity() != null);
		Intent chat = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(PFGroupChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("g8000000001", chat.getStringExtra("groupId"));
		// Paying also adds the buyer to group 1's members.
		assertTrue(store.first("group_members", m -> m.get("group_id").getAsInt() == 1 && m.get("user_id").getAsInt() == me) != null);
	}

	@Test
	public void aPaidLessonIsPaidFromTheBalanceAndListsTheBuyer() {
		int me = TestUsers.loginInApp("payer");
		store.byId("users", me).addProperty("rmb", 100);
		PFParticpationActivity join = join(detail("流行歌曲和弦伴奏"), 0);
		Screens.next(join, PFParticpationSuccessActivity.class);
		assertEquals("PAID", trade(me, 2).get("status").getAsString());
		// The paid lesson costs 30: the balance goes from 100 to 70, and a cash trade of -30 is
		// recorded.
		assertEquals(70, store.byId("users", me).get("rmb").getAsDouble(), 0.001);
		assertEquals(-30, store.first("cash_trades", c -> c.get("user_id").getAsInt() == me).get("rmb").getAsDouble(), 0.001);

		// The buyer list for lesson 2 must name the new buyer.
		PFWeikeSupportusersActivity buyers = Screens.start(PFWeikeSupportusersActivity.class,
				PFWeikeSupportusersActivity.createIntent(RuntimeEnvironment.getApplication(), 2));
		String nickname = store.byId("users", me).get("nickname").getAsString();
		Wait.ticking("the buyer", () -> Screens.text(buyers).contains(nickname));
	}

	@Test
	public void tooLittleBalanceOffersARechargeAndTheGroupStaysClosed() {
		// This user's balance is never raised, so paying is refused with a dialog that offers a
		// recharge.
		int me = TestUsers.loginInApp("poor");
		PFClassDetailActivity detail = detail("流行歌曲和弦伴奏");
		join(detail, 0);
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("余额不足") && Views.latestDialog().contains("充值"));
		assertEquals("ORDER", trade(me, 2).get("status").getAsString());
		assertNull(store.first("cash_trades", c -> c.get("user_id").getAsInt() == me));

		Views.find(detail.getWindow().getDecorView(), "课程群").performClick();
		// The group is closed to anyone who has not joined the lesson, so nothing is started.
		Wait.ticking("the check's refusal", () -> Views.latestDialog().contains("报名《流行歌曲和弦伴奏》后才能进入该群"));
		assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void alipayAnswersUnpaidAndNothingIsBought() {
		int me = TestUsers.loginInApp("alipayer");
		PFParticpationActivity join = join(detail("流行歌曲和弦伴奏"), 1);
		// Alipay answers that nothing was paid, so the trade stays ORDER and no success screen
		// opens.
		Wait.ticking("the channel's answer", () -> "支付宝支付未完成，未付款".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ORDER", trade(me, 2).get("status").getAsString());
		assertNull(Shadows.shadowOf(join).getNextStartedActivity());
	}

	@Test
	public void aTeacherSeesTheLessonsHeGives() {
		int teacher = TestUsers.loginInApp("teacher");
		JsonObject weike = new JsonObject();
		weike.addProperty("title", "即兴伴奏进阶");
		weike.addProperty("price", 50);
		weike.addProperty("show_time", "2030-02-01 19:00");
		// The lesson is stored under the logged-in teacher, so it belongs in that teacher's own
		// list.
		weike.addProperty("user_id", teacher);
		store.insert("weikes", weike);
		PFWeikeTradesActivity trades = Screens.start(PFWeikeTradesActivity.class, PFWeikeTradesActivity.createActivity(RuntimeEnvironment.getApplication(), true));
		trades.findViewById(R.id.weike_trades_tab_weikes).performClick();
		// The weikes tab lists only lessons the teacher gives, with a price such as "50元", and
		// leaves out the free lesson it does not give.
		Wait.ticking("the teacher's lessons", () -> Screens.text(trades).contains("即兴伴奏进阶") && Screens.text(trades).contains("50元"));
		assertTrue(!Screens.text(trades).contains("钢琴入门第一课"));
	}
}
