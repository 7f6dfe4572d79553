/*
 * Activity that lists the users returned for one post id by PFInterface.concertSupportusersUrl,
 * paged through a pull-to-refresh list. createIntent stores the id under "postId", onCreate reads
 * it, and initEvents starts the first pull-down load after a delay. Each load sends a GET for page
 * mPage.page + 1. onRequestSuccess parses "users" with Gson into Bean objects and replaces or
 * appends to mPage.dataArray. LikeAdapter renders from that shared list, and tapping a row opens
 * PersonalInfoActivity for the chosen user.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFConcernSupportusersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface
, PullToRefreshBase.OnRefreshListener2<ListView>{

	/**
	 * Serves as the log tag and as the key passed to mPage.saveCache.
	 */
	private final static String TAG = "PFConcernSupportusersActivity";
	/**
	 * Defaults to 0 when the extra is missing; loadLikeList then does nothing.
	 */
	private int postId = 0;
	
	private PFHeader mHeaderLayout = null;
	/**
	 * Holds page, size and time for the request URL, and the dataArray shared by the adapter, the
	 * click handler and the success handler.
	 */
	private PFPage mPage = null;
	private PullToRefreshListView mList = null;
	private LikeAdapter mAdapter = null;
	
	/**
	 * The id is stored under "postId", the key onCreate reads with a default of 0.
	 */
	public static Intent createIntent(Context context, int postId) {
		Intent intent = new Intent();
		intent.setClass(context,  PFConcernSupportusersActivity.class);
		intent.putExtra("postId", postId);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before initEvents, whose delayed load builds its URL from postId.
		postId = this.getIntent().getIntExtra("postId", 0);
		setContentView(R.layout.activity_classroom_like);
		
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		// Created before the adapter is attached, since setAdapter triggers getCount, which reads
		// mPage.dataArray.
		mPage = new PFPage();
		
		mHeaderLayout = (PFHeader)findViewById(R.id.activity_header);
		mHeaderLayout.setDefaultTitle("参与的人", "");
		mHeaderLayout.setListener(this);
		
		mList = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Positions seen by this listener include the refresh header, which is why onItemClick
		// subtracts one.
		mList.getRefreshableView().setOnItemClickListener(this);
		// Handles both pulls: down resets and reloads, up loads the next page.
		mList.setOnRefreshListener(this);
		
		mAdapter = new LikeAdapter();
		mList.setAdapter(mAdapter);
	}
	
	@Override
	protected void initEvents() {
		// Waits LIST_DELAY_LOAD_TIME, then starts the first load through the refresh listener.
		new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}
	
	/**
	 * Requests page mPage.page + 1; with mPage.page at 0 that is page 1, and the reply replaces
	 * the list instead of extending it.
	 */
	private void loadLikeList(int postId) {
		if (postId > 0)
		{
			String url = PFInterface.concertSupportusersUrl(postId, mPage.page + 1, mPage.size, mPage.time);
			// This activity is the callback for the reply, and the returned task is registered
			// through putNetworkTask.
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Log.i(TAG , "position = " + arg2);
		
		//-1 跳过列表头部
		Bean item = (Bean) mPage.dataArray.get(arg2 - 1);
		
		// A non-empty user_id becomes the profile id, otherwise id is used; for example user_id
		// "7" opens profile 7 regardless of id. A non-numeric string makes Integer.valueOf throw
		// NumberFormatException.
		boolean isTeacher = !TextUtils.isEmpty(item.user_id);
		int uid = isTeacher ? Integer.valueOf(item.user_id) : Integer.valueOf(item.id);
		// The nickname is passed as createActivity's phone argument.
		String phone = item.nickname;
		startActivity(PersonalInfoActivity.createActivity(this, uid, phone));
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String requestType) {
		
		Log.i(TAG, "msg = " + result);
		try {
			JSONObject response = new JSONObject(result);
	
			// A missing errorCode reads as 0 through optInt, so it is handled as success.
			int error = response.optInt("errorCode");
			if (error == 0) {
				Gson gson = new Gson();
				// Without a "users" array the parsing is skipped, but saveCache and
				// notifyDataSetChanged below still run.
				if (!response.isNull("users")) {
					JSONArray userArray = response.optJSONArray("users");
					ArrayList<Bean> arrayList = gson.fromJson(userArray.toString(),
							new TypeToken<List<Bean>>() {
							}.getType());
					
					// Pre-cache data is shown only while the list is still empty. The early return
					// skips step, saveCache and onRefreshComplete.
					if (request.isPreCache()) {
						if (mPage.isEmpty()) {
							mPage.dataArray = arrayList;
							mAdapter.notifyDataSetChanged();
						}
						
						return;
					}

					// Page 0 replaces the list; any later page is appended, so 20 existing rows
					// plus 15 new ones give 35.
					if (mPage.page == 0) {
						mPage.dataArray = arrayList;
					} 
					else {
						mPage.dataArray.addAll(arrayList);
					}
					
					if (mPage.dataArray.size() > 0) {
						Bean b = (Bean) mPage.dataArray.get(0);
						Log.i(TAG, "size = " + mPage.dataArray.size() + b.birthday + b.gender + b.nickname);
					}
					
					// An empty result leaves page and time unchanged, so the next pull-up repeats
					// the same request.
					if (arrayList.size() > 0) {
						mPage.step(response.optLong("time"));
					}
				}

				mPage.saveCache(TAG);
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				Log.i(TAG, "errorDetail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs after success, a non-zero errorCode or a JSONException; only the pre-cache return
		// bypasses it.
		mList.onRefreshComplete();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestType) {
		// Failure stops the refresh indicator and leaves the loaded rows as they are.
		mList.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down resets paging through fresh before loading; pull-up skips that and continues
		// from the current page.
		mPage.fresh();
		loadLikeList(postId);		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadLikeList(postId);		
	}
	
	/**
	 * Gson maps each "users" entry onto these fields by key name, with every value held as a
	 * string that is later compared as text.
	 */
	public static class Bean {
		
		public String nickname;
		public String description;
		public String birthday;
		public String gender;
		public String portrait;
        public Teacher teacher;
        public String tags;
		public String call_price;
		public String checkin;
		public String id;
		public String user_id;
		public String super_vip;
		public String quantity;
    }
	
	/**
	 * When present on a Bean, marks a teacher and supplies the tags shown for that row.
	 */
	class Teacher
	{
        public String teach_tags;
		public String phone;
	}
	
	/**
	 * Row views stored on the row's tag so recycled rows get their holder back.
	 */
	class ContactsItemHolder
	{
		InstrumentedDraweeView photo;
		TextView name;
		EmojiTextView about;
		TextView old;
		ImageView genderIcon;
		ImageView priceIcon;
		ImageView teacherIcon;
		ContactsCompletionView tag;
	}
	
	/**
	 * Renders straight from mPage.dataArray, so the list must be followed by notifyDataSetChanged
	 * after every change.
	 */
	class LikeAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

		public LikeAdapter() {
			mInflater = LayoutInflater.from(
					PFConcernSupportusersActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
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
			// Untagged convertViews are replaced by a fresh inflate, so only rows tagged here
			// reach the cast.
			if (null == convertView || convertView.getTag() == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_contact, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			} 
			else {
				holder = (ContactsItemHolder) convertView.getTag();
			}
			
			// Lookups run on every call, for new and recycled rows alike.
			holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
			holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
			holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
			holder.old = (TextView) convertView.findViewById(R.id.age);
			holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
			holder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);
			
			Bean item = (Bean) mPage.dataArray.get(position);
			holder.name.setText(item.nickname);
			holder.about.setText(item.description);
			
			// INVISIBLE rather than GONE keeps row layout stable; any call_price other than "0"
			// shows the icon.
			holder.priceIcon.setVisibility(item.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
			
			// The teacher object decides both the tag source and the badge; GONE hides the badge
			// without leaving space.
			boolean isTeacher = item.teacher != null;
			if (isTeacher) {
				holder.tag.setString(item.teacher.teach_tags, " ");
			} 
			else {
				holder.tag.setString(item.tags, " ");
			}
			
			holder.teacherIcon.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
			// The tag view is kept from taking focus or clicks so the row's onItemClick still
			// fires.
			holder.tag.setFocusable(false);
			holder.tag.setFocusableInTouchMode(false);
			holder.tag.setEnabled(false);
			holder.tag.setClickable(false);
			
			holder.old.setText(PFDateFormat.getAge(item.birthday) + "岁");
			// "0" selects the girl drawable; anything else selects the boy drawable.
			holder.genderIcon.setImageResource(item.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
			
			InstrumentedDraweeView headImgIDV = holder.photo;
            // One dimension for both sides, so the image request is square.
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String photoUrl = PFInterface.imageAttachmentUrl(item.portrait, new PFInterface.Size(size, size));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(photoUrl)).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setOldController(headImgIDV.getController())
                    .setControllerListener(headImgIDV.getListener()).setAutoPlayAnimations(true).build();
            headImgIDV.setController(controller);
			
			return convertView;
		}

	}
}
