/*
 * Builds the settings screen as a list of rows read from a string array and sends each tapped row
 * to its action. Actions include phone binding, password change, call-price choice, blacklist, a
 * support email, the app-store page and logout. SettingAdapter draws each row's subtitle from
 * AccountInfoManager on every bind. onResume and a successful price change both call
 * notifyDataSetChanged, so the bound phone and the price shown stay current. A price change is a
 * chain: selectPrice opens an action sheet, modifyPrice posts the new value, and only a reply with
 * errorCode 0 saves it locally.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFBlackListActivity;
import com.jalritec.ychmusic.activity2.PFModifyPasswordActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener{

	private PullToRefreshListView mListView;
	private SettingAdapter mAdapter;
	private PFHeader mHeaderLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter);
		initViews();
		initEvents();
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
	    // Rebuilds every row on return, so the phone-binding and price subtitles reflect changes
	    // made on the screens this one opened.
	    mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
	    
	    mHeaderLayout.setDefaultTitle("设置","");
	    mHeaderLayout.setListener(this);
	    
	    mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
	    // Pull-to-refresh is switched off; the control is used only as a plain list.
	    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	protected void initEvents() {
		mAdapter = new SettingAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One is subtracted so that the first adapter row lands on case 0, matching the positions
		// getView uses. There is no case 6 because isEnabled makes the version row unclickable.
		switch(position - 1){
		case 0:
			String num = AccountInfoManager.sharedManager().loginUserPhoneNum();
			Intent intent;
			// An empty or null phone number means nothing is bound, so the bind screen opens;
			// otherwise the unbind screen opens.
			if(TextUtils.isEmpty(num))
				intent = new Intent(this,PFBindPhoneActivity.class);
			else
				intent = new Intent(this,PFUnbindPhoneActivity.class);
			startActivity(intent);
			break;
		case 1:
			startActivity(PFModifyPasswordActivity.class);
			break;
		case 2:
			// 选择价格
			selectPrice();
			break;
		case 3:
			// 黑名单
			startActivity(PFBlackListActivity.class);
			break;
		case 4:
			// 发邮件给系统开发者
			Intent email = new Intent(Intent.ACTION_SEND);  
			String[] emailReciver = new String[]{"support@mail.example"};
			String emailSubject = "示例科技";
			String nickname = String.format("昵称:%s", AccountInfoManager.sharedManager().loginUserNickname());
			String from = String.format("客户端:%s", getPackageName());
			String fromVersion = String.format("客户端版本号:%s", MusicApplication.shareInstance().getVersion());
			String device = String.format("设备型号:%s", MusicApplication.shareInstance().getUser_Agent());
			// The empty divs leave blank lines at the top for the user to type in. Below the
			// dashed separator sit nickname, package name, app version and device user agent, one
			// per line.
			String emailBody =  "<div><br></div><div><br></div><div><div>------------------</div><div><div></div><div>"+
					            nickname + "</div><div>"+from + "</div><div>"+fromVersion+"</div><div>"+device+"</div>";
			
			email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);  
			//设置邮件默认标题  
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			//设置要默认发送的内容   
			email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
			//设置邮件文本内容类型  
			email.setType("message/rfc822");
			// 让用户选择发送邮件的应用
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			break;
		case 5:
			// 跳转应用市场
			Uri uri = Uri.parse("market://details?id=" + getPackageName());  
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	        // Opens the store page for this package; the chooser lets the user pick which app
	        // handles the market URI.
	        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        startActivity(Intent.createChooser(it, "安装应用"));
			break;
		// Logout is case 7, so it is the last, red row only when the string array has eight
		// entries.
		case 7:
			// Account data is cleared before the broadcast, so listeners reacting to
			// NOTIFICATION_USER_LOG_OUT already see a logged-out state.
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			Intent rstIntent=new Intent("NOTIFICATION_USER_LOG_OUT"); 
			sendBroadcast(rstIntent); 
			intent = new Intent(this,MainActivity.class);
			// CLEAR_TOP removes activities stacked above an existing MainActivity; the "logout"
			// action and userAction extra tell it why it was opened.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("logout");
			intent.putExtra("userAction", "logout");
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		
	}
	
	/**
	 * Row count and titles come only from R.array.setting_item_string. Special rows are found by
	 * fixed index (0 phone, 2 price) or by distance from the end (last is logout, second-to-last
	 * is version).
	 */
	class SettingAdapter extends BaseAdapter 
	{
		LayoutInflater mInflater;
		String[] itemsString;
		
		public SettingAdapter()
		{
			itemsString = getResources().getStringArray(R.array.setting_item_string);
			mInflater = LayoutInflater.from(getApplicationContext());
		}
		
		@Override
		public int getCount() {
			return itemsString.length;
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
		public boolean isEnabled(int position)
		{
			// Disables only the second-to-last row, the version display, so tapping it does
			// nothing.
			return position != getCount() - 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SettingItemHolder holder;
			// Recycled rows reuse the holder stored in their tag; a view without a tag is inflated
			// fresh.
			if(convertView != null && convertView.getTag() != null)
				holder = (SettingItemHolder) convertView.getTag();
			else
			{
				convertView = mInflater.inflate(R.layout.list_item_personal,null);
				holder = new SettingItemHolder();
				convertView.setTag(holder);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
			}
			// Color, arrow and subtitle are reset on every bind because a recycled view may still
			// show another row's red text, hidden arrow or subtitle.
			holder.title.setText(itemsString[position]);
			holder.title.setTextColor(getResources().getColor(R.color.black_deep));
			holder.arrow.setVisibility(View.VISIBLE);
			holder.subTitle.setVisibility(View.GONE);
			
			if(position == 0) {
				holder.subTitle.setVisibility(View.VISIBLE);
				String num = AccountInfoManager.sharedManager().loginUserPhoneNum();
				if(TextUtils.isEmpty(num)){
					holder.subTitle.setText("未绑定");
					holder.subTitle.setTextColor(getResources().getColor(R.color.state_red));
				}else{
					// A bound number is shown after the label in the form returned by
					// PFUnbindPhoneActivity.getHidePhoneNum.
					holder.subTitle.setText("已绑定 " + PFUnbindPhoneActivity.getHidePhoneNum(num));
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
				}				
			}else if(position == 2){
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.subTitle.setTextColor(getResources().getColor(R.color.black_deep));
				float price = AccountInfoManager.sharedManager().userPropertyCallPrice();
				// %.0f rounds to a whole number, so 1.0 shows as "1约豆/分钟"; any price of zero or
				// below is replaced by "免费".
				String string_price = String.format("%.0f约豆/分钟",price);
				if(price <= 0)
					string_price = "免费";
				holder.subTitle.setText(string_price);
			}else if(position == getCount() - 1){
				holder.title.setTextColor(getResources().getColor(R.color.state_red));
				holder.arrow.setVisibility(View.GONE);
			}else if(position == getCount() - 2){
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.subTitle.setText("v" + MusicApplication.shareInstance().getVersion());
				holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
				holder.arrow.setVisibility(View.GONE);
			}
			
			// Top padding on rows 2, 4 and the last row adds gaps between groups of rows; every
			// other row has its padding reset, since a recycled view may still carry the gap.
			if(position == 2 || position == 4 || position == getCount() - 1)
				convertView.setPadding(0, (int)getResources().getDimension(R.dimen.list_empty_cell), 0, 0);
			else
				convertView.setPadding(0, 0, 0, 0);
			
			return convertView;
		}
	}
	
	class SettingItemHolder
	{
		ImageView arrow;
		TextView title;
		TextView subTitle;
	}
	
	/************************************************
	 *             修改价格
	 ************************************************/
	private void selectPrice(){
	    // The theme is applied before the sheet is built so that the sheet takes the iOS-style
	    // look.
	    setTheme(R.style.ActionSheetStyleIOS7);
	    ActionSheet.createBuilder(this, getSupportFragmentManager())
	        .setCancelButtonTitle("取消")
	        .setOtherButtonTitles("1约豆/分钟", "免费")
	        .setCancelableOnTouchOutside(true)
	        .setListener(new ActionSheet.ActionSheetListener() {
	 
	            @Override
	            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	            }
	 
	            @Override
	            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
	            	// Button 0 sets a price of 1 per minute and button 1 sets free (0); cancelling
	            	// or dismissing changes nothing.
	            	switch(index){
	            	case 0:
	            		modifyPrice(1);
	            		break;
	            	case 1:
	            		modifyPrice(0);
	            		break;
	            	}
	            }
	        }).show();
	}
	
	private void modifyPrice(final int price){
		// The int is widened to float for the comparison with the stored price, so choosing the
		// price already set sends no request.
		if(price == AccountInfoManager.sharedManager().userPropertyCallPrice()){
    		return;
    	}
    	String url = PFInterface.userModifyPropertyUrl();
    	// Without a login there is no user id to send, so the login screen opens instead of a
    	// request.
    	if (!AccountInfoManager.sharedManager().isUserLogined()) {
    		startActivity(PFPhoneLoginActivity.class);
		}
    	else {
    		String data = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				jsonObject.put("callPrice", price);
				data = jsonObject.toString();
			} catch (Exception e) {
				
			}
			
			// An empty string here means JSON building failed, so no request is sent.
			if(data.equals(""))
				return;
			
            // 修改价格
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFSettingActivity.this, url, data, "like", new RoboSpiceInterface() {
				
				@Override
				public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
					try {
						JSONObject jsonObject2 = new JSONObject(msg);
						// optInt returns 0 when errorCode is absent, so such a reply is treated as
						// success.
						int errorCode = jsonObject2.optInt("errorCode");
						if(errorCode==0){
							// 成功
							showCustomToast("成功");
							// The price is saved locally only after the server accepts it; the
							// refresh then shows the new subtitle.
							AccountInfoManager.sharedManager().saveUserPropertyCallPrice(price);
							mAdapter.notifyDataSetChanged();
						}
						else{
							// 失败
							showCustomToast("失败");
						}
					} catch (JSONException e) {
						showCustomToast("失败");
					}
				}
				
				@Override
				public void onRequestFailed(RoboSpiceInstance request, String url) {
					showCustomToast("失败");
				}
			}));
    		
    	}
	}

}
