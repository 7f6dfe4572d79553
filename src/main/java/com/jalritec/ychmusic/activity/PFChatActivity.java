/*
 * onCreate reads the session id and finds the chatter's id, portrait and nickname, first from the
 * "userdata" extra and then from the IM store. The chatter fields must be set before initViews,
 * because the footer gets them there. Every change to the list goes through refreshMessages, which
 * rebuilds mMessages from the store, marks the session read and updates the call footer. Sent
 * messages are stored at once and later marked sent or failed by mIMChatHandler. Server replies
 * arrive by request tag and are handled on the UI thread. mPermission, mMessages and the footer
 * are linked, because updateCallState reads the first two to set the third.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPUtil;
import com.almefen.demo.ui.CCPHelper;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.Base64;
import com.jalritec.common.OnChattingListener;
import com.jalritec.common.PFChatFooter;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.im.ImageInfo;
import com.jalritec.model.im.MessageType;
import com.jalritec.model.im.TypedMessage;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFPictureMessageSender;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.PFSendFlowDialog;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one-to-one chat with a voip account (extra "groupId", the IM session), whose user data
 * (extra "userdata": JSON keyed by voip account, each {userId, portrait, nickname}) names the
 * chatter. It shows the session's messages from the IM store and marks them read, sends text,
 * pictures (PFPictureMessageSender), flowers and shared works, and refreshes on the
 * "com.almefen.demo.INTENT_IM_RECIVE" broadcast. The voice mode shows the call footer
 * (PFChatFooter), whose state follows /call/permission: favor (亲密度) reaching the call favor, or
 * friends, allows calls; otherwise one applies and the other accepts.
 * PFGroupChatActivity is the same screen for a group session ("g..." ids).
 */
public class PFChatActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface,
		OnChattingListener, PFChatFooter.PFPersissionLisener {

	/**
	 * Broadcast that refreshes the list when its "groupId" is this session or is missing.
	 */
	public static final String ACTION_IM_RECEIVE = "com.almefen.demo.INTENT_IM_RECIVE";
	/**
	 * A picture message's send result; its "errorCode" is compared with PFPictureMessageSender's
	 * success code.
	 */
	private static final String ACTION_PICTURE_MESSAGE = "NOTIFICATION_PICUTRE_MESSAGE";
	private static final String TAG_FLOWER = "renewalRequestTag";
	private static final String TAG_SHARE_WORK = "tag_share_work";
	/**
	 * Failures of this request stay silent in both result callbacks.
	 */
	private static final String TAG_PERMISSION = "permissionRequestTag";
	/** The footer's texts for a call application and its acceptance. */
	private static final String TEXT_CALL_APPLY = "通话申请";
	/**
	 * When this text is newer than any application, the footer goes back to its plain state.
	 */
	private static final String TEXT_CALL_ACCEPT = "我已经接受了你的通话申请";
	private static final int REQUEST_PICK_PICTURE = 1;
	private static final int REQUEST_SHARE_WORK = 2;
	/**
	 * refreshMessages loads this many messages at first, and each "查看更早的消息" tap adds this many
	 * more.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Voice messages being sent, by message id (the footer leaves their failures silent). This chat
	 * records no voice, so nothing is put here.
	 */
	public static HashMap<String, IMChatMessageDetail> voiceMessage = new HashMap<String, IMChatMessageDetail>();

	/** The app's part of a message's user data (Gson): its kind, and a card's text. */
	public static class UserDataBean {
		/** 0 text, 1 card / notice, 2 picture, 3 link. */
		public int msg_type;
		/**
		 * For a card, message holds Base64 of HTML-escaped text, which cardTextOf decodes.
		 */
		public MsgData msg_data;

		public static class MsgData {
			public String message;
		}
	}

	/**
	 * The chatter's user id, or in a group the group's id; 0 or less turns off the profile button
	 * and the permission request.
	 */
	protected int toUserId;
	protected PFHeader mHeaderLayout;
	protected View buttonSetModeVoice;
	/**
	 * Attachment id of the chatter's portrait; 0 when the user data carries none that parses.
	 */
	protected int chatterPid;
	protected String chatterNickname;
	/**
	 * The IM session: the chatter's voip account, or a group id starting with "g".
	 */
	protected String mGroupId;

	private ListView mListView;
	private TextView mEarlierView;
	private EmojiEditText mInput;
	private PFChatFooter mChatFooter;
	private TextView mFavorText;
	private TextView mTipsText;
	private MessageAdapter mAdapter;
	/**
	 * Rebuilt in full on each refresh; the last item is taken as the newest.
	 */
	private final ArrayList<IMChatMessageDetail> mMessages = new ArrayList<IMChatMessageDetail>();
	/**
	 * Only ever grows, so refreshes after paging keep the older messages in view.
	 */
	private int mShowCount = PAGE_SIZE;
	private String mMyVoip;
	/**
	 * Null until /call/permission succeeds; until then updateCallState leaves the footer as it is.
	 */
	private PersonalInfoActivity.Permission mPermission;
	private int mFlowerNum;
	/**
	 * Kept until /gift/present succeeds, when they make up the chat notice.
	 */
	private String mFlowerWords;

	/**
	 * The user data of a group chat: the group (id, portrait, name) under its voip group id; the
	 * conversation's own user data (its last message's) gives the group's id and portrait.
	 */
	public static String sortUserData(IMConversation conversation) {
		// parseUserData yields an empty object for missing or bad data, so an unknown group falls
		// back to the IM store.
		JSONObject group = parseUserData(conversation.getUserData()).optJSONObject(conversation.getId());
		int groupId;
		String portrait;
		if (group != null) {
			// "groupId" is read first and "userId" second. optInt also parses string values, so
			// {"g5":{"groupId":"12"}} gives 12.
			groupId = group.optInt("groupId", group.optInt("userId"));
			portrait = group.optString("portrait");
		} else {
			groupId = CCPSqliteManager.getInstance().queryUserIdOfVoip(conversation.getId());
			portrait = CCPSqliteManager.getInstance().queryPortraitOfVoip(conversation.getId()) + "";
		}
		return sortUserDataGroup(groupId, portrait, conversation.getContact(), conversation.getId());
	}

	/** The user data of a chat with user uid, whose voip account is voip. */
	public static String sortUserData(int uid, String portrait, String nickname, String voip) {
		JSONObject object = new JSONObject();
		try {
			JSONObject user = new JSONObject();
			// Every value is written as a string, and a null portrait or nickname becomes "null".
			// For example, (7, "3", "nick", "v1") gives
			// {"v1":{"userId":"7","portrait":"3","nickname":"nick"}}.
			user.put("userId", uid + "");
			user.put("portrait", portrait + "");
			user.put("nickname", nickname + "");
			object.put(voip, user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * The user data of a group chat: the group's id under "groupId", the key the IM store reads
	 * for "g..." accounts.
	 */
	public static String sortUserDataGroup(int groupId, String portrait, String name, String voip) {
		JSONObject object = new JSONObject();
		try {
			JSONObject group = new JSONObject();
			// Written under "groupId", where the constructor and sortUserData(IMConversation) look
			// first.
			group.put("groupId", groupId + "");
			group.put("portrait", portrait + "");
			group.put("nickname", name + "");
			object.put(voip, group);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Returns an empty object for null, empty or unparseable data, so callers can use opt* without
	 * null checks.
	 */
	private static JSONObject parseUserData(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				return new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}

	/**
	 * A value that is not a number, such as "" or "null", gives 0.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfchat);
		Intent intent = getIntent();
		// When the extra is missing, refreshMessages loads nothing and isGroup is false.
		mGroupId = intent.getStringExtra("groupId");
		mMyVoip = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		JSONObject chatter = decodeUserData(intent.getStringExtra("userdata")).optJSONObject(mGroupId);
		if (chatter != null) {
			// A group entry may carry its id as either "groupId" or "userId".
			toUserId = isGroup() ? chatter.optInt("groupId", chatter.optInt("userId")) : chatter.optInt("userId");
			chatterPid = toInt(chatter.optString("portrait"));
			chatterNickname = chatter.optString("nickname");
		} else {
			toUserId = CCPSqliteManager.getInstance().queryUserIdOfVoip(mGroupId);
			chatterPid = CCPSqliteManager.getInstance().queryPortraitOfVoip(mGroupId);
		}
		// The nickname comes from the user data, else the "groupName" extra, else the IM store.
		if (TextUtils.isEmpty(chatterNickname)) {
			chatterNickname = intent.getStringExtra("groupName");
		}
		if (TextUtils.isEmpty(chatterNickname)) {
			chatterNickname = CCPSqliteManager.getInstance().queryNicknameOfVoip(mGroupId);
		}
		initViews();
		initEvents();
	}

	private boolean isGroup() {
		// A session counts as a group only by the "g" prefix of its id.
		return mGroupId != null && mGroupId.startsWith("g");
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.pfchat_header);
		mHeaderLayout.setDefaultTitle(chatterNickname, "");
		mHeaderLayout.getmRightBtn().setText("资料");
		mHeaderLayout.setListener(this);

		mFavorText = (TextView) findViewById(R.id.pfchat_favor_text);
		mTipsText = (TextView) findViewById(R.id.tips_left);

		mListView = (ListView) findViewById(R.id.pfchat_list);
		mEarlierView = new TextView(this);
		mEarlierView.setText("查看更早的消息");
		mEarlierView.setGravity(Gravity.CENTER);
		mEarlierView.setPadding(0, 16, 0, 16);
		mEarlierView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comparing the size before and after tells when the store has nothing older. With
				// 35 stored messages, going from 20 to 40 shows 35; the next tap asks for 60,
				// still gets 35, and toasts.
				int shown = mMessages.size();
				mShowCount += PAGE_SIZE;
				// No scroll here, so the list does not jump to the bottom while paging back.
				refreshMessages(false);
				if (mMessages.size() == shown) {
					showCustomToast("没有更早的消息了");
				}
			}
		});
		// The header is added before setAdapter, as older platform versions require.
		mListView.addHeaderView(mEarlierView);
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);

		mInput = (EmojiEditText) findViewById(R.id.pfchat_input);
		findViewById(R.id.pfchat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mInput.getText().toString();
				// Text made only of blanks is refused, but a text that passes is sent untrimmed.
				if (content.trim().length() == 0) {
					showCustomToast("不能发送空消息");
					return;
				}
				onSendTextMesage(content, false);
				mInput.setText("");
			}
		});
		findViewById(R.id.pfchat_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});

		mChatFooter = (PFChatFooter) findViewById(R.id.pfchat_footer);
		mChatFooter.setOnChattingLinstener(this);
		mChatFooter.setPersissionLisener(this);
		mChatFooter.setToUserId(toUserId);
		mChatFooter.setmGroupId(mGroupId);
		mChatFooter.setToUserNickname(chatterNickname);
		mChatFooter.setToUserPId(chatterPid + "");
		// The footer starts with no permission until /call/permission answers.
		mChatFooter.setPermissionState(PFChatFooter.PFCallPermissionState.PFCallPermission_None);

		// The voice mode swaps the text input for the call footer, and back.
		buttonSetModeVoice = findViewById(R.id.pfchat_mode_voice);
		buttonSetModeVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voice mode turns on when the footer is not showing yet, so each tap flips the
				// mode.
				boolean voice = mChatFooter.getVisibility() != View.VISIBLE;
				mChatFooter.setVisibility(voice ? View.VISIBLE : View.GONE);
				findViewById(R.id.pfchat_input_layout).setVisibility(voice ? View.GONE : View.VISIBLE);
				((TextView) buttonSetModeVoice).setText(voice ? "键盘" : "通话");
			}
		});
	}

	@Override
	protected void initEvents() {
		registerReceiver(new String[]{ACTION_IM_RECEIVE});
		freshTitle();
		refreshMessages(true);
		// Groups have no call permission, so only one-to-one chats ask for it.
		if (!isGroup()) {
			loadPermission();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up messages stored while the screen was in the background.
		refreshMessages(true);
	}

	@Override
	protected void onDestroy() {
		// Detaches the send-result handler, so results stop reaching this destroyed screen.
		CCPHelper.getInstance().setHandler(null);
		super.onDestroy();
	}

	@Override
	protected void onReceiveBroadcast(Intent intent) {
		if (ACTION_PICTURE_MESSAGE.equals(intent.getAction())) {
			if (intent.getIntExtra("errorCode", 0) != PFPictureMessageSender.PictureMessageErrorCodeSuccess) {
				showCustomToast("图片发送失败");
			}
			// The list is refreshed even on failure, so the message shows its new state.
			refreshMessages(true);
		} else if (ACTION_IM_RECEIVE.equals(intent.getAction())) {
			String groupId = intent.getStringExtra("groupId");
			if (groupId == null || groupId.equals(mGroupId)) {
				refreshMessages(true);
			}
		}
	}

	/**
	 * Reloads the newest mShowCount messages of the session and marks the session read; toBottom
	 * scrolls to the newest message.
	 */
	private void refreshMessages(boolean toBottom) {
		if (TextUtils.isEmpty(mGroupId)) {
			return;
		}
		ArrayList<IMChatMessageDetail> messages = CCPSqliteManager.getInstance()
				.queryPageIMMessagesBySessionId(mGroupId, 0, mShowCount, CCPUtil.getDateCreate());
		mMessages.clear();
		if (messages != null) {
			mMessages.addAll(messages);
		}
		mAdapter.notifyDataSetChanged();
		if (toBottom && !mMessages.isEmpty()) {
			// The index counts the "earlier" header too. With one header and 5 messages it is 5,
			// the last row.
			mListView.setSelection(mListView.getHeaderViewsCount() + mMessages.size() - 1);
		}
		try {
			// Marking read after every refresh means messages that arrive while the chat is open
			// are never counted as unread.
			CCPSqliteManager.getInstance().updateIMMessageUnreadStatusToReadBySessionId(mGroupId, 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A new application or acceptance message can change the footer, so the state is worked
		// out again on each refresh.
		updateCallState();
	}

	private void loadPermission() {
		// No request without a logged-in user or a chatter id, and mPermission stays null.
		if (!AccountInfoManager.sharedManager().isUserLogined() || toUserId <= 0) {
			return;
		}
		String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(), toUserId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, TAG_PERMISSION, 0, this));
	}

	/**
	 * The footer's state: calls are allowed when the server says so; otherwise the newest call
	 * application in the chat, not yet accepted, is waiting for the chatter (sent by me) or for me.
	 */
	private void updateCallState() {
		if (isGroup() || mPermission == null) {
			return;
		}
		PFChatFooter.PFCallPermissionState state = PFChatFooter.PFCallPermissionState.PFCallPermission_None;
		// Server permission wins over anything in the messages.
		if (mPermission.isCallAble()) {
			state = PFChatFooter.PFCallPermissionState.PFCallPermission_Accepted;
		} else {
			// Walks from newest to oldest and stops at the first match. For [application from me,
			// acceptance], the acceptance is met first, so the state is None. For [acceptance,
			// application from the chatter], the state is Accepting.
			for (int i = mMessages.size() - 1; i >= 0; i--) {
				IMChatMessageDetail item = mMessages.get(i);
				if (TEXT_CALL_ACCEPT.equals(item.getMessageContent())) {
					break;
				}
				if (TEXT_CALL_APPLY.equals(item.getMessageContent())) {
					state = isMine(item) ? PFChatFooter.PFCallPermissionState.PFCallPermission_Applying
							: PFChatFooter.PFCallPermissionState.PFCallPermission_Accepting;
					break;
				}
			}
		}
		mChatFooter.setPermissionState(state);
	}

	private boolean isMine(IMChatMessageDetail item) {
		// A message with no sender counts as the chatter's.
		return item.getGroupSender() != null && item.getGroupSender().equalsIgnoreCase(mMyVoip);
	}

	/**
	 * Every read of user data in this screen goes through this method, so a subclass can change it
	 * in one place.
	 */
	protected JSONObject decodeUserData(String data) {
		return parseUserData(data);
	}

	/**
	 * The user data sent with a message: my entry under my voip account and the chatter's (or the
	 * group's) under the session, and, for a notice, card or picture, its msg_type and msg_data.
	 */
	private String sortUserData(int msgType, String message) {
		// For a text with no extra data this gives {"<my voip>":{...},"<session>":{...}}, with no
		// msg_type or msg_data.
		JSONObject object = new JSONObject();
		try {
			JSONObject self = new JSONObject();
			self.put("userId", AccountInfoManager.sharedManager().loginUserId() + "");
			self.put("portrait", AccountInfoManager.sharedManager().loginUserPortrait() + "");
			self.put("nickname", AccountInfoManager.sharedManager().loginUserNickname() + "");
			object.put(mMyVoip, self);

			JSONObject chatter = new JSONObject();
			// Groups use the "groupId" key, matching sortUserDataGroup.
			chatter.put(isGroup() ? "groupId" : "userId", toUserId + "");
			chatter.put("portrait", chatterPid + "");
			chatter.put("nickname", chatterNickname + "");
			object.put(mGroupId, chatter);

			// Plain text leaves msg_type out, which optInt reads back as 0.
			if (msgType != 0) {
				object.put("msg_type", msgType);
			}
			if (message != null) {
				JSONObject data = new JSONObject();
				data.put("message", message);
				object.put("msg_data", data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Sends a text to the session and stores it; a system message (sysmessage) goes as a notice
	 * (msg_type 1) the chat shows centred. An empty text is refused.
	 */
	protected void onSendTextMesage(String content, boolean sysmessage) {
		if (TextUtils.isEmpty(content) || content.trim().length() == 0) {
			showCustomToast("不能发送空消息");
			return;
		}
		if (!checkeDeviceHelper()) {
			showCustomToast("发送失败，请登录！");
			return;
		}
		IMChatMessageDetail detail = IMChatMessageDetail.getGroupItemMessage(1, 0, mGroupId);
		String userData = sysmessage ? sortUserData(1, content) : sortUserData(0, null);
		detail.setMessageContent(content);
		detail.setUserData(userData);
		// The handler is set before sending, so the send result reaches mIMChatHandler.
		CCPHelper.getInstance().setHandler(mIMChatHandler);
		String messageId = getDeviceHelper().sendInstanceMessage(mGroupId, content, null, userData);
		// An empty id means the device did not take the message, so nothing is stored.
		if (TextUtils.isEmpty(messageId)) {
			showCustomToast("发送失败");
			return;
		}
		// Stored under the device's id, so mIMChatHandler can later update its send status by that
		// id.
		detail.setMessageId(messageId);
		try {
			CCPSqliteManager.getInstance().insertIMMessage(detail);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		refreshMessages(true);
	}

	/**
	 * Sends the picture at path: it is stored at once under a local id, uploaded, then sent as
	 * {"img_info":{id,width,height}} with msg_type 2 (PFPictureMessageSender).
	 */
	private void sendPicture(String path, int width, int height) {
		if (!checkeDeviceHelper()) {
			showCustomToast("发送失败，请登录！");
			return;
		}
		String pictureData;
		try {
			JSONObject info = new JSONObject();
			// Until the picture is uploaded, the stored content holds the local path, and the
			// adapter shows the picture from it.
			info.put("path", path);
			info.put("width", width);
			info.put("height", height);
			JSONObject picture = new JSONObject();
			picture.put("img_info", info);
			pictureData = picture.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String userData = sortUserData(2, null);
		CCPHelper.getInstance().setHandler(mIMChatHandler);
		String localId = PFPictureMessageSender.getInstance().sendPicturemessage(mGroupId, pictureData, userData);
		// A null local id means the sender refused the picture, so nothing is stored.
		if (localId == null) {
			showCustomToast("图片发送失败");
			return;
		}
		IMChatMessageDetail detail = IMChatMessageDetail.getGroupItemMessage(1, 0, mGroupId);
		detail.setMessageId(localId);
		detail.setMessageContent(pictureData);
		detail.setUserData(userData);
		try {
			CCPSqliteManager.getInstance().insertIMMessage(detail);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		refreshMessages(true);
	}

	/** Stores the send result of a message (1 sent, 2 failed) and shows it. */
	private Handler mIMChatHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only send results carrying a Bundle are handled; any other message is ignored.
			if (msg.what != CCPHelper.WHAT_SEND_RESULT || !(msg.obj instanceof Bundle)) {
				return;
			}
			Bundle bundle = (Bundle) msg.obj;
			int reason = bundle.getInt("com.ccp.phone.reason");
			InstanceMsg info = (InstanceMsg) bundle.getSerializable("com.ccp.phone.mediamsg");
			String id = null;
			if (info instanceof IMTextMsg) {
				id = ((IMTextMsg) info).getMsgId();
			} else if (info instanceof IMAttachedMsg) {
				id = ((IMAttachedMsg) info).getMsgId();
			}
			// Results for other kinds of message have no id here and are ignored.
			if (id == null) {
				return;
			}
			try {
				// Reason 0 stores status 1 (sent) and any other reason stores 2 (failed), which
				// the adapter shows as "发送失败".
				CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(id, reason == 0 ? 1 : 2);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (reason != 0) {
				showCustomToast("发送失败");
			}
			// Refreshes without scrolling, so a late result does not move the list.
			refreshMessages(false);
		}
	};

	private void showMoreMenu() {
		// The order of these titles gives the indices in the switch below.
		String[] titles = {"图片", "分享作品", "送花"};
		showDialog(null, titles, 0, Gravity.BOTTOM, false, false, new OnItemClickListener() {
			@Override
			public void onItemClick(DialogPlus dialogPlus, Object o, View view, int i) {
				dialogPlus.dismiss();
				// Login is checked after a choice is made, so no option runs while logged out.
				if (!checkLogin("", PFChatActivity.this)) {
					return;
				}
				switch (i) {
					case 0:
						startActivityForResult(PhotoWallActivity.createIntent(PFChatActivity.this, true, 1, 1),
								REQUEST_PICK_PICTURE);
						break;
					case 1:
						startActivityForResult(PFWorksActivity.createActivity(PFChatActivity.this,
								AccountInfoManager.sharedManager().loginUserId(),
								AccountInfoManager.sharedManager().loginUserNickname(), toUserId), REQUEST_SHARE_WORK);
						break;
					case 2:
						new PFSendFlowDialog(PFChatActivity.this, PFChatActivity.this).show();
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or works screen returns no data and is ignored.
		if (data == null) {
			return;
		}
		// Only the first chosen path is used. It is compressed on FULL_TASK_EXECUTOR while the
		// loading dialog shows, and onResult sends the picture only when compression gave a path.
		if (requestCode == REQUEST_PICK_PICTURE && data.getIntExtra("code", -1) == 100) {
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			if (paths == null || paths.isEmpty()) {
				return;
			}
			BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
				@Override
				public void onResult(BitmapCompressTask.CompressBean result) {
					dismissLoadingDialog();
					if (result != null && result.path != null) {
						sendPicture(result.path, result.width, result.height);
					}
				}
			});
			putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, Uri.fromFile(new File(paths.get(0)))));
			showLoadingDialog("图片处理中");
		} else if (requestCode == REQUEST_SHARE_WORK && resultCode == RESULT_OK) {
			String musicId = data.getStringExtra("share_music_id");
			if (!TextUtils.isEmpty(musicId)) {
				shareWork(musicId);
			}
		}
	}

	/** Shares my work musicId with the chatter (/music/share). */
	protected void shareWork(String id) {
		String url = PFInterface.musicShareUrl();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("musicId", id);
			jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The success toast comes from onRequestSuccess under TAG_SHARE_WORK.
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), TAG_SHARE_WORK, this));
	}

	/**
	 * Presents flowers to the chatter (/gift/present); on success the chat tells it, with the
	 * words given in the flower dialog.
	 */
	@Override
	public void onSendFlower(int flowerCount, String content) {
		mFlowerNum = flowerCount;
		mFlowerWords = content;
		showLoadingDialog("正在发送,请稍后...");
		try {
			JSONObject data = new JSONObject();
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			data.put("toUserId", toUserId);
			// The count from the dialog goes as giftId, with giftNum fixed at 1.
			data.put("giftId", flowerCount);
			data.put("giftNum", 1);
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.giftPresentUrl(),
					data.toString(), TAG_FLOWER, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, String url) {
		// The reply is handled on the UI thread, because it updates views and sends messages.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				JSONObject object;
				try {
					object = new JSONObject(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// For an unparseable reply, only the loading dialog is closed.
					return;
				}
				String tag = request.getTag();
				// Server errors are shown for every request except the permission query.
				if (object.optInt("errorCode") != 0) {
					if (!TAG_PERMISSION.equals(tag)) {
						showCustomToast(object.optString("errorDetail"));
					}
					return;
				}
				if (TAG_PERMISSION.equals(tag)) {
					// Gson reads the whole reply into the permission, with favor and tips.
					mPermission = new Gson().fromJson(object.toString(), PersonalInfoActivity.Permission.class);
					mFavorText.setText("亲密度 " + mPermission.getFavorString());
					mTipsText.setText(mPermission.favorTips == null ? "" : mPermission.favorTips);
					updateCallState();
				} else if (TAG_FLOWER.equals(tag)) {
					showCustomToast("发送成功");
					// For example, 3 flowers with the words "hi" give the notice "送出了3朵鲜花：hi".
					String notice = mFlowerNum > 0 ? "送出了" + mFlowerNum + "朵鲜花" : "送出了鲜花";
					onSendTextMesage(TextUtils.isEmpty(mFlowerWords) ? notice : notice + "：" + mFlowerWords, true);
					if (!isGroup()) {
						// A gift may change the favor, so the permission is asked for again.
						loadPermission();
					}
				} else if (TAG_SHARE_WORK.equals(tag)) {
					showCustomToast("分享成功");
				}
			}
		});
	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				if (!TAG_PERMISSION.equals(request.getTag())) {
					showCustomToast("发送失败");
				}
			}
		});
	}

	/** The portrait of the message's sender when it is the chatter. */
	protected int getSenderPid(IMChatMessageDetail item) {
		// Every incoming message gets the chatter's portrait; a subclass can give each sender
		// their own.
		return chatterPid;
	}

	/** Opens the chatter's profile, or goes back to it when the chat was opened from there. */
	@Override
	public void onRightClicked() {
		if (toUserId > 0) {
			// When the chat was opened from the chatter's profile, going back returns to it
			// instead of opening a second profile.
			if (!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName())) {
				onBackPressed();
			} else {
				toUser(toUserId, chatterNickname);
			}
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	public void toUser(int id, String nickname) {
		Intent intent = PersonalInfoActivity.createActivity(this, id, nickname);
		// Marks this chat as the opener, so the profile can tell where it was opened from.
		intent.putExtra("activityId", PFChatActivity.class.getName());
		startActivity(intent);
	}

	/** The chatter's nickname as the IM store knows it now. */
	protected void freshTitle() {
		if (!TextUtils.isEmpty(mGroupId)) {
			String title = CCPSqliteManager.getInstance().queryNicknameOfVoip(mGroupId);
			// A title equal to the session id is not used, so the raw voip account never becomes
			// the title.
			if (!mGroupId.equals(title) && !TextUtils.isEmpty(title)) {
				chatterNickname = title;
			}
		}
		mHeaderLayout.setDefaultTitle(chatterNickname, "");
	}

	// The footer's buttons: it does the call application work itself.

	@Override
	public void onAccept(int a) {
		mChatFooter.onAccept(a);
	}

	@Override
	public void onApply(int a) {
		mChatFooter.onApply(a);
	}

	@Override
	public void onMakeCall(String number) {
		mChatFooter.onMakeCall(number);
	}

	@Override
	public void onSendTextMesage(String content, int type) {
		// The footer's texts go as plain messages and ignore the type, so updateCallState finds
		// them by their content.
		onSendTextMesage(content, false);
	}

	@Override
	public void onApplied() {
		// The footer changes at once, without waiting for the server's permission.
		mChatFooter.setPermissionState(PFChatFooter.PFCallPermissionState.PFCallPermission_Applying);
	}

	@Override
	public void onAcceptd() {
		mChatFooter.setPermissionState(PFChatFooter.PFCallPermissionState.PFCallPermission_Accepted);
	}

	/** The picture of a picture message (msg_type 2), or null. */
	private ImageInfo pictureOf(IMChatMessageDetail item) {
		JSONObject userData = decodeUserData(item.getUserData());
		// Only msg_type 2 with content counts as a picture; every other message falls through to
		// text.
		if (userData.optInt("msg_type") != 2 || TextUtils.isEmpty(item.getMessageContent())) {
			return null;
		}
		try {
			JSONObject content = new JSONObject(item.getMessageContent());
			JSONObject info = content.optJSONObject("img_info");
			// img_info may carry an id, a local path, or both; the adapter prefers the id.
			return info == null ? null : new Gson().fromJson(info.toString(), ImageInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The text a message shows; a card (type 4) shows the text its user data carries. */
	private TypedMessage typedMessageOf(IMChatMessageDetail item) {
		try {
			// Returns null when parsing fails, and the adapter then shows the raw content.
			return TypedMessage.parse(item.getMessageContent(), item.getUserData());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String cardTextOf(IMChatMessageDetail item) {
		try {
			UserDataBean bean = new Gson().fromJson(item.getUserData(), UserDataBean.class);
			if (bean != null && bean.msg_data != null && !TextUtils.isEmpty(bean.msg_data.message)) {
				// The message is Base64-decoded, then HTML entities are unescaped; any failure
				// shows "[卡片]".
				return StringEscapeUtils.unescapeHtml4(new String(Base64.decode(bean.msg_data.message)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "[卡片]";
	}

	class MessageHolder {
		TextView time;
		TextView notice;
		View left;
		InstrumentedDraweeView leftAvatar;
		TextView leftName;
		EmojiTextView leftText;
		InstrumentedDraweeView leftPicture;
		View right;
		InstrumentedDraweeView rightAvatar;
		TextView rightState;
		EmojiTextView rightText;
		InstrumentedDraweeView rightPicture;
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public IMChatMessageDetail getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageHolder holder;
			// Each row is inflated once and later rebinds its cached views, so each branch below
			// sets every view it may have changed before.
			if (convertView == null) {
				convertView = LayoutInflater.from(PFChatActivity.this).inflate(R.layout.list_item_pfchat_message, parent,
						false);
				holder = new MessageHolder();
				holder.time = (TextView) convertView.findViewById(R.id.pfchat_item_time);
				holder.notice = (TextView) convertView.findViewById(R.id.pfchat_item_notice);
				holder.left = convertView.findViewById(R.id.pfchat_item_left);
				holder.leftAvatar = (InstrumentedDraweeView) convertView.findViewById(R.id.pfchat_item_left_avatar);
				holder.leftName = (TextView) convertView.findViewById(R.id.pfchat_item_left_name);
				holder.leftText = (EmojiTextView) convertView.findViewById(R.id.pfchat_item_left_text);
				holder.leftPicture = (InstrumentedDraweeView) convertView.findViewById(R.id.pfchat_item_left_picture);
				holder.right = convertView.findViewById(R.id.pfchat_item_right);
				holder.rightAvatar = (InstrumentedDraweeView) convertView.findViewById(R.id.pfchat_item_right_avatar);
				holder.rightState = (TextView) convertView.findViewById(R.id.pfchat_item_right_state);
				holder.rightText = (EmojiTextView) convertView.findViewById(R.id.pfchat_item_right_text);
				holder.rightPicture = (InstrumentedDraweeView) convertView.findViewById(R.id.pfchat_item_right_picture);
				convertView.setTag(holder);
			} else {
				holder = (MessageHolder) convertView.getTag();
			}

			final IMChatMessageDetail item = getItem(position);
			String time = PFDateFormat.getTime(item.getCurDate());
			// The time shows on the first row and wherever the formatted time differs from the row
			// above.
			boolean showTime = position == 0 || !time.equals(PFDateFormat.getTime(getItem(position - 1).getCurDate()));
			holder.time.setVisibility(showTime ? View.VISIBLE : View.GONE);
			holder.time.setText(time);

			final boolean mine = isMine(item);
			ImageInfo picture = pictureOf(item);
			String text = null;
			TypedMessage typed = null;
			// Type 2 shows as "[文件]", type 3 as "[语音]", type 4 as the card's text, and anything
			// else goes through TypedMessage.
			if (picture == null) {
				int type = item.getMessageType();
				if (type == 2) {
					text = "[文件]";
				} else if (type == 3) {
					text = "[语音]";
				} else if (type == 4) {
					text = cardTextOf(item);
				} else {
					typed = typedMessageOf(item);
					text = typed == null ? item.getMessageContent() : typed.getMessageContent();
				}
			}

			// A notice (msg_type 1) stands alone in the middle.
			if (typed != null && typed.getMessageType() == MessageType.Type_Insert) {
				holder.notice.setVisibility(View.VISIBLE);
				holder.notice.setText(text);
				holder.left.setVisibility(View.GONE);
				holder.right.setVisibility(View.GONE);
				return convertView;
			}
			holder.notice.setVisibility(View.GONE);
			holder.left.setVisibility(mine ? View.GONE : View.VISIBLE);
			holder.right.setVisibility(mine ? View.VISIBLE : View.GONE);

			InstrumentedDraweeView avatar = mine ? holder.rightAvatar : holder.leftAvatar;
			EmojiTextView textView = mine ? holder.rightText : holder.leftText;
			InstrumentedDraweeView pictureView = mine ? holder.rightPicture : holder.leftPicture;

			// Mine use the login portrait. An id of 0 or less clears the controller, so a reused
			// row does not keep an old avatar.
			int pid = mine ? AccountInfoManager.sharedManager().loginUserPortrait() : getSenderPid(item);
			if (pid > 0) {
				PFFrescoUtils.loadImageIconWithAttachmentId(pid + "", avatar, PFChatActivity.this);
			} else {
				avatar.setController(null);
			}

			if (picture != null) {
				textView.setVisibility(View.GONE);
				pictureView.setVisibility(View.VISIBLE);
				PFFrescoUtils.BubbleDirection direction = mine ? PFFrescoUtils.BubbleDirection.Bubble_Right
						: PFFrescoUtils.BubbleDirection.Bubble_Left;
				final String pictureId = picture.getId();
				// The uploaded id is preferred; the local path is used while the picture has none.
				if (!TextUtils.isEmpty(pictureId)) {
					PFFrescoUtils.loadBubbleImageIconWithAttachmentId(pictureId, direction, pictureView, PFChatActivity.this);
					pictureView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, pictureId));
						}
					});
				} else if (!TextUtils.isEmpty(picture.getPath())) {
					final String path = picture.getPath();
					PFFrescoUtils.loadBubbleImageWithUri(Uri.fromFile(new File(path)), direction, pictureView,
							PFChatActivity.this);
					pictureView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, path));
						}
					});
				}
			} else {
				pictureView.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(text);
				if (typed != null && typed.getMessageType() == MessageType.Type_Link) {
					final String link = typed.getLink_info().getUrl();
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(WebViewActivity.createActivity(PFChatActivity.this, link));
						}
					});
				} else {
					// A reused row may carry a link click from an earlier message, so the click is
					// removed.
					textView.setOnClickListener(null);
					textView.setClickable(false);
				}
			}

			if (mine) {
				int state = item.getImState();
				// State 1 hides the label, 2 shows "发送失败", and any other state shows "发送中".
				holder.rightState.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
				holder.rightState.setText(state == 2 ? "发送失败" : "发送中");
			} else {
				// In a group the sender's name is shown above the message.
				final JSONObject sender = decodeUserData(item.getUserData()).optJSONObject(item.getGroupSender());
				if (isGroup()) {
					holder.leftName.setVisibility(View.VISIBLE);
					String name = sender != null ? sender.optString("nickname") : null;
					holder.leftName.setText(TextUtils.isEmpty(name)
							? CCPSqliteManager.getInstance().queryNicknameOfVoip(item.getGroupSender()) : name);
				} else {
					holder.leftName.setVisibility(View.GONE);
				}
				holder.leftAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The sender's user id comes from the message. In a one-to-one chat the
						// chatter is used when the message has no id, and in a group nothing
						// opens.
						int userId = sender != null ? sender.optInt("userId") : 0;
						if (userId > 0) {
							toUser(userId, sender.optString("nickname"));
						} else if (!isGroup() && toUserId > 0) {
							toUser(toUserId, chatterNickname);
						}
					}
				});
			}
			return convertView;
		}
	}
}
