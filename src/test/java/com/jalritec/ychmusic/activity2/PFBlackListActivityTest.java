/*
 * Robolectric tests of blocking between users, using the profile helpers and the friend-list
 * helpers from other tests. profile() opens a user's profile and waits for the header's more
 * button, which appears once the relation has loaded. One test blocks from the profile's action
 * sheet and then unblocks from the blacklist screen by swiping a row open. The other shows that a
 * blocked user's follow is refused until the block is lifted. Friendship rows are read as pest
 * toward me, the blocker's side.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.friendship;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.id;
import static com.jalritec.ychmusic.activity.PersonalInfoActivityTest.person;
import static testing.Wait.ticking;
import static testing.TestUsers.registerInApp;
import static com.jalritec.ychmusic.activity2.PFFriendListFragmentTest.nick;
import static com.jalritec.ychmusic.activity2.PFFriendListFragmentTest.relate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFBlackListActivityTest {

	/** The user's profile, once it shows the relation (its header's more button). */
	private static PersonalInfoActivity profile(JsonObject user) {
		PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class,
				PersonalInfoActivity.createActivity(RuntimeEnvironment.getApplication(), id(user), "")).setup().get();
		View more = ((PFHeader) profile.findViewById(R.id.chatlist_header)).getmRightBtn();
		// Waits for the more button, since the actions below need the relation the profile loads.
		ticking("the relation", () -> more.getVisibility() == View.VISIBLE);
		return profile;
	}

	@Test
	public void blocksFromTheProfileAndUnblocksBySwipe() throws Exception {
		JsonObject me = registerInApp("blocker");
		JsonObject pest = person("pest");
		relate("follow", pest, me);
		PersonalInfoActivity profile = profile(pest);
		View decor = profile.getWindow().getDecorView();
		((PFHeader) profile.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
		ticking("the action sheet", () -> Views.find(decor, "拉黑") != null);
		Views.find(decor, "拉黑").performClick();
		// Blocking asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ticking("the block", () -> "已经拉黑".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject row = friendship(id(pest), id(me));
		// Blocking sets to_user_blacklist and clears user_follow on the row.
		assertEquals("1", row.get("to_user_blacklist").getAsString());
		assertEquals("0", row.get("user_follow").getAsString());
		// The profile now offers to lift the block.
		assertTrue(Views.text(decor).contains("取消拉黑"));

		PFBlackListActivity blacklist = Robolectric.buildActivity(PFBlackListActivity.class).setup().get();
		View screen = blacklist.getWindow().getDecorView();
		ticking("the blacklist", () -> Views.text(screen).contains(nick(pest)));
		// openMenu(0) swipes the first row open, which shows the "解除" button.
		assertTrue(((PullToRefreshMenuListView) blacklist.findViewById(R.id.chatlist_listview)).getRefreshableView().openMenu(0));
		Views.find(screen, "解除").performClick();
		ticking("the unblock", () -> "解除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", friendship(id(pest), id(me)).get("to_user_blacklist").getAsString());
		// The unblocked user leaves the list as well as the row's blacklist flag.
		assertFalse(Views.text(screen).contains(nick(pest)));
	}

	@Test
	public void aBlockedUserCantFollowUntilUnblocked() throws Exception {
		JsonObject me = registerInApp("strict");
		JsonObject pest = person("pest");
		relate("black", pest, me);
		PersonalInfoActivity profile = profile(pest);

		profile.findViewById(R.id.pf_attention_follow_btn).performClick();
		// The refused follow shows only the generic network failure toast.
		ticking("the refusal", () -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// the block made the pair's row, from the blocker's side
		assertEquals("0", friendship(id(pest), id(me)).get("to_user_follow").getAsString());

		relate("unblack", pest, me);
		profile.findViewById(R.id.pf_attention_follow_btn).performClick();
		ticking("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once the block is lifted, the same tap succeeds and to_user_follow becomes "1".
		assertEquals("1", friendship(id(pest), id(me)).get("to_user_follow").getAsString());
	}
}
