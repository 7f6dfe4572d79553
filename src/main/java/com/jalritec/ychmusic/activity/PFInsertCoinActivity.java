/*
 * Shows a pull-to-refresh, single-column list of purchasable coin items beside the user's current
 * coin count, and lets a logged-in user pay for one. Shortly after start, a delayed refresh calls
 * loadLists, which sends a tagged GET request. onRequestSuccess parses the response's items array
 * into Bean objects kept in mPage, which the adapter and item clicks read by position. Tapping an
 * item opens a payment-method dialog, builds a PFPayer for that item and reports the outcome
 * through onPayFailed or onPaySeccuss. A receiver registered in onCreate and unregistered in
 * onDestroy redraws the list and coin count when the property notification arrives.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.extras.HeaderGridView;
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
import com.jalritec.ychmusic.activity2.PFCoinTradesActivity;
import com.jalritec.ychmusic.activity2.PFRewardHistoryActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFInsertCoinActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener<HeaderGridView>, PFPayer.PayerListener{
	
	private static final String TAG = "PFContactsActivity";
	private ContactsAdapter mAdapter;
	private PullToRefreshGridView mListView;
	private TextView num;
	private PFHeader mHeaderLayout;
	private Button history;
	
	/**
	 * Gson fills these fields by name from each object of the items array. Every field is a
	 * string, so numeric values such as rmb are parsed only when a row is drawn.
	 */
	public static class Bean
	{
		public  String id;
		public  String coin;
		public  String point_redeem;
		public  String details;
		public  String rmb;
		public  String coin_redeem;
		public  String point;
		public  String quantity;
		public  String icon;
		public  String title;
	}
	
	/**
	 * Holds the current item list. It is replaced wholesale on each successful refresh, never
	 * appended to.
	 */
	private PFPage<Bean> mPage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insertcoin);		
		// Must be created before initEvents attaches the adapter, because getCount reads
		// mPage.dataArray as soon as the list queries it.
		mPage = new PFPage<Bean>();
		initViews();
		initEvents();
		
		// Stays registered for the activity's whole lifetime; the matching unregister is in
		// onDestroy.
		mReveiver = new PropertyReveiver();
		IntentFilter intentFilter = new IntentFilter("NOTIFICATION_PROPERTY_SUC");  
        registerReceiver(mReveiver, intentFilter); 
		
	}
	
	@Override  
    protected void onDestroy() {  
        unregisterReceiver(mReveiver);
        super.onDestroy();  
    } 

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setText("打赏记录");
		mHeaderLayout.setDefaultTitle("充值", "");
		mHeaderLayout.setListener(this);
		
		num = (TextView)findViewById(R.id.num);
		String buffer = String.format("%d", AccountInfoManager.sharedManager().userPropertyCoin());
		num.setText(buffer);
		history = (Button)findViewById(R.id.money_tail);
		
		mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
		// A single column makes the grid lay items out as a vertical list.
		mListView.getRefreshableView().setNumColumns(1);
	}

	@Override
	protected void initEvents() {
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);	
		mListView.setOnRefreshListener(this);
		history.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(PFCoinTradesActivity.class);
			}
		});

		// Delays the first load by the shared list delay. The Handler is created on the UI thread
		// here, so the runnable also runs there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		startActivity(PFRewardHistoryActivity.class);
	}

	private void loadLists()
	{
		String urlString = PFInterface.itemVirtualUrl(1, 50, 0);
        // onRequestSuccess checks for the tag freshRequestTag before treating a response as the
        // item list, so a change to the tag here must be mirrored there.
        RoboSpiceInstance roboSpiceInstance = RoboSpiceManager.getInstance().startGetRequest(this, urlString , 74 ,  "freshRequestTag", 0 , this );    
        this.putNetworkTask(roboSpiceInstance);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if (!AccountInfoManager.sharedManager().isUserLogined()){
			startActivity(PFPhoneLoginActivity.class);					
		}else{
			// Offers one payment option by default, and a second when the pay mode equals 10. The
			// dialog index which then maps 0 to PFPlayerAlipay and 1 to PFPayerWeichat below.
			int[] drawable= new int[]{R.drawable.ico_pay_alipay_hd};
			String[] texts = new String[]{"支付宝"};
			
			if (AccountInfoManager.sharedManager().getPayMode() == 10){
				drawable = new int[]{R.drawable.ico_pay_alipay_hd	,R.drawable.ico_pay_wechat_hd};			
				texts= new String[]{"支付宝","微信"};
			}
			showDialog(drawable, texts, 2,  android.view.Gravity.CENTER, R.layout.header_pay,0,
					new OnItemClickListener() {
						
						@Override
						public void onItemClick(DialogPlus dialog, Object item, View itemView,
								int which) {
							PFPayer mPlayer = null;
							switch (which) {
							case 0:
							{
								// position is the tapped row captured by the outer method, so the
								// payer receives the Bean shown in that row.
								mPlayer= new PFPayer.PFPlayerAlipay(PFInsertCoinActivity.this, mPage.dataArray.get(position));
							}break;
							case 1:
							{
								mPlayer = new PFPayer.PFPayerWeichat(PFInsertCoinActivity.this, mPage.dataArray.get(position));
							}break;
							default:
								break;
							}

							dialog.dismiss();
							mPlayer.setListener(PFInsertCoinActivity.this);
							mPlayer.startPay();			
						}
					});
		}
	}
	
	class ContactsAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(PFInsertCoinActivity.this);
		
		public ContactsAdapter(){
			
		}
		
		@Override
		public int getCount() {
			// The row count follows mPage.dataArray directly, so notifyDataSetChanged after
			// replacing it is enough to redraw.
			return mPage.dataArray.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContactsItemHolder holder = null;
			// A recycled view without a holder tag is inflated afresh, so the cast in the else
			// branch always gets a holder.
			if (convertView == null||convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_coin, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}else {
				holder = (ContactsItemHolder) convertView.getTag();
			}
			
			// Child views are looked up on every call, even when the holder is reused.
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.price = (TextView) convertView.findViewById(R.id.price);		
			holder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);

			Bean item = mPage.dataArray.get(position);
			holder.name.setText(item.title);
			// Parses rmb as a float, so "6" becomes ￥6.00 and "12.5" becomes ￥12.50. A non-numeric
			// value throws NumberFormatException.
			holder.price.setText(String.format("￥%.2f", Float.valueOf(item.rmb)));
			
			InstrumentedDraweeView icon = holder.icon;

			ImageRequest request;
			// Requests the image at the view's layout size. A match_parent or wrap_content
			// dimension passes Android's negative constant instead of a pixel count.
			String urlString = PFInterface.imageAttachmentUrl(item.icon, new PFInterface.Size(icon.getLayoutParams().width,icon.getLayoutParams().height));
			request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(urlString)).build();
			
			PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
			// Passing the old controller lets Fresco reuse it when the row is recycled. Animated
			// images start playing on their own.
			controllerBuilder.setImageRequest(request)
			.setOldController(icon.getController())
			.setControllerListener(icon.getListener()).setAutoPlayAnimations(true);

		    DraweeController ctrl = controllerBuilder.build();

		    icon.setController(ctrl);
			return convertView;
		}
		
	}
	class ContactsItemHolder {
		InstrumentedDraweeView icon;
		TextView name;
		TextView price;
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance roboSpiceRequest, String result, final String url) {
		try {
			 JSONObject jsonObject = new JSONObject(result);
			 // A missing errorCode reads as 0 and is treated as success.
			 int errorNo = jsonObject.optInt("errorCode");
	         if ( errorNo ==  0) {
	        	 if (roboSpiceRequest.getTag().equalsIgnoreCase("freshRequestTag"))
	        	 {
	        		 Log.i(TAG, "size = " + result);
	        		 Gson gson = new Gson();
					 ArrayList<Bean> mBeans = (ArrayList<Bean>) gson.fromJson(jsonObject.optJSONArray("items").toString(),
								new TypeToken<List<Bean>>() {
								}.getType());
					 // Replaces the whole list with the parsed items, then refreshes both the rows
					 // and the coin count.
					 mPage.dataArray = mBeans;
					 mPage.step(0L);
					 mAdapter.notifyDataSetChanged();
					 String buffer = String.format("%d", AccountInfoManager.sharedManager().userPropertyCoin());
					 num.setText(buffer);
					 // Pre-cached responses leave the refresh indicator alone; only network
					 // results close it.
					 if (!roboSpiceRequest.isPreCache()) {
			                mListView.onRefreshComplete();
			            }
				}

	 		}else
	 		{
	 			Log.i(TAG, "errorDetail");
	 			// An error code ends the refresh without touching the current list.
	 			mListView.onRefreshComplete();
	 		}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed response also closes the indicator, so the spinner does not stay on.
			mListView.onRefreshComplete();
		}
	}
	
	@Override
	public void onRequestFailed(RoboSpiceInstance roboSpiceRequest, String url) {
		// A failed request closes the refresh indicator and keeps whatever items are already
		// shown.
		mListView.onRefreshComplete();
	}
	

	@Override
	public void onRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		// Both the pull gesture and the delayed start reach this method, and each call reloads the
		// full list.
		loadLists();
	}
	
	class PropertyReveiver extends BroadcastReceiver{  
		@Override  
		public void onReceive(Context context, Intent intent) {
			// Redraws the rows and rewrites the coin count from AccountInfoManager when the
			// property notification arrives.
			mAdapter.notifyDataSetChanged();
			
			String buffer = String.format("%d", AccountInfoManager.sharedManager().userPropertyCoin());
			num.setText(buffer);
		}
	}
	public PropertyReveiver mReveiver;

	@Override
	public void onPayFailed(PFPayer payer, Error mError) {
		// A null error falls back to a fixed failure message.
		showAlertDialog("支付结果", mError!= null? mError.getMessage():"失败！");
	}

	@Override
	public void onPaySeccuss(PFPayer payer) {
		showAlertDialog("支付结果", "成功！");	
		// Asks AccountInfoManager to reload the user's property after a success. The count label
		// is rewritten only after a list load or when PropertyReveiver fires, not here.
		AccountInfoManager.sharedManager().reloadUserProperty();
	}
}
