/*
 * Shows the logged-in user's contacts in a pull-to-refresh list that is paged through a PFPage of
 * Bean rows. Shortly after creation a refresh is triggered. Pulling down resets paging and
 * reloads, while pulling up requests the next page. loadContacts sends a RoboSpice GET, and
 * onRequestSuccess parses the "groups" array with Gson, then replaces or appends rows and advances
 * the page. A successful response with any other tag is handled as a removed follow: the tag gives
 * the row to delete. Tapping a row opens PersonalInfoActivity for that user.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFContactsActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
	
	/**
	 * Gson fills these fields by matching JSON names such as user_id and call_price. A non-null
	 * teacher marks the contact as a teacher.
	 */
	public class Bean {
		protected Bean() {}
		public String user_id;
		public String nickname;
		public String portrait;
		public String birthday;
		public String call_price;
		public String description;
		public String gender;
		public String tags;
		public TeacherBean teacher;
	}

	public static class TeacherBean
	{
		public String teach_tags;
		public String phone;
	}
	
    private static final String TAG = "PFContactsActivity";
	protected PFHeader mHeaderLayout;
	public View mEmpty;
	protected PullToRefreshMenuListView mListView;
	protected ContactsAdapter mAdapter;
	protected PFPage<Bean> mPage;
	
	
	/**
	 * Stored as the row view's tag so a recycled row keeps its holder.
	 */
	class ContactsItemHolder {
		InstrumentedDraweeView photo;
		TextView old;
		TextView about;
		ImageView genderIcon;
		ImageView priceIcon;
		ContactsCompletionView tag;
		TextView name;
		ImageView teacherIcon;
	}

	public class ContactsAdapter extends BaseAdapter
	{
		String[] itemsString = PFContactsActivity.this.getResources().getStringArray(R.array.setting_item_string);
		
		LayoutInflater mInflater;
		
		public ContactsAdapter()
		{
			mInflater = LayoutInflater.from(PFContactsActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
			// Reads mPage directly, so onCreate must create mPage before initEvents builds the
			// adapter.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ContactsItemHolder holder;
			// A view with no tag gets a fresh holder. Child views are looked up again below on
			// every call, whether or not the row was recycled.
			if(convertView == null || convertView.getTag() == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_contact, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}
			else
			{
				holder = (ContactsItemHolder) convertView.getTag();
			}
			holder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.about = (TextView)convertView.findViewById(R.id.about);
			holder.priceIcon = (ImageView)convertView.findViewById(R.id.price);
			holder.tag = (ContactsCompletionView)convertView.findViewById(R.id.tag);
			holder.old = (TextView)convertView.findViewById(R.id.age);
			holder.genderIcon = (ImageView)convertView.findViewById(R.id.gender);
			holder.teacherIcon = (ImageView)convertView.findViewById(R.id.teacher);
			
			Bean inviteBean = mPage.dataArray.get(position);
			holder.name.setText( inviteBean.nickname);
			holder.about.setText( inviteBean.description);
			// Gender "0" shows the girl icon and any other value the boy icon. A call_price of "0"
			// hides the price icon but keeps its space.
			holder.genderIcon.setImageResource(inviteBean.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
			holder.priceIcon.setVisibility(inviteBean.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
			
			boolean isteacher = inviteBean.teacher != null;
			// Teachers show their teach_tags in the teacher token layout, while other contacts
			// show their own tags. Both are split on a single space.
			if(isteacher)
			{
				if(inviteBean.teacher != null)
				{
					holder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
					holder.tag.setString(inviteBean.teacher.teach_tags, " ");
				}
			}
			else
			{
				holder.tag.setTagViewLayoutRes(R.layout.contact_token);
				holder.tag.setString(inviteBean.tags, " ");
			}
			holder.teacherIcon.setVisibility(isteacher ? View.VISIBLE : View.GONE);
			// The tag view is made non-focusable, disabled and not clickable, so touches on it
			// reach the list row's item click.
			holder.tag.setFocusable(false);
			holder.tag.setFocusableInTouchMode(false);
			holder.tag.setEnabled(false);
			holder.tag.setClickable(false);
			holder.old.setText(PFDateFormat.getAge(inviteBean.birthday) +"岁");
			
			InstrumentedDraweeView photo = holder.photo;
			// The photo is requested as a square whose side is the photo_vactor_size_normal
			// dimension, converted to whole pixels.
			int w = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
			String path = PFInterface.imageAttachmentUrl(inviteBean.portrait, new PFInterface.Size(w,w));
			ImageRequest mChatRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();

			DraweeController mChatCtrler = Fresco.newDraweeControllerBuilder()
					.setImageRequest(mChatRequest)
					.setOldController(photo.getController())
					.setControllerListener(photo.getListener())
					.setAutoPlayAnimations(true)
					.build();

			photo.setController(mChatCtrler);
			
			return convertView;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_layout);
		// mPage has to exist before initEvents, because the adapter's getCount reads it.
		mPage = new PFPage<Bean>();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("联系人", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
		// BOTH enables pull-down refresh and pull-up loading of the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mEmpty = findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onPullDownToRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
		
		Log.i(TAG, "initEvents");
	}

	/**
	 * Marks list-load requests. Responses with any other tag go to the row-removal branch of
	 * onRequestSuccess.
	 */
	final static String freshRequestTag = "freshRequestTag";
	

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}
	
	protected void loadContacts() {
		// mPage.page counts the pages already loaded, so page + 1 is requested. When page is 0,
		// which onRequestSuccess treats as a fresh list, page 1 is asked for along with the page
		// size and mPage.time.
		String url = PFInterface.friendshipContactsUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
		RoboSpiceInterface handler = this;
		RoboSpiceInstance reqeust = RoboSpiceManager.getInstance().startGetRequest(
				this, url, 74, freshRequestTag,
				0, handler);
		putNetworkTask(reqeust);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Log.i(TAG, "click at:" + position);
		// Positions are offset by one, so the row at position 1 maps to dataArray index 0. user_id
		// must be a decimal string for Integer.valueOf.
		Bean bean = mPage.dataArray.get(position -1);
		int userId = Integer.valueOf(bean.user_id);
		String nickName = bean.nickname;
		startActivity(PersonalInfoActivity.createActivity(this, userId, nickName));
		
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			final String result, final String url) {

		Log.i(TAG, "size = " + url);
		Log.i(TAG, "size = " + result);
		try {
			JSONObject resultObj = new JSONObject(result);
			int errorCode = resultObj.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
					Gson gson = new Gson();

					// parse resultObj
					if (! resultObj.isNull(getKey())) {
						ArrayList<Bean> tasks = gson.fromJson(
								resultObj.optJSONArray(getKey()).toString(),
								new TypeToken<List<Bean>>() {
								}.getType());
						// A pre-cached response only fills an empty list and then returns. The
						// refresh indicator and empty view are left as they are until the network
						// response arrives.
						if(request.isPreCache())
						{
							if(mPage.isEmpty())
							{
								mPage.dataArray = tasks;
								mAdapter.notifyDataSetChanged();
							}
							return ;
						}
						// A page of 0 replaces the rows and any later page appends. For example, a
						// refresh gives 20 rows, and a pull-up adds the next 20 to make 40.
						if (mPage.page == 0) {
							mPage.dataArray = tasks;
						} else {
							mPage.dataArray.addAll(tasks);
						}
						
						if (!mPage.dataArray.isEmpty()) {
							Bean xxbean = mPage.dataArray.get(0);
							Log.i(TAG, "size = " + mPage.dataArray.size() + xxbean.birthday + xxbean.gender + xxbean.nickname);
						}
						
						// The page advances, with the server's time, only when rows came back.
						// After an empty page, the next pull-up asks for the same page again.
						if(tasks.size() > 0)
						{
							mPage.step(resultObj.optLong("time"));
						}
					}
					// This runs even when the key is missing or null, in which case the rows are
					// unchanged.
					mAdapter.notifyDataSetChanged();

				}
				else
				{
					dismissLoadingDialog();
					showCustomToast("关注已取消");
					
					// Here the request tag holds a row index. For example, tag "3" removes
					// dataArray index 3, and a broadcast then tells listeners that a follow was
					// deleted.
					int postion = Integer.valueOf(request.getTag());
					mPage.dataArray.remove(postion);
					mAdapter.notifyDataSetChanged();
					
					sendBroadcast(new Intent("NOTIFICATION_FOLLOW_DELETE"));
				}
			} else {
				Log.i(TAG, "errorDetail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Every path through the try ends the refresh animation here, and the empty view shows
		// only when no rows remain.
		mListView.onRefreshComplete();
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Both the null check and the Gson parse in onRequestSuccess read this name, so an override
	 * changes both.
	 */
	protected String getKey() {
		return "groups";
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String errorDetail) {

		// On failure the rows already loaded stay, and the empty view shows only if there are
		// none.
		mListView.onRefreshComplete();
		Log.i(TAG, "errorDetail");
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		// fresh resets paging before the load, so the response replaces the list instead of
		// appending to it.
		mPage.fresh();
		loadContacts();
	
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		// No reset happens here, so the request continues from the current mPage.page and time.
		loadContacts();
	}

}
