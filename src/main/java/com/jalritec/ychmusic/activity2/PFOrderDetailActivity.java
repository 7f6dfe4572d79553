/*
 * Shows one course order and lets the signed-in teacher or student act on it. The order bean comes
 * from the intent or from a GET on the order-info endpoint; freshData fills the list header from
 * it, and a one-row adapter picks a status panel from orderStatus and the viewer's role. Each
 * action (remark, accept, grade, pay, renew, cancel) posts JSON under its own request tag, and
 * onRequestSuccess dispatches on that tag, sets orderStatus locally, broadcasts the change and
 * refetches. While an order awaits acceptance, a Timer sends a tick each second to handler, which
 * counts down hour, minute and second on the main thread.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OrderRemarkEditCell;
import com.jalritec.common.OrderStyleCell;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PFOrderDetailActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener {
	private static final String TAG = "PFOrderDetailActivity";
	/**
	 * Extra key for the parcelable order bean; also reused as the extra key in the status-change
	 * broadcast.
	 */
	public static final String INTENT_PARAM_OREDER = "INTENT_PARAM_ORDER";
	/**
	 * Extra key for the order id; loadContacts builds its URL from the id stored under this key.
	 */
	public static final String INTENT_PARAM_OREDER_ID = "INTENT_PARAM_ORDER_ID";
	/**
	 * The order being shown; null until a bean arrives from the intent or a fetch. isTeacher,
	 * freshData, the adapter and every action method read it.
	 */
	PFOrderActivity.Bean data;
	/**
	 * Order id for the detail fetch; stays 0 when the intent carries no id extra.
	 */
	int orderId;

	// / 相关控件
	private PullToRefreshListView mListView;
	private PFHeader mHeaderLayout;
	private OrderDetailAdapter mAdapter;

	private OrderStyleCell addressCell;
	private OrderRemarkEditCell remarkEditCell;
	private OrderStyleCell remarkCell;

	private OrderUserCell userCell;

	private EmojiTextView title;
	private TextView price;

	/**
	 * Status derived from data.status in freshData and overwritten locally after actions; while
	 * null the adapter reports zero rows.
	 */
	private PFOrderStatus orderStatus;
	
	/**
	 * Set to at least two integer digits in onCreate so the countdown prints 5 as "05".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat();

	/**
	 * Builds the intent for an already loaded order: the bean lets the header fill before any
	 * fetch, and its string id is parsed to an int for the refetch.
	 */
	public static Intent createActivity(Context context, PFOrderActivity.Bean data) {
		Intent intent = new Intent();
		intent.setClass(context, PFOrderDetailActivity.class);
		intent.putExtra(INTENT_PARAM_OREDER, data);
		intent.putExtra(INTENT_PARAM_OREDER_ID, Integer.valueOf(data.id));
		return intent;
	}

	/**
	 * Builds an intent carrying only the given id under the order-id key; the screen then stays
	 * empty until loadContacts returns the order.
	 */
	public static Intent createActivity(Context context, int lessonId) {
		Intent intent = new Intent();
		intent.setClass(context, PFOrderDetailActivity.class);
		intent.putExtra(INTENT_PARAM_OREDER_ID, lessonId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any tick, since handler formats each countdown part through this
		// formatter.
		mDecimalFormat.setMinimumIntegerDigits(2);
		Intent data = getIntent();
		// Extras are read before initViews because initViews calls freshData, which needs data
		// already set.
		if (data.hasExtra(INTENT_PARAM_OREDER)) {
			this.data = (PFOrderActivity.Bean) data
					.getParcelableExtra(INTENT_PARAM_OREDER);
			this.orderId = data.getIntExtra(INTENT_PARAM_OREDER_ID, 0);
		} else if (data.hasExtra(INTENT_PARAM_OREDER_ID)) {
			this.orderId = data.getIntExtra(INTENT_PARAM_OREDER_ID, 0);
		}
		// Views are bound here, and list events are wired in initEvents only after initViews has
		// created mListView.
		setContentView(R.layout.activity_pforder_detail);
		initViews();
		initEvents();
	}

	/**
	 * Stopping the timer keeps ticks from reaching the handler after the screen is gone. The
	 * countdown fields are also reset.
	 */
	@Override
	protected void onDestroy() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(timerTask != null){
			timerTask = null;
		}
		hour = -1;
		minute = -1;
		second = -1;
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		// Cancel button starts hidden; freshData shows it only for a student viewing a cancelable
		// order.
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.getmRightBtn().setText("取消订单");
		mHeaderLayout.setDefaultTitle("订单详情", "");
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// 订单详情界面
		View head = getLayoutInflater().inflate(
				R.layout.common_order_datail_head, null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(params);
		// The order summary is a non-selectable list header, so it scrolls with the status row the
		// adapter adds below it.
		mListView.getRefreshableView().addHeaderView(head, null, false);
		addressCell = (OrderStyleCell) head.findViewById(R.id.address);
		remarkEditCell = (OrderRemarkEditCell) head.findViewById(R.id.remark2);
		remarkCell = (OrderStyleCell) head.findViewById(R.id.remark1);
		// The read-only remark cell shows the other party's message and offers no action.
		remarkCell.mButton.setVisibility(View.GONE);
		userCell = (OrderUserCell) head.findViewById(R.id.usercell);
		title = (EmojiTextView) head.findViewById(R.id.name);
		price = (TextView) head.findViewById(R.id.price_content);
		// Fills the header at once from an intent bean; with only an id, data is null and this
		// does nothing.
		freshData();
	}

	/**
	 * Parses teacher_id from the bean and compares it with the logged-in user id; false while data
	 * is null, so an unloaded order is treated as viewed by the student.
	 */
	private boolean isTeacher() {
		return data != null
				&& Integer.valueOf(data.teacher_id) == AccountInfoManager
						.sharedManager().loginUserId();
	}

	/**
	 * Copies the bean into the header views; a no-op while data is null. Runs on create, after
	 * each detail fetch and when the countdown reaches zero.
	 */
	private void freshData() {
		if (data != null) {
			orderStatus = PFOrderStatus.ValueOf(data.status);
			mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
			// Only the student may cancel, and only while the status reports itself cancelable.
			if (!isTeacher() && orderStatus.isCancelable()) {
				mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
			}

			// The user cell always shows the other party: a teacher sees the student, a student
			// sees the teacher, and the button opens that person's profile.
			if (isTeacher() && data.user != null) {
				userCell.mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(PersonalInfoActivity.createActivity(
								PFOrderDetailActivity.this,
								Integer.valueOf(data.user_id), data.user.nickname));
					}
				});
				userCell.setNickname(data.user.nickname);
				// Gender string "0" is passed as true; any other value as false.
				userCell.setAge(data.user.birthday, data.user.gender
						.equalsIgnoreCase("0"));
				userCell.setRating(   data.user.grade);
				userCell.setPortrat(Integer.valueOf(data.user.portrait));
				userCell.setButton("查看资料");
			} else if (!isTeacher() && data.teacher != null) {
				userCell.mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(PersonalInfoActivity.createActivity(
								PFOrderDetailActivity.this,
								Integer.valueOf(data.teacher_id), data.teacher.nickname));
					}
				});
				userCell.setNickname(data.teacher.nickname);
				userCell.setAge(data.teacher.birthday, data.teacher.gender
						.equalsIgnoreCase("0"));
				userCell.setRating(   data.teacher.grade);
				userCell.setPortrat(Integer.valueOf(data.teacher.portrait));
				userCell.setButton("查看资料");
			}

			// The address is set only when present, so an earlier text stays in place if a refresh
			// brings an empty address.
			if (data.teacher != null
					&& !TextUtils.isEmpty(data.teacher.address)) {
				addressCell.mContent.setText(data.teacher.address);
			}
			addressCell.mTitle.setText("上课地点");
			addressCell.mButton.setText("课程详情");
			addressCell.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(PFLessonDetailActivity.createActivity(
							PFOrderDetailActivity.this,
							Integer.valueOf(data.course_id), Integer.valueOf(data.teacher_id)));
				}
			});

			title.setText(data.course.title);
			price.setText(data.price);
			// 点评内容
			if (this.isTeacher()) {
				remarkCell.mTitle.setText("学生留言");
				if(!TextUtils.isEmpty(this.data.user_remark)){
					remarkCell.mContent.setText(data.user_remark);
					remarkCell.setVisibility(View.VISIBLE);
				}else{
					remarkCell.setVisibility(View.GONE);
				}
				
				// An existing own remark is loaded into the edit cell; an empty one hides the cell
				// only once the status says remarks are closed for this expiry.
				if (!TextUtils.isEmpty(this.data.teacher_remark)) {
					remarkEditCell.localRemark = data.teacher_remark;
					remarkEditCell.mContent.setText(data.teacher_remark);
				} else if (!orderStatus.isRemarkable(Long.valueOf(data.expire))) {
					remarkEditCell.setVisibility(View.GONE);
				}
			} else {
				remarkCell.mTitle.setText("老师留言");
				
				if(!TextUtils.isEmpty(this.data.teacher_remark)){
					remarkCell.mContent.setText(data.teacher_remark);
					remarkCell.setVisibility(View.VISIBLE);
				}else{
					remarkCell.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(this.data.user_remark)) {
					remarkEditCell.localRemark = data.user_remark;
					remarkEditCell.mContent.setText(data.user_remark);
				} else if (!orderStatus.isRemarkable(Long.valueOf(data.expire))) {
					remarkEditCell.setVisibility(View.GONE);
				}
			}
			// Editing is allowed only while isRemarkable holds for data.expire; otherwise the
			// field is locked and its hint cleared.
			remarkEditCell.mContent.setEnabled(orderStatus.isRemarkable(Long.valueOf(data.expire)));
			if (!orderStatus.isRemarkable(Long.valueOf(data.expire))) {
				remarkEditCell.mContent.setHint("");
			}
			// The send button is only narrowed here: once hidden it is never shown again by later
			// refreshes.
			if(remarkEditCell.mButton.getVisibility() == View.VISIBLE){
				remarkEditCell.mButton.setVisibility(orderStatus.isRemarkable(Long.valueOf(data.expire)) ? View.VISIBLE : View.GONE);
			}
			remarkEditCell.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the trimmed field text; an empty string is still posted.
					remarkWithText( remarkEditCell.mContent.getText().toString().trim());
				}
			});
		}
	}

	@Override
	protected void initEvents() {
		// 设置适配器
		mAdapter = new OrderDetailAdapter();
		// Adapter is attached before the first fetch, so getCount returns 0 until orderStatus is
		// known.
		mListView.setAdapter(mAdapter);
		// 设置监听器
		mHeaderLayout.setListener(this);
		mListView.setOnRefreshListener(this);
		// 延迟加载
		new Handler().postDelayed(new Runnable() {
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
		// Only a student may cancel, matching the visibility rule in freshData.
		if (!isTeacher()) {
			cancelOrder();
		}
	}

	/**
	 * 拉取订单详情
	 */
	private void loadContacts() {
		// GET of the order by orderId with tag "freshRequestTag"; onRequestSuccess matches that
		// tag to replace data.
		String url = PFInterface.courseTradeOrderInfo(orderId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "freshRequestTag",
				0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			final String msg, final String url) {
		// Callbacks may arrive off the main thread, so all view work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);
				try {
					JSONObject json = new JSONObject(msg);
					// optInt returns 0 when "errorCode" is absent, so a reply without that field
					// is handled as success.
					int errorcode = json.optInt("errorCode");
					if (errorcode == 0) {
						if (request.getTag().equalsIgnoreCase(
								"freshRequestTag")) {
							Gson gson = new Gson();
							// A null "courseTrade" leaves the current bean untouched; the row is
							// still redrawn.
							if (!json.isNull("courseTrade")) {
								data = gson.fromJson(
										json.optJSONObject("courseTrade")
												.toString(),
										PFOrderActivity.Bean.class);
								freshData();
							}
							mAdapter.notifyDataSetChanged();
						}else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
							// Each action reply shows the server's errorDetail if non-empty, else
							// a fixed success toast, then refetches so the header and row reflect
							// server state.
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("发送留言成功");
							}
							loadContacts();
						}else if (request.getTag().equalsIgnoreCase("acceptRequestTag")) {
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("订单已接收");
							}
							// Status is set before the refetch so the redraw switches panels at
							// once instead of waiting for the GET.
							orderStatus = PFOrderStatus.ACCEPTED;
							mAdapter.notifyDataSetChanged();
							loadContacts();
						}else if (request.getTag().equalsIgnoreCase("gradeRequestTag")) {
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("已评分");
							}
							// Only a student's grade sets FINISHED; a teacher keeps the current
							// status until the refetch.
							if(!isTeacher()){
								orderStatus = PFOrderStatus.FINISHED;
							}
							mAdapter.notifyDataSetChanged();
							loadContacts();
						}else if (request.getTag().equalsIgnoreCase("payRequestTag")) {
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("已支付");
							}
							orderStatus = PFOrderStatus.PAID;
							mAdapter.notifyDataSetChanged();
							loadContacts();
						}else if (request.getTag().equalsIgnoreCase("renewalRequestTag")) {
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("新订单已生成");
							}
							// Renewal announces the new order and opens a fresh detail screen for
							// the id in the reply; this screen stays on the back stack.
							broadcastOrderAdd();
							startActivity(createActivity(PFOrderDetailActivity.this, Integer.valueOf(json.optString("id"))));
						}else if (request.getTag().equalsIgnoreCase("cancelRequestTag")) {
							if (!json.isNull("errorDetail")
									&& !TextUtils.isEmpty(json
											.optString("errorDetail"))) {
								showCustomToast(json.optString("errorDetail"));
							} else {
								showCustomToast("订单已取消");
							}
							orderStatus = PFOrderStatus.CANCELED;
							mAdapter.notifyDataSetChanged();
							loadContacts();
						}
						// This runs after every successful response once an order is loaded, so the
						// broadcast carries the locally set status before the refetch returns.
						if (data != null && orderStatus != null) {
							// Writes the enum name back into the bean so the broadcast bean and
							// later freshData calls agree with the local status.
							data.status = orderStatus.getName();
							broadcastOrderSatusChange();
						}
					}else{
						Log.i(TAG, "errorDetail");
						// Errors other than code 5 go through onRequestFailed; code 5 ends
						// silently without a dialog.
						if (errorcode != 5) {
							onRequestFailed(request, url);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Pre-cached replies leave the refresh indicator running, since a real network
				// reply is still expected.
				if (!request.isPreCache()) {
					mListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Broadcasts the current bean and its parsed id under "NOTIFICATION_ORDER_CHANGED"; requires
	 * data to be non-null.
	 */
	private void broadcastOrderSatusChange(){
		Intent intent = new Intent("NOTIFICATION_ORDER_CHANGED");
		intent.putExtra(INTENT_PARAM_OREDER, data);
		intent.putExtra(INTENT_PARAM_OREDER_ID, Integer.valueOf(data.id));
		this.sendBroadcast(intent);
	}

	/**
	 * Broadcasts "NOTIFICATION_ORDER_ADD" with no extras after a renewal creates an order.
	 */
	private void broadcastOrderAdd(){
		Intent intent = new Intent("NOTIFICATION_ORDER_ADD");
		this.sendBroadcast(intent);
	}
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		dismissLoadingDialog();
		showAlertDialog("提示", "请求异常，请稍后重试");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadContacts();
	}

	/**
	 * Posts the own remark: key "teacherRemark" for a teacher, "userRemark" for a student. The
	 * local JSONObject shadows the field, hence this.data for the bean.
	 */
	public void remarkWithText(String text) {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradeRemarkUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			if (isTeacher()) {
				data.put("teacherRemark", text);
			} else {
				data.put("userRemark", text);
			}
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "loadRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Teacher action from the pending panel; the reply sets ACCEPTED locally.
	 */
	public void acceptOrder() {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradeAcceptUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "acceptRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the rating from the panel as teacherGrade or userGrade by role; the reply sets
	 * FINISHED only for a student.
	 */
	public void gradeOrder(int grade) {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradeGradeUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			if (isTeacher()) {
				data.put("teacherGrade", grade);
			} else {
				data.put("userGrade", grade);
			}
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "gradeRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Student payment; the rating travels in the same request as userGrade, and the reply sets
	 * PAID.
	 */
	public void payOrder(int grade) {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradePayUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			data.put("userGrade", grade);
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "payRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Asks the server for a new order based on this one; the reply carries the new id opened next.
	 */
	public void renewalOrder() {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradeRenewalUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "renewalRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Student cancellation, triggered from the header's right button; the reply sets CANCELED.
	 */
	public void cancelOrder() {
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.courseTradeCancelUrl();
			JSONObject data = new JSONObject();
			data.put("id", Integer.valueOf(this.data.id));
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), "cancelRequestTag",
					this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * View holders, one per status layout, stored as the row's tag so a rebind skips findViewById.
	 */
	class ApplyItemHolder {
		public TextView time;// 剩余时间
	}

	class ApplyTeacherItemHolder {
		Button button; // 接受
		TextView time; // 剩余时间
	}

	class AcceptItemHolder {
		public RatingBar ratingBar;
		public Button button; // 完成
		public TextView title;
		public TextView tips;
	}
	class FinishHolder {
		public RatingBar ratingBar1;
		public RatingBar ratingBar2;
		public Button button;
		public TextView labelOther;
		public TextView labelNone;
	}
	class CancelItemHolder {
		TextView title;
	}

	/**
	 * Adapter with exactly one row whose layout depends on orderStatus and role; six view types
	 * let ListView hand back a recycled row of the same layout.
	 */
	private class OrderDetailAdapter extends BaseAdapter {
		final int TYPE_COUNT = 6;
		final int TYPE_APPLY_USER = 0;// 待接单 - 学生
		final int TYPE_APPLY_TEACHER = 1;// 待接单 老师
		final int TYPE_ACCEPT = 2; // 准备上课
		final int TYPE_FINISH_OR_RENEW = 3; // 课程结束或生成新订单
		final int TYPE_CANCEL_OR_OUTOFTIME = 4; // 订单取消或过期
		final int TYPE_PAYED_NOT_GRADE = 5; // 已支付 - 未评分

		private final LayoutInflater mInflater;

		public OrderDetailAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		/**
		 * Maps status and role to a layout. Example: PAID with teacher_grade "0" seen by the
		 * teacher gives TYPE_PAYED_NOT_GRADE; with teacher_grade "4" it gives
		 * TYPE_FINISH_OR_RENEW.
		 */
		public int getItemViewType(int position) {
			int type = TYPE_CANCEL_OR_OUTOFTIME;
			switch (orderStatus) {
			case ORDER: {
				long now = PFSystemTime.sysTimeInterval();
				// An ORDER whose expiry is already before now shows the expired panel rather than
				// the accept or waiting panel.
				boolean ret = Long.valueOf(data.expire) < now ? true : false;
				if (ret) {
					type = TYPE_CANCEL_OR_OUTOFTIME;
				} else if (isTeacher()) {
					type = TYPE_APPLY_TEACHER;
				} else {
					type = TYPE_APPLY_USER;
				}
			}
				break;
			case ACCEPTED:
				type = TYPE_ACCEPT;
				// A teacher who has already graded an ACCEPTED order sees the finished panel; a
				// grade of "0" means not graded.
				if (isTeacher() && !data.teacher_grade.equals("0")) {
					type = TYPE_FINISH_OR_RENEW;
				} else {
					type = TYPE_ACCEPT;
				}
				break;
			case FINISHED:
				type = TYPE_FINISH_OR_RENEW;
				break;
			case PAID:
				if (isTeacher()) {
					type = (data.teacher_grade.equals("0") ? TYPE_PAYED_NOT_GRADE
							: TYPE_FINISH_OR_RENEW);

				} else {
					type = (data.user_grade.equals("0") ? TYPE_PAYED_NOT_GRADE
							: TYPE_FINISH_OR_RENEW);

				}
				break;
			case CANCELED:
				type = TYPE_CANCEL_OR_OUTOFTIME;
				break;
			case REJECTED:
				type = TYPE_CANCEL_OR_OUTOFTIME;
				break;
			}
			return type;
		}

		@Override
		public int getCount() {
			// Zero rows until a status exists, so getView never runs without data.
			return orderStatus != null ? 1 : 0;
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
			ApplyItemHolder applyItemHolder = null;
			ApplyTeacherItemHolder applyTeacherItemHolder = null;
			AcceptItemHolder acceptItemHolder = null;
			FinishHolder finishHolder = null;
			CancelItemHolder cancelItemHolder = null;
			int type = getItemViewType(position);
			// A view with no tag is inflated fresh; otherwise the holder is taken from the tag,
			// relying on ListView to return a view of the same type.
			if (convertView == null || convertView.getTag() == null) {
				switch (type) {
				case TYPE_APPLY_USER:
					convertView = mInflater.inflate(
							R.layout.order_status_apply_user, null);
					applyItemHolder = new ApplyItemHolder();
					applyItemHolder.time = (TextView) convertView
							.findViewById(R.id.status_time);
					convertView.setTag(applyItemHolder);
					break;
				case TYPE_APPLY_TEACHER:
					convertView = mInflater.inflate(
							R.layout.order_status_apply_teacher, null);
					applyTeacherItemHolder = new ApplyTeacherItemHolder();
					applyTeacherItemHolder.time = (TextView) convertView
							.findViewById(R.id.status_time);
					applyTeacherItemHolder.button = (Button) convertView
							.findViewById(R.id.button_sure);
					convertView.setTag(applyTeacherItemHolder);
					break;
				case TYPE_ACCEPT:
					convertView = mInflater.inflate(
							R.layout.order_status_accept, null);
					acceptItemHolder = new AcceptItemHolder();
					acceptItemHolder.ratingBar = (RatingBar) convertView
							.findViewById(R.id.room_ratingbar);
					acceptItemHolder.button = (Button) convertView
							.findViewById(R.id.button_sure);
					acceptItemHolder.title = (TextView) convertView
							.findViewById(R.id.status_title);
					acceptItemHolder.tips = (TextView) convertView
							.findViewById(R.id.status_tips);
					convertView.setTag(acceptItemHolder);
					break;
				case TYPE_FINISH_OR_RENEW:
					convertView = mInflater.inflate(
							R.layout.order_status_accept_finish, null);
					finishHolder = new FinishHolder();
					finishHolder.ratingBar1 = (RatingBar) convertView
							.findViewById(R.id.room_ratingbar1);
					finishHolder.ratingBar2 = (RatingBar) convertView
							.findViewById(R.id.room_ratingbar2);
					finishHolder.labelOther = (TextView) convertView.findViewById(R.id.label_other);
					finishHolder.labelNone = (TextView) convertView.findViewById(R.id.label_none);
					finishHolder.button = (Button) convertView
							.findViewById(R.id.button_sure);
					convertView.setTag(finishHolder);
					break;
				case TYPE_CANCEL_OR_OUTOFTIME:
					convertView = mInflater.inflate(
							R.layout.order_status_cancel, null);
					cancelItemHolder = new CancelItemHolder();
					cancelItemHolder.title = (TextView) convertView
							.findViewById(R.id.status_title);
					convertView.setTag(cancelItemHolder);
					break;
				case TYPE_PAYED_NOT_GRADE:
					convertView = mInflater.inflate(
							R.layout.order_status_accept, null);
					acceptItemHolder = new AcceptItemHolder();
					acceptItemHolder.ratingBar = (RatingBar) convertView
							.findViewById(R.id.room_ratingbar);
					acceptItemHolder.button = (Button) convertView
							.findViewById(R.id.button_sure);
					acceptItemHolder.title = (TextView) convertView
							.findViewById(R.id.status_title);
					convertView.setTag(acceptItemHolder);
					break;
				}
			} else {
				switch (type) {
				case TYPE_APPLY_USER:
					applyItemHolder = (ApplyItemHolder) convertView.getTag();
					break;
				case TYPE_APPLY_TEACHER:
					applyTeacherItemHolder = (ApplyTeacherItemHolder) convertView
							.getTag();
					break;
				case TYPE_ACCEPT:
					acceptItemHolder = (AcceptItemHolder) convertView.getTag();
					break;
				case TYPE_FINISH_OR_RENEW:
					finishHolder = (FinishHolder) convertView.getTag();
					break;
				case TYPE_CANCEL_OR_OUTOFTIME:
					cancelItemHolder = (CancelItemHolder) convertView.getTag();
					break;
				case TYPE_PAYED_NOT_GRADE:
					acceptItemHolder = (AcceptItemHolder) convertView.getTag();
					break;
				}
			}
			
			// 计算剩余时间
			long now = PFSystemTime.sysTimeInterval();
			// The divisions treat expire and now as seconds. Example: 3725 left gives hour 1,
			// minute 2, second 5. Every bind resets the countdown from the real expiry.
			long interval = Long.valueOf(data.expire)-now;
			hour = (int) (interval/3600);
			minute = (int) (interval/60%60);
			second = (int) (interval%60);
			switch (type) {
			case TYPE_APPLY_USER:
				// handler writes into whichever TextView was bound last.
				timeView = applyItemHolder.time;
				
				// A single timer per screen: the null check stops rebinding from adding timers,
				// and ticks start at once, then every 1000 ms.
				if(timerTask == null){
					timerTask = new TimerTask() {
						
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					};
					timer = new Timer();
					timer.schedule(timerTask,0,1*1000);
				}
				break;
			case TYPE_APPLY_TEACHER:
				timeView = applyTeacherItemHolder.time;
				if(timerTask == null){
					timerTask = new TimerTask() {
						
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					};
					timer = new Timer();
					timer.schedule(timerTask,0,1*1000);
				}
				applyTeacherItemHolder.button
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acceptOrder();
							}
						});
				break;
			case TYPE_ACCEPT:
				
				final AcceptItemHolder finalAcceptItemHolder = acceptItemHolder;
				// The action button stays disabled until the rating bar holds more than zero
				// stars, and the listener keeps it in step.
				acceptItemHolder.button.setEnabled(acceptItemHolder.ratingBar
						.getRating() > 0);
                
				acceptItemHolder.ratingBar
						.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

							@Override
							public void onRatingChanged(
									RatingBar ratingBar,
									float rating, boolean fromUser) {
								finalAcceptItemHolder.button
										.setEnabled(rating > 0);
							}
						});
				if (isTeacher()) {
					acceptItemHolder.button.setText("完成上课");
					acceptItemHolder.tips.setText("• 每次上课以后记得评星。");
				} else {
					acceptItemHolder.button.setText("确认支付");
					acceptItemHolder.tips.setText("• 每次上课以后记得评星。\n"
							+ "• 每次上课以后,您需要先“评星”,然后点击“确认支付”进行支付。");
				}
				acceptItemHolder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PFOrderDetailActivity.this.isTeacher()){
							// The teacher's button grades; the student's pays, sending the same
							// star count as the grade.
							gradeOrder((int) finalAcceptItemHolder.ratingBar.getRating() );
						}else{
							payOrder((int) finalAcceptItemHolder.ratingBar.getRating() );
						}
					}
				});
				break;
			case TYPE_FINISH_OR_RENEW:
				FinishHolder finishHolder2 = (FinishHolder) convertView.getTag();
				if(PFOrderDetailActivity.this.isTeacher()){
					// ratingBar2 shows the viewer's own grade, ratingBar1 the other party's; a
					// counterpart grade of "0" hides ratingBar1 and shows labelNone.
					finishHolder2.ratingBar2.setRating(Float.valueOf(data.teacher_grade));
					if(data.user_grade.equalsIgnoreCase("0")){
						finishHolder2.ratingBar1.setVisibility(View.GONE);
						finishHolder2.labelOther.setVisibility(View.GONE);
						finishHolder2.labelNone.setVisibility(View.VISIBLE);
					}else{
						finishHolder2.ratingBar1.setRating(Float.valueOf(data.user_grade));
						finishHolder2.ratingBar1.setVisibility(View.GONE);
						finishHolder2.ratingBar1.setVisibility(View.VISIBLE);
						finishHolder2.labelOther.setVisibility(View.VISIBLE);
						finishHolder2.labelNone.setVisibility(View.GONE);
					}
				}else{
					finishHolder2.ratingBar2.setRating(Float.valueOf(data.user_grade));
					if(data.teacher_grade.equalsIgnoreCase("0")){
						finishHolder2.ratingBar1.setVisibility(View.GONE);
						finishHolder2.labelOther.setVisibility(View.GONE);
						finishHolder2.labelNone.setVisibility(View.VISIBLE);
					}else{
						finishHolder2.ratingBar1.setRating(Float.valueOf(data.teacher_grade));
						finishHolder2.ratingBar1.setVisibility(View.VISIBLE);
						finishHolder2.labelOther.setVisibility(View.VISIBLE);
						finishHolder2.labelNone.setVisibility(View.GONE);
					}
				}
				// Only a student gets a renewal button.
				if(PFOrderDetailActivity.this.isTeacher()){
					finishHolder2.button.setVisibility(View.GONE);
				}else{
					finishHolder2.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							renewalOrder();
						}
					});
				}
				break;
			case TYPE_CANCEL_OR_OUTOFTIME:
				// REJECTED and an expired ORDER both read as expired; for the expired ORDER the
				// cancel button is also hidden.
				if (orderStatus == PFOrderStatus.REJECTED) {
					cancelItemHolder.title.setText("订单已过期");
				} else if (orderStatus == PFOrderStatus.CANCELED) {
					cancelItemHolder.title.setText("订单已取消");
				} else if (orderStatus == PFOrderStatus.ORDER) {
					cancelItemHolder.title.setText("订单已过期");
					mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
				}
				break;
			case TYPE_PAYED_NOT_GRADE:
				// Grading here always calls gradeOrder, which picks the grade key by role.
				acceptItemHolder.title.setText("已支付");
				acceptItemHolder.button.setText("评分");
				
				final AcceptItemHolder finalAcceptItemHolder2 = acceptItemHolder;
				acceptItemHolder.button.setEnabled(acceptItemHolder.ratingBar
						.getRating() > 0);
                
				acceptItemHolder.ratingBar
						.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

							@Override
							public void onRatingChanged(
									RatingBar ratingBar,
									float rating, boolean fromUser) {
								finalAcceptItemHolder2.button
										.setEnabled(rating > 0);
							}
						});
				acceptItemHolder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gradeOrder((int) finalAcceptItemHolder2.ratingBar.getRating() );
					}
				});
				break;
			}

			return convertView;
		}

	}
	/**
	 * Countdown target set by getView; handler writes each tick's text here.
	 */
	TextView timeView;
	
	/**
	 * Started by getView on a pending panel and cancelled when the countdown hits zero or the
	 * screen is destroyed.
	 */
	Timer timer;
	TimerTask timerTask;
	/**
	 * Each instance of this screen keeps its own countdown. getView
	 * recomputes it from the order's expiry each time the row is bound.
	 */
	int hour = -1;
	int minute = -1;
	int second = -1;
	/**
	 * Created during construction on the main thread, so each tick from the Timer thread is
	 * handled on that thread and may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			System.out.println("handle!");
			// At 0:00:00 it marks the row expired, reruns freshData so remark controls follow the
			// expired state, and stops the timer.
			if(hour == 0&&minute == 0&&second == 0){
				timeView.setText("过期!");
				timeView.setTextColor(getResources().getColor(R.color.black_light));
				freshData();
				if(timer != null){
					timer.cancel();
					timer = null;
				}
				if(timerTask != null){
					timerTask = null;
				}
				return;
			}
			// Borrows across units: 1:00:00 becomes 0:59:59, and 0:05:00 becomes 0:04:59.
			if(second == 0){
				second = 59;
				if(minute==0){
					minute = 59;
					hour--;
				}else{
					minute--;
				}
			}else{
				second--;
			}
			timeView.setText("剩余时间"+" "+mDecimalFormat.format(hour)+":"+mDecimalFormat.format(minute)+":"+mDecimalFormat.format(second));
		}
	};
}
