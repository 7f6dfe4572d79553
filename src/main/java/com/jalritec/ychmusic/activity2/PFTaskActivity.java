/*
 * Shows the logged-in user's tasks in a pull-to-refresh list, and lets each unfinished task be
 * shared to claim its reward. loadList sends a GET tagged "freshRequestTag". onRequestSuccess
 * parses the "tasks" array with Gson into taskPage.dataArray and notifies SettingAdapter, which
 * reads that same list by position. A share click lazily creates the one PFTaskShare held in
 * mShare, and every row reuses it. Share results come back through onNewIntent, either to the
 * Weibo handler and onResponse or as "taskId" extras, and both paths end in mShare.doTask.
 * OnSeccess then schedules the same delayed reload used on resume.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.util.PFTaskShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTaskActivity extends BaseActivity implements PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener, RoboSpiceInterface, PFTaskShare.TaskShareListener, IWeiboHandler.Response  {

	private static final String TAG = "PFTaskActivity";
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private SettingAdapter mAdapter;
	/**
	 * Holds the rows shown by the adapter; each successful load replaces dataArray as a whole.
	 */
	private PFPage<Task> taskPage;
	private PFPage<Record> recordPage;

	/**
	 * Created on the first share click and kept until onDestroy, so it carries the task id and
	 * step of the last clicked row into onResponse.
	 */
	private PFTaskShare mShare;
	
	public PropertyReveiver mReveiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.taskPage = new PFPage<Task>();
		this.recordPage = new PFPage<Record>();

		
		setContentView(R.layout.activity_personalcenter);

		initViews();
		initEvents();

	    mReveiver = new PropertyReveiver();
		// Registered before the Weibo early exit below, so the unregister in onDestroy still has a
		// receiver to remove even when the activity finishes at once.
		registerReceiver(mReveiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
		
		Intent intent = getIntent();
        // A launch carrying the Weibo SDK request action only finishes; by this point the views
        // are built and initEvents has already started a load.
        if ((intent.getAction() != null) && intent.getAction().contains("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY")) {
            finish();
            return;
        }
	}


	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("去做任务","");
		mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);
        mListView.setOnRefreshListener(this);
	}
	

	@Override
	protected void initEvents() {
		mAdapter = new SettingAdapter();
	    mListView.setAdapter(mAdapter);

	    // The first load starts here on create; onResume then schedules a second, delayed refresh,
	    // so a fresh open issues two requests.
	    loadList();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The Handler is created on the main thread, so the delayed runnable also runs there and
		// may touch the list view.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();				
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}



	class PropertyReveiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	 }


	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ContactsItemHolder{
		TextView name;
		Button price;
		TextView coin;
		InstrumentedDraweeView icon;
	}

	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReveiver);

		mShare = null;

		super.onDestroy();
	}
	
	/**
	 * Gson fills these fields by matching JSON keys to field names; id and step are later parsed
	 * as integers when the row's share button is clicked.
	 */
	class Task {
		String id;
		String title;
		String coin;
		String step;
		String user_id;
		String icon;
		String task_step;
	}
	
	class Record {
		
	}

	
	
	class SettingAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public SettingAdapter() {
			mInflater = LayoutInflater.from( PFTaskActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
			// The count comes straight from the last stored list, so a failed or empty load leaves
			// the previous rows on screen.
			return taskPage.dataArray.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders; getView looks rows up by position in
			// taskPage.dataArray instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactsItemHolder holder = null;
			
			// A recycled view without a holder tag is treated like a missing one and inflated
			// anew.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_task, null);
				holder = new ContactsItemHolder();
				
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price = (Button) convertView.findViewById(R.id.price);
				holder.coin = (TextView) convertView.findViewById(R.id.about);
				holder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
				convertView.setTag(holder);
			} else {
				holder = (ContactsItemHolder) convertView.getTag();
			}
			
			
			final Task data = taskPage.dataArray.get(position);
			
			holder.name.setText(data.title);
			holder.coin.setText("获得"+data.coin+"约豆");
			
			// An empty or null task_step means the task is not done yet. Only then does the button
			// get a share listener; a done task shows a disabled button.
			if (TextUtils.isEmpty(data.task_step)){
				holder.price.setText("分享");
				holder.price.setEnabled(true);
				holder.price.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Sharing goes ahead only when checkPhone returns true.
						if(checkPhone("任务奖励需要您先绑定手机") ){

							if (mShare == null){
								mShare = new PFTaskShare(PFTaskActivity.this);
								mShare.setListener(PFTaskActivity.this);
							}
							
							PFShare.ShareType shareType = PFShare.ShareType.Type_Null;
							
							// Integer.valueOf throws NumberFormatException if id or step is not a
							// decimal integer, for example an empty string.
							mShare.setTaskId(Integer.valueOf(data.id));
							mShare.setTaskStep(Integer.valueOf(data.step));
							// The channel depends on the row's position, not on the task. Row 0
							// shares to Weibo, row 1 to the WeChat timeline and row 2 to WeChat
							// talk. Any later row keeps Type_Null.
							switch (position) {
							case 0:
								shareType = PFShare.ShareType.Type_WeiBo;
								break;
							case 1:
								shareType = PFShare.ShareType.Type_WeChat_TIMELINE;
								break;
							case 2:
								shareType = PFShare.ShareType.TYPE_WeChat_TALK;
								break;
							default:
								break;
							}
							
							// Every task shares the same link, built from musicAppUrl("3").
							String url = PFInterface.musicAppUrl("3");
							mShare.shareLinkUrl(url, shareType);
						}
					}
				});
			}else{
				holder.price.setText("已经完成");
				holder.price.setEnabled(false);
			}

	        InstrumentedDraweeView sdvHead = holder.icon;
			// The image URL is sized from the drawee's layout params, so the request matches the
			// view's declared width and height.
			PFInterface.Size s = new PFInterface.Size(sdvHead.getLayoutParams().width, sdvHead.getLayoutParams().height);				
		    String url = PFInterface.imageAttachmentUrl(data.icon,s);
			Uri uri = Uri.parse(url);
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
			// Passing the old controller lets Fresco reuse it when a recycled row gets a new
			// image.
			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setImageRequest(request)
					.setOldController(sdvHead.getController())
					.setControllerListener(sdvHead.getListener())
					.setAutoPlayAnimations(true)
					.build();
			sdvHead.setController(controller);
			
			return convertView;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadList();
	}
	
	private void loadList() {
		int userId = AccountInfoManager.sharedManager().loginUserId();

		String url = PFInterface.taskListUrl(userId);
		// The tag "freshRequestTag" is what both result callbacks check before touching the list.
		RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(null, url, 68, "freshRequestTag", 3600, this);
		PFTaskActivity.this.putNetworkTask(request);
	}


	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,final String result, final String url ) {
		// The work is posted to the UI thread because it updates the adapter and the
		// pull-to-refresh view.
		this.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				Log.i(TAG,"size = "+url);				
				Log.i(TAG,"size = "+result);
				
				try{
					JSONObject jsonObject = new JSONObject(result);
					int errorCode = jsonObject.optInt("errorCode");		
					// optInt returns 0 when "errorCode" is absent, so a reply without that key is
					// handled as a success.
					if (errorCode == 0) {
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							
							Gson gson = new Gson();
							// If "tasks" is missing or JSON null, the old list is kept, yet the
							// adapter is still notified.
							if (!jsonObject.isNull("tasks")){
								ArrayList<Task> list = gson.fromJson(jsonObject.optJSONArray("tasks").toString(),
										new  TypeToken<List<Task>>(){}.getType()); //注意列表其实还是一个Type
								taskPage.dataArray = list;
							}
							
							mAdapter.notifyDataSetChanged();
						}
					}
					else{
						// This posts another onRefreshComplete; the call at the end of this
						// runnable also runs, so the spinner is stopped on both paths.
						onRequestFailed(request, url);
						
						Log.i(TAG,"errorDetail");
					}
				}
				catch(JSONException e){
					// After a parse failure the list is left unchanged, and control falls through
					// so the spinner still stops.
					e.printStackTrace();
				}

				PFTaskActivity.this.mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, String url) {
		// Only the refresh request stops the spinner. This check is case-sensitive, while the
		// success path compares ignoring case.
		if(request.getTag().equals("freshRequestTag")){
			this.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					PFTaskActivity.this.mListView.onRefreshComplete();
					Log.i(TAG,"errorDetail");
				}
			});
		}
	}


	@Override
	public void OnSeccess() {
		Handler handler = new Handler();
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
	public void Onfailed() {
		
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// errCode 0 reports the task with the id and step stored by the last share click; this
		// relies on mShare having been created by such a click. Any other code calls the
		// listener's Onfailed, which is this activity.
		switch (baseResp.errCode) {
		case 0:
			mShare.doTask(mShare.getTaskId(),mShare.getTaskStep());
			break;
		default:
			if (mShare.getListener() != null){
				mShare.getListener().Onfailed();
			}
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
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if(mShare != null && mShare.weiboApi != null){
        	// The Weibo SDK parses the returned intent and calls back onResponse on this activity.
        	mShare.weiboApi.handleWeiboResponse(intent,this);
        }
        // An intent carrying "taskId" completes the task directly; a missing "taskStep" extra is
        // read as 0.
        if(mShare != null && intent.hasExtra("taskId")){
        	mShare.doTask(intent.getIntExtra("taskId", 0), intent.getIntExtra("taskStep", 0));
        }
	}

}
