/*
 * Covers publishing a talk: picking or creating a topic, attaching a photo, refusing an empty
 * post, and opening recommended topics. Each test drives the screens through Robolectric and then
 * reads the shared test-server `Store`, which holds what the server saved. Results from the
 * screens the tests start are handed back by hand with `receiveResult`, because Robolectric does
 * not return them on its own. Names and contents carry `System.nanoTime()`, so `store.first` finds
 * only this run's rows in a store that other tests also write to.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;
import testing.AppTestRunner;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Views;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFTalkPublishActivityTest {

	/**
	 * One store, shared with the test server, and read after each publish to check what the server
	 * kept.
	 */
	private final Store store = TestServer.get().store();

	@Test
	public void aTalkWithAPhotoIsPublishedUnderANewTopic() throws Exception {
		int me = TestUsers.loginInApp("poster");
		String name = "四手联弹" + System.nanoTime();
		String content = "和朋友一起弹 " + name;
		PFTalkPublishActivity publish = Screens.start(PFTalkPublishActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFTalkPublishActivity.class));

		// no topic given: the topic screen comes first; a new topic is added there
		PFTopicAddActivity topics = Screens.next(publish, PFTopicAddActivity.class);
		Wait.ticking("the recommended topics", () -> Screens.text(topics).contains("钢琴入门"));
		((EditText) topics.findViewById(R.id.edit_topic_local)).setText(name);
		topics.findViewById(R.id.btn_add_local).performClick();
		((PFHeader) topics.findViewById(R.id.activity_header)).getmRightBtn().performClick();
		// The topic screen only sets its result; the next line gives that result to the publish
		// screen.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(topics).getResultCode());
		Shadows.shadowOf(publish).receiveResult(topics.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(topics).getResultIntent());
		// The chosen topic is shown with a leading "#".
		assertEquals("#" + name, ((TextView) publish.findViewById(R.id.topic_name)).getText().toString());

		// the picker answers with one photo, as it would
		publish.findViewById(R.id.btn_add).performClick();
		Intent pick = Shadows.shadowOf(publish).getNextStartedActivity();
		assertEquals(PhotoWallActivity.class.getName(), pick.getComponent().getClassName());
		File photo = new File(publish.getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(photo.getPath());
		// The result has the form the picker answers with: a "code" of 100 and a "paths" list
		// holding one file path.
		Shadows.shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));
		GridView grid = (GridView) publish.findViewById(R.id.talk_content_grid);
		// With one picked photo, the grid's adapter count is 2.
		Wait.ticking("the photo in the grid", () -> grid.getAdapter().getCount() == 2);

		((EditText) publish.findViewById(R.id.work_edit)).setText(content);
		((PFHeader) publish.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
		// A successful publish finishes the screen, so `isFinishing` stands for "the server
		// accepted it".
		Wait.ticking("the talk published", publish::isFinishing);

		// The new topic is created by the publishing user.
		JsonObject topic = store.first("topics", t -> t.get("name").getAsString().equals(name));
		assertEquals(me, topic.get("user_id").getAsInt());
		JsonObject talk = store.first("talks", t -> t.get("content").getAsString().equals(content));
		assertEquals(topic.get("id"), talk.get("topic_id"));
		// The talk's "imgs" field is a string that holds the id of an attachment row.
		assertNotNull(store.byId("attachments", Long.parseLong(talk.get("imgs").getAsString())));

		// Opened with only the topic id and a null name, the list must still show the title
		// "#name#".
		PFTalksActivity listed = Screens.start(PFTalksActivity.class, PFTalksActivity.createIntent(publish, topic.get("id").getAsInt(), null));
		Wait.ticking("the talk listed under its topic", () -> Screens.text(listed).contains(content) && Screens.text(listed).contains("#" + name + "#"));
	}

	@Test
	public void anEmptyTalkIsRefusedAndTheSameScreenThenPublishesOneWithText() {
		int me = TestUsers.loginInApp("retrier");
		String content = "今天练了音阶 " + System.nanoTime();
		PFTalksActivity talks = Screens.start(PFTalksActivity.class, PFTalksActivity.createIntent(RuntimeEnvironment.getApplication(), 2, null));
		// Topic 2 is the catalogue's "每日一练", so its title appearing means the list has loaded.
		Wait.ticking("the topic's title", () -> Screens.text(talks).contains("#每日一练#"));
		((PFHeader) talks.findViewById(R.id.activity_header)).getmRightBtn().performClick();
		PFTalkPublishActivity publish = Screens.next(talks, PFTalkPublishActivity.class);
		PFHeader header = (PFHeader) publish.findViewById(R.id.publish_work_header);

		header.getmRightBtn().performClick();
		// With neither text nor image, publishing is refused with a dialog and the screen stays
		// open.
		Wait.ticking("the refusal", () -> Views.latestDialog().contains("请输入内容或添加图片"));
		// After the dialog is dismissed, the same screen and header are reused for the second try.
		Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		((EditText) publish.findViewById(R.id.work_edit)).setText(content);
		header.getmRightBtn().performClick();
		Wait.ticking("the talk published", publish::isFinishing);

		JsonObject talk = store.first("talks", t -> t.get("content").getAsString().equals(content));
		assertEquals(me, talk.get("user_id").getAsInt());
		// The talk keeps the topic of the list it was started from.
		assertEquals(2, talk.get("topic_id").getAsInt());
		Wait.ticking("the talk listed under its topic", () -> Screens.text(talks).contains(content));
	}

	@Test
	public void aTalkStartedWithOnlyItsTopicsIdIsPublishedUnderThatTopic() {
		TestUsers.loginInApp("by-id");
		String content = "只知话题编号 " + System.nanoTime();
		PFTalkPublishActivity publish = Screens.start(PFTalkPublishActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFTalkPublishActivity.class).putExtra("TOPIC_ID", 2));
		((EditText) publish.findViewById(R.id.work_edit)).setText(content);
		((PFHeader) publish.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
		Wait.ticking("the talk published", publish::isFinishing);
		assertEquals(2, store.first("talks", t -> t.get("content").getAsString().equals(content)).get("topic_id").getAsInt());
	}

	@Test
	public void recommendedTopicsListOnlyTheCatalogueAndOpenTheirTalks() {
		JsonObject user = TestUsers.register("maker");
		String own = "自建话题" + System.nanoTime();
		JsonObject body = new JsonObject();
		body.add("userId", user.getAsJsonObject("user").get("id"));
		body.addProperty("topicName", own);
		body.add("imgs", new JsonArray());
		body.addProperty("content", "");
		// Sent straight to the server: empty content with no images is refused with error code 5,
		// and the same body with text then succeeds with 0.
		assertEquals(5, TestUsers.post("/api/topic/talk", body, user).get("errorCode").getAsInt());
		body.addProperty("content", "第一条");
		assertEquals(0, TestUsers.post("/api/topic/talk", body, user).get("errorCode").getAsInt());

		PFTopicCommendActivity commend = Screens.start(PFTopicCommendActivity.class, new Intent(RuntimeEnvironment.getApplication(), PFTopicCommendActivity.class));
		Wait.ticking("the recommended topics", () -> Screens.text(commend).contains("每日一练"));
		assertTrue(Screens.text(commend).contains("晒出今天的练习"));
		// The topic just created by a user is missing from the list, so only catalogue topics are
		// recommended.
		assertFalse(Screens.text(commend).contains(own));

		ListView list = ((PullToRefreshListView) commend.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// Row position 2 opens topic 2, as the next assertion shows.
		list.performItemClick(null, 2, 0);
		PFTalksActivity talks = Screens.next(commend, PFTalksActivity.class);
		assertEquals(2, talks.getIntent().getIntExtra(PFTalksActivity.TOPIC_ID, 0));
		Wait.ticking("the topic's title", () -> Screens.text(talks).contains("#每日一练#"));
	}
}
