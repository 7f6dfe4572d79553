/*
 * Shows one lesson's details and lets a viewer call its teacher or book the lesson. onCreate reads
 * either a full lesson Bean or just lesson and user ids from the intent and sets isSelf; isSelf
 * hides the more-lessons button and the call/book footer on the user's own lessons. initEvents
 * then starts a delayed pull-to-refresh, and its onRefresh sends the course GET. onRequestSuccess
 * routes each reply by its request tag: the refresh reply fills data and teacher and reruns
 * freshData, while the two order tags broadcast NOTIFICATION_ORDER_ADD and open the new order's
 * detail. A receiver for outgoing calls places an order with no dialog when the dialed number
 * matches the teacher's phone, and it shares the dialed flag with onMeet.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OrderStyleCell;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFDialFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.PFOrderDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonDetailActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener<ListView>, PFDialFooter.DialListener {

	private LessonDetailAdapter mAdapter;

	private PFHeader mHeaderLayout ;
	private PullToRefreshListView mListView;
	/**
	 * Set from the intent when launched with a Bean, then replaced by the parsed course reply;
	 * when launched with ids only it stays null until that reply arrives, and onMeet and
	 * onMeetSilently need it before they can order.
	 */
	PFNearbyLessonActivity.Bean data;

	private final static String TAG = "PFLessonDetailActivity";

	/**
	 * Extra keys shared by both createActivity overloads and onCreate; whether INTENT_PARAM_LESSON
	 * is present decides which branch onCreate takes.
	 */
	private final static String INTENT_PARAM_LESSON = "INTENT_PARAM_LESSON";
	private final static String INTENT_PARAM_LESSON_ID = "INTENT_PARAM_LESSON_ID";
	private final static String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";

	int lessonId ;
	int userId ;
	/**
	 * Parsed from the user object nested in the course reply; it is null until the first
	 * successful refresh, so the profile button, dial footer phone and more-lessons button do
	 * nothing before then.
	 */
	private PFOrderActivity.Teacher teacher;
	private OrderUserCell userCell;
	private OrderStyleCell addressCell;
    private EmojiTextView title;
	private OrderStyleCell aboutCell;
	private TextView price;
	private PFDialFooter mDialFooter;
	private PhoneStateBroadCastReceiver mReveiver;
	boolean isSelf = false;

	/**
	 * Packs the whole bean plus its id and user_id converted with Integer.valueOf, so freshData
	 * can fill the lesson text before the network reply arrives.
	 */
	public static Intent createActivity(Context context, PFNearbyLessonActivity.Bean data) {
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON, data);
		intent.putExtra(INTENT_PARAM_LESSON_ID, Integer.valueOf(data.id));
		intent.putExtra(INTENT_PARAM_USERID, Integer.valueOf(data.user_id));
		return intent;
	}

	/**
	 * Ids-only variant: the screen starts empty and waits for the course GET to fill data and
	 * teacher.
	 */
	public static Intent createActivity(Context context, int lessonId, int userId) {
		Log.i("PFMapActivity", "lessonId = "  + lessonId + ", userId" + userId);
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON_ID, lessonId);
		intent.putExtra(INTENT_PARAM_USERID, userId);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.hasExtra(INTENT_PARAM_LESSON)) {
			data = intent.getParcelableExtra(INTENT_PARAM_LESSON);
			lessonId = intent.getIntExtra(INTENT_PARAM_LESSON_ID, 0);
			userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
			// Here ownership comes from the nested user's id, while the ids-only branch compares
			// the passed userId; both compare as ints against the logged-in user id.
			isSelf = Integer.valueOf(data.user.id) == AccountInfoManager.sharedManager().loginUserId();
		} else if (intent.hasExtra(INTENT_PARAM_LESSON_ID)) {
			lessonId = intent.getIntExtra(INTENT_PARAM_LESSON_ID, 0);
			userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
			isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
		}

		// The layout is set only after the extras are read, because initViews hides controls based
		// on isSelf and freshData reads data.
		setContentView(R.layout.activity_pflesson_detail);
		
		initViews();
		initEvents();

		// Registered here and unregistered in onDestroy, so outgoing calls are only watched while
		// this activity exists.
		mReveiver = new PhoneStateBroadCastReceiver();
		registerReceiver(mReveiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReveiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {

		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		// The owner gets no right button; for anyone else it opens the teacher's other lessons
		// through onRightClicked.
		if(isSelf){
			mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		}else{
			mHeaderLayout.getmRightBtn().setText("更多课程");

		}
		mHeaderLayout.setDefaultTitle("课程详情", "");

		mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);

		// The whole lesson layout lives in this list header; the adapter reports zero rows, so the
		// list shows only the header and the pull-to-refresh frame serves as the reload gesture.
		View headView = getLayoutInflater().inflate(R.layout.common_lesson_datail_head,null);
		AbsListView.LayoutParams head=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headView.setLayoutParams(head);
		mListView.getRefreshableView().addHeaderView(headView);


		addressCell = (OrderStyleCell) headView.findViewById(R.id.address);
		addressCell.mButton.setVisibility(View.GONE);
		addressCell.mTitle.setText("上课地点");

		aboutCell = (OrderStyleCell) headView.findViewById(R.id.about);
		aboutCell.mTitle.setText("课程介绍");
		aboutCell.mButton.setVisibility(View.GONE);



		userCell = (OrderUserCell) headView.findViewById(R.id.usercell);

		title =(EmojiTextView)headView.findViewById(R.id.name);
		price =(TextView ) headView.findViewById(R.id.price_content);

		// On this first pass only bean fields can be filled, and only when a bean came in the
		// intent; teacher is still null, so the teacher half waits for the course reply.
		freshData();




		mDialFooter = (PFDialFooter) findViewById(R.id.im_chat_foot_ly);
		// The listener is attached only for other users' lessons, so onMeet and onPhone can only
		// fire on someone else's lesson.
		if(isSelf){
			mDialFooter.setVisibility(View.GONE);
		}else{
			mDialFooter.setListener(this);
		}
	}

	/**
	 * Can run any number of times: each call overwrites the texts and re-sets the profile click
	 * listener. The address keeps its layout default when teacher.address is empty.
	 */
	private void freshData() {

		if(data != null){
			aboutCell.mContent.setText(data.content);

            title.setText(data.title);
			price.setText(data.price);

		}
		if(teacher != null ) {

		    userCell.mButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            startActivity(PersonalInfoActivity.createActivity(PFLessonDetailActivity.this, Integer.valueOf(data.user_id),teacher.nickname));
		        }
		    });

		    userCell.setNickname(teacher.nickname);
		    // The gender string "0" is what is passed as true to setAge; any other value passes
		    // false.
		    userCell.setAge(teacher.birthday, teacher.gender.equalsIgnoreCase("0"));
		    userCell.setRating(teacher.grade);
		    userCell.setPortrat(Integer.valueOf(teacher.portrait));
		    userCell.setDistanceWithPosition(teacher.longitude, teacher.latitude);
		    userCell.setButton("查看资料");



		    // Gives the dial footer the number that phone() also dials and that the receiver later
		    // matches.
		    mDialFooter.setPhone(teacher.phone);

		    if(!TextUtils.isEmpty(teacher.address)){
		        addressCell.mContent.setText(teacher.address);
		    }
		}
	}

	@Override
	protected void initEvents() {
		mAdapter = new LessonDetailAdapter();
		mListView.setAdapter(mAdapter);
		mHeaderLayout.setListener(this);
		mListView.setOnRefreshListener(this);
		// Show loading view
		Handler handler = new Handler();

		// The first course request goes out LIST_DELAY_LOAD_TIME milliseconds after initEvents
		// rather than at once, with the refresh indicator shown first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// Needs teacher from the course reply, since the target screen takes the teacher's id and
		// schedule.
		if(!isSelf && teacher != null){
			startActivity(PFLessonsActivity.createActivity(this, Integer.valueOf(teacher.id), teacher.schedule));
		}

	}

	/**
	 * Reports no rows and no views, so the ListView renders only the header added in initViews.
	 */
	private class LessonDetailAdapter extends BaseAdapter {

		int TYPE_COUNT;
		int TYPE_PRICE;
		int TYPE_CONTENT;

		public LessonDetailAdapter() {
			super();
			TYPE_COUNT = 2;
			TYPE_PRICE = 0;
			TYPE_CONTENT = 1;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	/**
	 * GET of the course info for lessonId tagged freshRequestTag; onRequestSuccess matches that
	 * tag to parse the course.
	 */
	private void loadContacts() {

		String controllerUrl = PFInterface.courseInfo(lessonId);

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
				PFLessonDetailActivity.this, controllerUrl, 74,
				"freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
								 final String msg, final String url) {

		// All handling is posted to the UI thread because every branch touches views or dialogs.
		PFLessonDetailActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);
				dismissLoadingDialog();

				try {
					JSONObject jsonHelper = new JSONObject(msg);
					// A reply without errorCode counts as success, because optInt returns 0 for a
					// missing key.
					int errorCode = jsonHelper.optInt("errorCode");

					if (errorCode == 0) {

						class CourseBean{

						}

						if (request.getTag().equalsIgnoreCase(
								"freshRequestTag")) {
							Gson gson = new Gson();
							// data and teacher both come from the same course object; when course
							// is null neither is replaced and the screen keeps what it already
							// showed.
							if(!jsonHelper.isNull("course")){
								data = gson.fromJson(jsonHelper.optJSONObject("course").toString(), PFNearbyLessonActivity.Bean.class);
								teacher = gson.fromJson(jsonHelper.optJSONObject("course").optJSONObject("user").toString(), PFOrderActivity.Teacher.class);
								freshData();
							}


							mAdapter.notifyDataSetChanged();
						}

						// loadRequestTag is the order from onMeet, which had a loading dialog, so
						// it shows a toast; fourthRequestTag is the silent order after a call and
						// skips the toast. Both read the new order id from the top-level id field.
						if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                            showCustomToast("预约成功");
							broadcastOrderAdd();
							startActivity(PFOrderDetailActivity.createActivity(PFLessonDetailActivity.this, Integer.valueOf(jsonHelper.optString("id"))));
						}

						if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {

							broadcastOrderAdd();
							startActivity(PFOrderDetailActivity.createActivity(PFLessonDetailActivity.this, Integer.valueOf(jsonHelper.optString("id"))));
						}

					} else {
						// A nonzero errorCode goes through onRequestFailed, so a failed order
						// shows the alert and a failed refresh stops the spinner; the check below
						// may then stop it again.
						onRequestFailed(request, url);
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A pre-cached reply leaves the refresh indicator running; only a live reply ends
				// it.
				if (!request.isPreCache()) {
					mListView.onRefreshComplete();
				}

			}
		});

	}

	/**
	 * Sent after either order path succeeds; it carries no extras.
	 */
	private void broadcastOrderAdd() {
		Intent intent = new Intent("NOTIFICATION_ORDER_ADD");
		sendBroadcast(intent);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// Only the dialog-backed order shows an alert; failures of the silent order and of the
		// refresh just end the refresh indicator.
		if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
			dismissLoadingDialog();
            showAlertDialog("提示", "定单生成异常，请稍后重试");
		} else {
			PFLessonDetailActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					mListView.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Set by the one-time tip in onMeet or by the receiver when the teacher's number is dialed;
	 * once true, onMeet skips the tip and orders directly.
	 */
	private boolean dialed = false;

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadContacts();
	}

	@Override
	public void onMeet() {
		// Example: the first tap with tips enabled and a known teacher phone shows the reminder
		// and turns tips off, and the next tap reaches orderWithCourseIdAndRmb. With no data at
		// all, the last branch shows the error toast.
		if (AccountInfoManager.sharedManager().isActivityTips(TAG) && !dialed && teacher != null && !TextUtils.isEmpty(teacher.phone)) {
			dialed = true;
			AccountInfoManager.sharedManager().saveActivityTips(false, TAG);
			showAlertDialog("提示", "联系老师能更好的沟通,增加约课成功率哦!");
		} else if (data != null) {
			orderWithCourseIdAndRmb(lessonId, Float.valueOf(data.price));
		} else {
			showCustomToast("请求失败，请稍后重试");
		}


	}

	@Override
	public void onPhone() {
			phone();
	}

	/**
	 * Sends the same POST body as orderWithCourseIdAndRmb, but with no loading dialog, under
	 * fourthRequestTag, and with the bean's price value as it is rather than a float.
	 */
	public void onMeetSilently() {
		if (data != null) {
			if (!AccountInfoManager.sharedManager().isUserLogined()){
				startActivity(PFPhoneLoginActivity.class);
			}else {
				try {
					String controllerUrl = PFInterface.courseTradeOrderUrl();
					JSONObject subsData = new JSONObject();
					subsData.put("courseId", lessonId);
					subsData.put("price", data.price);
					subsData.put("userId", AccountInfoManager.sharedManager().loginUserId());
					putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, controllerUrl, subsData.toString(), "fourthRequestTag",
							this));
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Without a login it opens phone login instead of posting. The loading dialog shown here is
	 * dismissed in onRequestSuccess or in onRequestFailed for loadRequestTag.
	 */
	public void orderWithCourseIdAndRmb(int cid, float rmb){
		if (!AccountInfoManager.sharedManager().isUserLogined()){
			startActivity(PFPhoneLoginActivity.class);
		}else {
			showLoadingDialog("提交中,请稍后...");
			try {
				String controllerUrl = PFInterface.courseTradeOrderUrl();
				JSONObject subsData = new JSONObject();
				subsData.put("courseId", cid);
				subsData.put("price", rmb);
				subsData.put("userId", AccountInfoManager.sharedManager().loginUserId());
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, controllerUrl, subsData.toString(), "loadRequestTag",
						this));
			} catch (Exception e) {
			}

		}
	}

	/**
	 * ACTION_CALL places the call directly; the outgoing-call broadcast it raises is what
	 * PhoneStateBroadCastReceiver checks against teacher.phone.
	 */
	private void phone() {
		if (!AccountInfoManager.sharedManager().isUserLogined()){
			startActivity(PFPhoneLoginActivity.class);
		}else {
			String phoneNumber = null ;

			if (teacher != null) {
				phoneNumber = teacher.phone;
			}

			if (phoneNumber != null) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			} else {
				showCustomToast("请求失败，请稍后重试");
			}
		}

	}

	/**
	 * Listens only for outgoing calls and turns a call to this lesson's teacher into a booking
	 * through onMeetSilently.
	 */
	public class PhoneStateBroadCastReceiver extends BroadcastReceiver  {

		private static final String TAG = "PhoneStateBroadCastReceiver";

		private boolean mIncomingFlag = false;
		private String mIncomingNumber = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.intent.action.NEW_OUTGOING_CALL")) {
				// 如果是拨打电话

				mIncomingFlag = false;
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				Log.i(TAG, "call OUT:" + phoneNumber);
				
				// The numbers must match as text, ignoring letter case, so the dialed number has
				// to appear exactly as stored in teacher.phone.
				if (phoneNumber != null && teacher != null && phoneNumber.equalsIgnoreCase(teacher.phone)) {
					dialed = true;
					onMeetSilently();
				}
			}
		}
	}

}
