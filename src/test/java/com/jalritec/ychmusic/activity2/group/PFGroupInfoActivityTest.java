/*
 * Tests the group info screen and the screens it opens, on groups built by
 * PFGroupChatActivityTest.group. It covers renaming, the owner-only rules of the server API and of
 * the members screen, and removing a member by swipe, which also notifies the member and leaves
 * system messages among the owner's conversations. It also covers posting a notice with a photo
 * that the group chat then shows. Screens are built with Robolectric.buildActivity from the
 * started intents. The gallery's answer is supplied by a content provider registered under the
 * media authority.
 */
package com.jalritec.ychmusic.activity2.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.demo.group.model.IMSystemMessage;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivityTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import testing.Wait;
import testing.AppTestRunner;
import testing.ImPeer;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;

@RunWith(AppTestRunner.class)
public class PFGroupInfoActivityTest {

	/**
	 * One store for all the tests in the class, taken once when the class loads.
	 */
	static final Store STORE = TestServer.get().store();

	/** The group's info screen, as its chat opens it, with its rows loaded. */
	static PFGroupInfoActivity info(JsonObject group) {
		PFGroupInfoActivity info = Robolectric.buildActivity(PFGroupInfoActivity.class, PFGroupInfoActivity.createActivity(
				RuntimeEnvironment.getApplication(), group.get("id").getAsInt(), group.get("name").getAsString())).setup().get();
		ListView rows = (ListView) info.findViewById(R.id.chatlist_listview);
		// Waits for exactly three rows and for text containing 人, so the rows the tests tap by
		// position exist.
		Wait.ticking("the group's rows", () -> rows.getAdapter().getCount() == 3 && Screens.text(info).contains("人"));
		return info;
	}

	/** The screen the tap opened (the info screen's scroller must not be idled with a stopped clock). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void theOwnerRenamesTheGroup() {
		int me = TestUsers.loginInApp("owner");
		JsonObject group = PFGroupChatActivityTest.group(me);
		PFGroupInfoActivity info = info(group);

		((ListView) info.findViewById(R.id.chatlist_listview)).performItemClick(null, 1, 0);
		// Row 1 of the info list opens the name editor.
		PFGroupNameEditActivity edit = next(info, PFGroupNameEditActivity.class);
		((EditText) edit.findViewById(R.id.group_name_input)).setText("周日提高班");
		((PFHeader) edit.findViewById(R.id.group_name_header)).getmRightBtn().performClick();

		// The editor finishes only after the rename is saved, so the store and the result are read
		// after that.
		Wait.ticking("saved", edit::isFinishing);
		assertEquals("周日提高班", STORE.byId("groups", group.get("id").getAsLong()).get("name").getAsString());
		// The new name also goes back in the result intent under name, for the screen that opened
		// the editor.
		assertEquals("周日提高班", Shadows.shadowOf(edit).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void onlyTheOwnerChangesTheGroupAndTheOwnerStays() {
		int me = TestUsers.loginInApp("owner");
		ImPeer member = new ImPeer("member");
		JsonObject group = PFGroupChatActivityTest.group(me, member);
		JsonObject change = new JsonObject();
		change.add("groupId", group.get("id"));
		change.addProperty("name", "我的群");
		// A member's rename is refused with errorCode 5.
		assertEquals(5, TestUsers.post("/api/group/modify", change, member.login).get("errorCode").getAsInt());
		// change still carries groupId and name, so the notice request sends those plus a title
		// and content, and it too must be refused.
		change.addProperty("title", "公告标题");
		change.addProperty("content", "这是成员想发的公告内容，不该被接受");
		assertEquals(5, TestUsers.post("/api/group/addnotice", change, member.login).get("errorCode").getAsInt());

		// The members screen starts with an empty UserBean list, so its rows come from the server.
		PFGroupMembersActivity members = Robolectric.buildActivity(PFGroupMembersActivity.class,
				PFGroupMembersActivity.createActivity(RuntimeEnvironment.getApplication(), group.get("id").getAsInt(),
						new ArrayList<PFGroupInfoActivity.UserBean>())).setup().get();
		// Row 0 is the owner's, and the dialog below refuses removing the owner.
		removeRow(members, 0);
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("不能移除群主"));
		// Both rows, the owner's and the member's, are still in group_members.
		assertEquals(2, STORE.where("group_members", m -> m.get("group_id").equals(group.get("id"))).size());
	}

	/** Swipes the member's row open and taps its 解除. */
	static void removeRow(PFGroupMembersActivity members, int position) {
		SwipeMenuListView list = ((PullToRefreshMenuListView) members.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Retries until the adapter has a row past the headers at that position and openMenu
		// swipes it open.
		Wait.ticking("the member's row", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + position && list.openMenu(position));
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the row's position counted with headers.
		Views.find(list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition()), "解除").performClick();
	}

	@Test
	public void theOwnerRemovesAMemberBySwipeAndTheGroupHearsOfIt() throws Exception {
		int me = TestUsers.loginInApp("owner");
		ImPeer member = new ImPeer("member");
		JsonObject group = PFGroupChatActivityTest.group(me, member);
		PFGroupInfoActivity info = info(group);
		((ListView) info.findViewById(R.id.chatlist_listview)).performItemClick(null, 2, 0);
		// Row 2 of the info list opens the members screen.
		PFGroupMembersActivity members = next(info, PFGroupMembersActivity.class);

		// Row 1 is the member's, row 0 being the owner's.
		removeRow(members, 1);

		Wait.ticking("removed", () -> "解除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(STORE.first("group_members", m -> m.get("group_id").equals(group.get("id")) && m.get("user_id").getAsInt() == member.id));
		// The removed member must receive a notice of type 405.
		Wait.ticking("the member told", () -> member.noticeTypes.contains(405));

		// the owner's conversations: the system messages of the group, stored as they came
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", 1)).setup().get();
		// MainActivity opened with fragment 1 shows the owner's conversations list.
		ListView list = (ListView) main.findViewById(R.id.chatlist_listview);
		// The first row must report 3 unread, and the next line checks that it is the 系统消息 row.
		Wait.ticking("the system messages", () -> list.getAdapter() != null && !list.getAdapter().isEmpty()
				&& "3".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.im_unread_count)).getText().toString()));
		assertTrue(Views.text(list.getAdapter().getView(0, null, list)).contains("系统消息"));
		// The notices are read from the app's local SQLite, as they were stored on arrival.
		ArrayList<IMSystemMessage> notices = CCPSqliteManager.getInstance().queryNoticeMessages();
		String quit = "";
		int joined = 0;
		for (IMSystemMessage notice : notices) {
			// Counts the type 407 notices and joins the verify text of each type 405 one; with a
			// single 405 notice that text is compared whole below.
			joined += notice.getMessageType() == 407 ? 1 : 0;
			quit += notice.getMessageType() == 405 ? notice.getVerifyMsg() : "";
			// Each stored notice must belong to this group's IM id.
			assertEquals(group.get("group_id_ronglian").getAsString(), notice.getGroupId());
		}
		assertEquals(2, joined);
		// The leave text names the member by voip account.
		assertEquals("群成员" + member.voip + "退出了群组", quit);
	}

	@Test
	public void theOwnerPostsANoticeWithAPhotoThatTheChatShows() throws Exception {
		int me = TestUsers.loginInApp("owner");
		JsonObject group = PFGroupChatActivityTest.group(me);
		int id = group.get("id").getAsInt();
		PFGroupNoticeEditActivity edit = Robolectric.buildActivity(PFGroupNoticeEditActivity.class,
				PFGroupNoticeEditActivity.createActivity(RuntimeEnvironment.getApplication(), id, null)).setup().get();
		((EditText) edit.findViewById(R.id.editText)).setText("本周六停课通知");
		((EditText) edit.findViewById(R.id.editContent)).setText("本周六老师外出演出，课程顺延到下周日上午十点。");

		// add opens a sheet with 拍照 and 相册; waiting for 拍照 means the sheet is up.
		edit.findViewById(R.id.add).performClick();
		Wait.ticking("the sheet", () -> Views.find(edit.getWindow().getDecorView(), "拍照") != null);
		// the gallery answers with a picture its media store knows by path
		Views.find(edit.getWindow().getDecorView(), "相册").performClick();
		// The gallery intent is only recorded; its answer is given below through receiveResult.
		Intent gallery = Shadows.shadowOf(edit).getNextStartedActivity();
		File photo = new File(edit.getCacheDir(), "notice.jpg");
		// An 80×60 JPEG is written to the cache dir, so the path the provider returns points at a
		// readable file.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		MatrixCursor media = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
		media.addRow(new Object[] {photo.getPath()});
		// The provider answers every query with the one-row cursor holding the file's path, so
		// resolving the content URI below yields that path; insert, delete and update do nothing.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return media;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		// The gallery's result carries a media content URI, which is resolved through the provider
		// above.
		Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The label turns to 更改图片 once the photo has been taken in.
		Wait.ticking("the photo", () -> "更改图片".equals(((TextView) edit.findViewById(R.id.label)).getText().toString()));
		((PFHeader) edit.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();

		Wait.ticking("saved", edit::isFinishing);
		// The notice's img must name a stored attachment, showing the photo was uploaded with it.
		JsonObject notice = STORE.first("group_notices", n -> n.get("group_id").getAsInt() == id);
		assertEquals("本周六停课通知", notice.get("title").getAsString());
		assertNotNull(STORE.byId("attachments", notice.get("img").getAsLong()));

		// The chat gets the group's IM id and the user data that sortUserDataGroup builds from the
		// numeric id and the IM id.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PFGroupChatActivity.class)
				.putExtra("groupId", group.get("group_id_ronglian").getAsString())
				.putExtra("userdata", PFChatActivity.sortUserDataGroup(id, "0", "班级群", group.get("group_id_ronglian").getAsString()));
		PFGroupChatActivity chat = Robolectric.buildActivity(PFGroupChatActivity.class, open).setup().get();
		// The red dot marks the newly posted notice.
		Wait.ticking("the new notice's dot", () -> chat.findViewById(R.id.notice_red).getVisibility() == View.VISIBLE);
		chat.findViewById(R.id.head_button_right_notice).performClick();
		// popupWindow is read as a field, and its content must show the notice's title.
		assertTrue(Views.text(chat.popupWindow.getContentView()).contains("本周六停课通知"));
	}
}
