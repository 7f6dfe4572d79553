/*
 * Activity that lists the users returned for one post id by PFInterface.weikeSupportusersUrl,
 * paging through them in a pull-to-refresh list. createIntent stores the id under "postId",
 * onCreate reads it and builds the views, and initEvents starts the first pull-down load after
 * AppConstants.LIST_DELAY_LOAD_TIME. Each load sends a GET for page mPage.page + 1.
 * onRequestSuccess parses the "users" array with Gson into Bean objects and replaces or extends
 * mPage.dataArray. LikeAdapter draws its rows from that same list, and tapping a row opens
 * PersonalInfoActivity for that user.
 */
package com.jalritec.ychmusic.activity2.classroom;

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

public class PFWeikeSupportusersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface
, PullToRefreshBase.OnRefreshListener2<ListView>{

	/**
	 * Used both as the log tag and as the key handed to mPage.saveCache.
	 */
	private final static String TAG = "PFConcernSupportusersActivity";
	/**
	 * Stays 0 when the intent has no "postId" extra, and loadLikeList then sends no request at
	 * all.
	 */
	private int postId = 0;
	
	private PFHeader mHeaderLayout = null;
	/**
	 * Shared paging state: page, size and time build the request URL, and dataArray is read by the
	 * adapter, the click handler and the success handler.
	 */
	private PFPage mPage = null;
	private PullToRefreshListView mList = null;
	private LikeAdapter mAdapter = null;
	
	/**
	 * Builds the intent onCreate expects; the id travels under "postId", which onCreate reads back
	 * with a default of 0.
	 */
	public static Intent createIntent(Context context, int postId) {
		Intent intent = new Intent();
		intent.setClass(context,  PFWeikeSupportusersActivity.class);
		intent.putExtra("postId", postId);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before initEvents schedules the first load, which needs postId to build its URL.
		postId = this.getIntent().getIntExtra("postId", 0);
		setContentView(R.layout.activity_classroom_like);
		
		initViews();
		initEvents();
	}

	
	
	@Override
	protected void initViews() {
		// Must be created before the adapter is attached, because setAdapter makes the ListView
		// call getCount, which reads mPage.dataArray.
		mPage = new PFPage();
		
		mHeaderLayout = (PFHeader)findViewById(R.id.activity_header);
		mHeaderLayout.setDefaultTitle("参与的人", "");
		mHeaderLayout.setListener(this);
		
		mList = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Clicks are taken from the inner ListView, whose positions count the refresh header as
		// well, hence the offset in onItemClick.
		mList.getRefreshableView().setOnItemClickListener(this);
		// One listener for both directions: pull-down resets the page and reloads, and pull-up
		// fetches the next page.
		mList.setOnRefreshListener(this);
		
		mAdapter = new LikeAdapter();
		mList.setAdapter(mAdapter);
	}
	
	@Override
	protected void initEvents() {
		// The delayed first load goes through the refresh listener instead of calling loadLikeList
		// directly.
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
	 * The requested page is mPage.page + 1, so with mPage.page at 0 it asks for page 1, and
	 * onRequestSuccess treats that result as a replacement rather than an append.
	 */
	private void loadLikeList(int postId) {
		if (postId > 0)
		{
			String url = PFInterface.weikeSupportusersUrl(postId, mPage.page + 1, mPage.size, mPage.time);
			// Passing this as the last argument routes the reply to onRequestSuccess or
			// onRequestFailed here; the returned task goes to putNetworkTask.
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Log.i(TAG , "position = " + arg2);
		// -1 skips the list header
		Bean item = (Bean) mPage.dataArray.get(arg2 - 1);
		// A non-empty user_id is used as the profile id, otherwise id; for example user_id "" with
		// id "42" opens profile 42. The chosen string must parse as an int, or Integer.valueOf
		// throws NumberFormatException.
		boolean isTeacher = !TextUtils.isEmpty(item.user_id);
		int uid = isTeacher ? Integer.valueOf(item.user_id) : Integer.valueOf(item.id);
		// The nickname is what goes into createActivity's phone parameter.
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
	
			// optInt yields 0 when errorCode is absent, so a reply without it is handled as a
			// success.
			int error = response.optInt("errorCode");
			if (error == 0) {
				Gson gson = new Gson();
				// A missing or null "users" skips parsing, but the cache save and adapter refresh
				// below still run.
				if (!response.isNull("users")) {
					JSONArray userArray = response.optJSONArray("users");
					ArrayList<Bean> arrayList = gson.fromJson(userArray.toString(),
							new TypeToken<List<Bean>>() {
							}.getType());
					
					// A pre-cache reply only fills a list that is still empty, then returns early.
					// step, saveCache and onRefreshComplete are skipped, so it never replaces data
					// already loaded from the network.
					if (request.isPreCache()) {
						if (mPage.isEmpty()) {
							mPage.dataArray = arrayList;
							mAdapter.notifyDataSetChanged();
						}
						
						return;
					}

					// Page 0 means this is the first page after a reset, so the list is replaced.
					// For later pages the new users are appended, e.g. 20 rows plus a second page
					// of 20 gives 40.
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
					
					// The page only advances on a non-empty result, so an empty page leaves page
					// and time as they were, and the next pull-up asks for the same page again.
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
		
		// Reached after a success, a non-zero errorCode or a JSONException, so the refresh
		// indicator closes on every path except the pre-cache return.
		mList.onRefreshComplete();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestType) {
		// A failed request leaves mPage and the list unchanged; only the refresh indicator stops.
		mList.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Only pull-down calls fresh before loading. Pull-up keeps the current paging state, so
		// its reply is appended unless mPage.page is 0.
		mPage.fresh();
		loadLikeList(postId);		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadLikeList(postId);		
	}
	
	/**
	 * Row views kept on the row's tag, so a recycled row brings its holder back with it.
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
	 * Reads mPage.dataArray directly, so each change to that list has to be followed by
	 * notifyDataSetChanged, as onRequestSuccess does.
	 */
	class LikeAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

		public LikeAdapter() {
			mInflater = LayoutInflater.from(
					PFWeikeSupportusersActivity.this.getApplicationContext());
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
			// A convertView without a tag is treated like no view and a new row is inflated, so
			// the cast in the else branch only sees rows this adapter tagged.
			if (null == convertView || convertView.getTag() == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_contact, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			} 
			else {
				holder = (ContactsItemHolder) convertView.getTag();
			}
			
			// The views are looked up again on every call, whether the row is new or recycled.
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
			
			// INVISIBLE keeps the icon's space so rows stay aligned; the icon shows for any
			// call_price other than "0".
			holder.priceIcon.setVisibility(item.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
			
			// Whether a teacher object is present picks the tag source and the badge; GONE removes
			// the badge's space entirely.
			boolean isTeacher = item.teacher != null;
			if (isTeacher) {
				holder.tag.setString(item.teacher.teach_tags, " ");
			} 
			else {
				holder.tag.setString(item.tags, " ");
			}
			
			holder.teacherIcon.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
			// The tag view is made unfocusable and unclickable so taps reach the row and
			// onItemClick fires.
			holder.tag.setFocusable(false);
			holder.tag.setFocusableInTouchMode(false);
			holder.tag.setEnabled(false);
			holder.tag.setClickable(false);
			
			holder.old.setText(PFDateFormat.getAge(item.birthday) + "岁");
			// A gender of "0" picks the girl drawable; every other value picks the boy drawable.
			holder.genderIcon.setImageResource(item.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
			
			InstrumentedDraweeView headImgIDV = holder.photo;
            // The same dimension is used for width and height, so the requested portrait is
            // square.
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
	
	/**
	 * Gson fills these public fields by matching the JSON key names of each "users" entry. Every
	 * value is kept as a string, and the adapter and click handler compare gender, call_price and
	 * user_id as text.
	 */
	static public class Bean {
		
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
	 * Nested object whose presence on a Bean marks the row as a teacher and supplies teach_tags in
	 * place of tags.
	 */
	class Teacher
	{
      public String teach_tags;
		public String phone;
	}
}
