/*
 * Shows the logged-in user's balance and recharge choices, and starts a payment for a picked
 * amount. After a delay set in initEvents, a refresh sends two GET requests. The teacher-summary
 * reply, handled in its own callback, shows the teacher buttons and sets the header's right-button
 * text. The item reply, handled by this activity's onRequestSuccess, fills the tag list and
 * decides whether a custom-amount field appears. A tag tap or the confirm button opens a
 * payment-method dialog, and the PFPayer result comes back to onPayFailed or onPaySeccuss. The
 * balance text is redrawn by freshData at start and whenever PropertyReveiver gets its broadcast.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFPayer;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFMoneyActivity extends BaseActivity implements 
			PFHeader.PFHeaderListener, 
			PullToRefreshBase.OnRefreshListener, 
			RoboSpiceInterface, 
			View.OnClickListener, 
			TagListView.OnTagClickListener,
			PFPayer.PayerListener{
	
	private static final String TAG = "PFMoneyActivity";
	
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private MoneyDetailAdapter mAdapter;
	private Button history, encash;
	private TagListView tagListView;
	/**
	 * Parsed from the "rmbUnit" object of the item reply and null until that reply arrives;
	 * onMoneyButton writes the entered amount into its quantity.
	 */
	private PFInsertCoinActivity.Bean rmbUnit = null;
	
	private TextView banance;
	
	private View money_input_layout,layout_tag,layout_tag_title ;
	
	private EditText moneyInput = null;
	/**
	 * Holds the recharge items from "rmbs"; onTagClick uses a tag's id as the index into
	 * dataArray.
	 */
	private PFPage<PFInsertCoinActivity.Bean> mPage;
	private Button moneyButton=null;
	private PropertyReveiver mReveiver;
	private InputMethodManager manager;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfmoney);

		mPage = new PFPage<PFInsertCoinActivity.Bean>();
		
		initViews();
		initEvents();
		
		mReveiver = new PropertyReveiver();
		// Registered here and unregistered in onDestroy, so the two calls must stay paired over
		// the activity's life.
		this.registerReceiver(mReveiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReveiver);
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.setDefaultTitle("余额", "");
		mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);
		
		// The adapter reports no rows, so the balance, buttons, tags and amount input all live in
		// this list header.
		View head = getLayoutInflater().inflate(R.layout.common_banance_datail_head, null);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(layoutParams);
		mListView.getRefreshableView().addHeaderView(head);
		encash = (Button)head.findViewById(R.id.price_tail);
		// Both teacher buttons start hidden; encash's visibility is later read by onRightClicked
		// as the teacher flag.
		encash.setVisibility(View.GONE);
		history = (Button)head.findViewById(R.id.money_tail);
		history.setVisibility(View.GONE);
		layout_tag=head.findViewById(R.id.layout_tag);
		layout_tag_title=head.findViewById(R.id.layout_tag_title);
		banance = (TextView)head.findViewById(R.id.price_content);
		tagListView = (TagListView)head.findViewById(R.id.flowView);
		tagListView.setTagViewLayoutRes(R.layout.common_recharge_item_layout);
		tagListView.setTagViewBackgroundRes(R.drawable.selector_comment_button_recharge);
		// Needs banance, which is looked up just above.
		this.freshData();
		money_input_layout = head.findViewById(R.id.money_input);
		
		// These two views are found in the activity layout, not in the inflated header.
		moneyInput = (EditText)findViewById(R.id.money_edit);
		// Digits only, so the text read in onMoneyButton has no sign or decimal point.
		moneyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		moneyButton = (Button)findViewById(R.id.money_confirm_button);
		moneyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onMoneyButton();
			}
		});
	}
	
	private void freshData(){
		// With two minimum fraction digits, 1234.5 formats as "1,234.50"; the space is added in
		// front, giving " 1,234.50".
		DecimalFormat mDecimalFormat=new DecimalFormat("#,###,###,###,###.##");//格式化设置  
		mDecimalFormat.setMinimumFractionDigits(2);
		String result = mDecimalFormat.format(AccountInfoManager.sharedManager().userPropertyRMB());
		String content = " "+result;
		banance.setText(content);
	}
	
	@Override
	protected void initEvents() {
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mAdapter = new MoneyDetailAdapter();
		mListView.setAdapter(mAdapter);
		mHeaderLayout.setListener(this);
		mListView.setOnRefreshListener(this);
		encash.setOnClickListener(this);
		history.setOnClickListener(this);
		tagListView.setOnTagClickListener(this);
		
		// The Handler is made on the main thread during onCreate, so the first load runs there
		// once AppConstants.LIST_DELAY_LOAD_TIME has passed.
		new Handler().postDelayed(new Runnable(){  
		    public void run() {  
		    	mListView.setRefreshing();
		    	// the served PullToRefresh does not call the refresh listener from setRefreshing
		    	onRefresh(mListView);
		    }  
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}
	
	//判断是否是老师，老师显示列表
	private void loadTeahSumary() {
		// The URL is built from the logged-in user's id.
		String url = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
		// This request has its own callback, so its reply never reaches the activity's
		// onRequestSuccess; it also never ends the pull-to-refresh, which is left to the item
		// request.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String subText, String url) {		
				try {
					JSONObject object = new JSONObject(subText);
					int errorCode = object.optInt("errorCode");
					if (errorCode == 0) {
						// A present, non-null "teacher" key marks a teacher. Both branches show
						// the right button with different text; a non-zero errorCode or a failed
						// request leaves the header unchanged.
						if (!object.isNull("teacher")) {							// 是老师
							encash.setVisibility(View.VISIBLE);
							history.setVisibility(View.VISIBLE);
							mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
							mHeaderLayout.getmRightBtn().setText("提现记录");
						} else {
							mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
							mHeaderLayout.getmRightBtn().setText("余额账单");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String url) {
				
			}
		}));
	}
	
	private void loadContacts() {
		String url = PFInterface.itemRmbUrl();
		// Passes this activity as the callback, so the reply is handled in onRequestSuccess under
		// the tag "freshRequestTag".
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {		
		// GONE means the teacher summary has not marked the user as a teacher, including before
		// its reply arrives.
		if (encash.getVisibility() == View.GONE) {
			startActivity(PFChashTradesActivity.class);
		} else  {
			startActivity(PFEnchashmentHistoryActivity.class);
		}  
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		//刷新
		loadTeahSumary();
		loadContacts();
	}
	
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String subText, String url) {
		try {
			JSONObject object = new JSONObject(subText);
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				// A zero errorCode with any other tag falls through without ending the refresh.
				if (request.getTag().equalsIgnoreCase("freshRequestTag")){
					Log.i(TAG, "size = "+subText);
					if(!object.isNull("rmbs")){
						layout_tag.setVisibility(View.VISIBLE);
						layout_tag_title.setVisibility(View.VISIBLE);
						Gson gson =new Gson();
						// Gson maps the "rmbs" array into a list of Beans, which replaces the page
						// data.
						final ArrayList<PFInsertCoinActivity.Bean> list = gson.fromJson(object.optJSONArray("rmbs").toString(), new TypeToken<List<PFInsertCoinActivity.Bean>>() {}.getType());
						mPage.dataArray = list;
						mPage.step(0L);
						mAdapter.notifyDataSetChanged();
						
						//启动线程读取文字
						new Thread(new Runnable() {
							@Override
							public void run() {
								StringBuilder sb = new StringBuilder("");
								for (int i = 0; i < list.size(); i++) {
									sb.append(list.get(i).title);
									sb.append(" ");
								}						
								// trim drops the trailing space added after the last title.
								final String content = sb.toString().trim();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tagListView.setString(content, " ");
									}
								});
							}
						}).start();
						
						}
					if(!object.isNull("rmbUnit")){
						Gson gson =new Gson();
						rmbUnit = gson.fromJson(object.optString("rmbUnit").toString(), new TypeToken<PFInsertCoinActivity.Bean>() {}.getType());
						// The unit price is read as a float: "1" or "1.0" shows the custom-amount
						// field, while "0.5" hides it.
						if(Float.valueOf(rmbUnit.rmb).floatValue()==1){
							money_input_layout.setVisibility(View.VISIBLE);
						}else {
							money_input_layout.setVisibility(View.GONE);
						}
					}
					// A pre-cache delivery leaves the spinner running; only the later non-cached
					// reply ends it.
					if (!request.isPreCache()) {
						mListView.onRefreshComplete();						
					}
				}
			}else{
				Log.i(TAG, "errorDetail");
				mListView.onRefreshComplete();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		mListView.onRefreshComplete();
	}
	
	/**
	 * getCount is always 0, so notifyDataSetChanged only redraws the list around its header.
	 */
	private class MoneyDetailAdapter extends BaseAdapter{
		//可扩展的type
		int TYPE_COUNT = 2;
		int TYPE_PRICE = 0;
		int TYPE_CONTENT = 1;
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


	@Override
	public void onClick(View view) {
		// These ids belong to the two header buttons wired in initEvents.
		switch (view.getId()) {
		case R.id.price_tail:
				startActivity(PFEnchashmentActivity.class);				
			break;
		case R.id.money_tail:
				startActivity(PFChashTradesActivity.class);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onTagClick(TagView tagView, final Tag tag) {
		// One payment option by default; pay mode 10 adds a second, and dialog position 0 or 1
		// picks the payer class below.
		int icons[] = new int[]{R.drawable.ico_pay_alipay_hd};
		String[] titles = new String[]{"支付宝"};	
		if (AccountInfoManager.sharedManager().getPayMode() == 10){
			icons = new int[]{R.drawable.ico_pay_alipay_hd,R.drawable.ico_pay_wechat_hd};
			titles = new String[]{"支付宝","微信"};
		}
		showDialog(icons, titles, 2, android.view.Gravity.CENTER, R.layout.header_pay,0,new OnItemClickListener() {
			@Override
			public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
				PFPayer mPlayer = null;
				switch (position) {
				case 0:
					// The tag's id indexes the item list, so tag 2 pays for
					// mPage.dataArray.get(2).
					mPlayer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, mPage.dataArray.get(tag.getId()));
					break;
				case 1:
					mPlayer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this,  mPage.dataArray.get(tag.getId()));
					break;
				default:
					break;
				}
				// The dialog closes before payment starts; because the listener is this activity,
				// the result arrives in onPayFailed or onPaySeccuss.
				dialog.dismiss();
				mPlayer.setListener(PFMoneyActivity.this);
				mPlayer.startPay();
			}
		});	
	}

	private void onMoneyButton() {
		// Empty input does nothing, and the keyboard stays open.
		if (!TextUtils.isEmpty(moneyInput.getText().toString())) {
			// "0" fails the positive check and shows the alert; "05" parses to 5 and passes.
			int count = Integer.valueOf(moneyInput.getText().toString());
			if (count > 0) {
				// The raw text is stored, so "05" becomes the quantity as typed. The same shared
				// rmbUnit is then paid for.
				rmbUnit.quantity = moneyInput.getText().toString();
				int icons[] = new int[]{R.drawable.ico_pay_alipay_hd};
				String[] titles = new String[]{"支付宝"};	
				if (AccountInfoManager.sharedManager().getPayMode() == 10){
					icons = new int[]{R.drawable.ico_pay_alipay_hd,R.drawable.ico_pay_wechat_hd};
					titles = new String[]{"支付宝","微信"};
				}
				showDialog(icons, titles, 2, android.view.Gravity.CENTER, R.layout.header_pay,0,new OnItemClickListener() {
					@Override
					public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
						PFPayer mPlayer = null;
						switch (position) {
						case 0:
							mPlayer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, rmbUnit);
							break;
						case 1:
							mPlayer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this, rmbUnit);
							break;
						default:
							break;
						}
						dialog.dismiss();
						mPlayer.setListener(PFMoneyActivity.this);
						mPlayer.startPay();
					}
				});	
			}else{
				showAlertDialog("提示", "请输入正确的金额");
			}
			// Runs for positive and non-positive amounts alike.
			hideKeyboard();
		}
	}
	@Override
	public void onPayFailed(PFPayer payer, Error error) {
		// Uses the error's message when one is given, otherwise a fixed failure text.
		showAlertDialog("充值结果", error != null?error.getMessage():"失败！");
	}
	@Override
	public void onPaySeccuss(PFPayer payer) {
		showAlertDialog("充值结果", "成功！");
		// The balance label itself is redrawn only by freshData, which runs from initViews and
		// PropertyReveiver.
		AccountInfoManager.sharedManager().reloadUserProperty();
	}
	
	/**
	 * Returns true only when the input method reports it hid the keyboard; returns false if the
	 * window's soft-input state is already hidden or nothing has focus.
	 */
	private boolean hideKeyboard() {
		final Window win = this.getWindow();
		if (win.getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			return false;
		}
		if (this.getCurrentFocus() != null) {
			return manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}
	
	/**
	 * On the "NOTIFICATION_PROPERTY_SUC" broadcast, it redraws the balance text from
	 * AccountInfoManager.
	 */
	class PropertyReveiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			freshData();
		}
	}
	
}
