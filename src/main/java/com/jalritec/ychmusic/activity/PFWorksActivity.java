/*
 * Shows a grid of one user's musical works, loaded page by page from the server, and lets the
 * viewer open a work, open its author's profile, or, in share mode, hand a chosen work back to the
 * caller. onCreate reads the intent extras, then initEvents posts a delayed first refresh. A
 * pull-down resets the shared PFPage and a pull-up asks for the next page, both through
 * loadContacts, whose response arrives in onRequestSuccess. That callback merges the parsed works
 * into mPage.dataArray, which the inner adapter reads directly for row counts, row contents and
 * click targets. In share mode, tapping a row's photo or cover sets an OK result carrying the work
 * id and finishes the activity.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Context;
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
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWorksActivity extends BaseActivity
		implements
			PFHeader.PFHeaderListener,
			AdapterView.OnItemClickListener,
			RoboSpiceInterface,
			PullToRefreshBase.OnRefreshListener2<HeaderGridView> {

	private static final String TAG = "PFWorksActivity";

	/**
	 * Extra key for the user whose works are listed; it is private, so only the two factory
	 * methods below fill it.
	 */
	private static final String INTENT_PARAM_USERID = "userId";
	public static final String INTENT_PARAM_USERNAME = "nickname";

	/**
	 * Boolean extra choosing share mode; when true, item taps return a work id instead of opening
	 * other screens.
	 */
	public static final String INTENT_PARAM_SHARE_WORK = "share_work";
	public static final String INTENT_PARAM_SHARE_TOUSERID = "toUserId";

	private PFHeader mHeaderLayout;
	private PullToRefreshGridView mListView;
	private WorksAdapter mAdapter;
	private int userId;
	private String userName;
	/**
	 * Set in onCreate to whether the listed user is the logged-in user.
	 */
	boolean isSelf = false;
	boolean isShare = false;
	/**
	 * Read from the intent only in share mode; otherwise it stays 0.
	 */
	private int toUserId = 0;

	/**
	 * Browse mode: the share flag is written as false, so taps on a row open the profile or work
	 * detail screens.
	 */
	static Intent createActivity(Context context, int userId, String nickname) {
		Intent intent = new Intent();
		intent.setClass(context, PFWorksActivity.class);
		intent.putExtra(INTENT_PARAM_USERID, userId);
		intent.putExtra(INTENT_PARAM_USERNAME, nickname);
		intent.putExtra(INTENT_PARAM_SHARE_WORK, false);
		return intent;
	}

	/**
	 * Share mode: the share flag is true and the target user id travels with it, so taps on a row
	 * end the activity with a result.
	 */
	static Intent createActivity(Context context, int userId, String nickname, int toUserId) {
		Intent intent = new Intent();
		intent.setClass(context, PFWorksActivity.class);
		intent.putExtra(INTENT_PARAM_USERID, userId);
		intent.putExtra(INTENT_PARAM_USERNAME, nickname);
		intent.putExtra(INTENT_PARAM_SHARE_WORK, true);
		intent.putExtra(INTENT_PARAM_SHARE_TOUSERID, toUserId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent in = getIntent();
		// Without a userId extra, userId stays 0, userName stays null and share mode stays off.
		if (in.hasExtra(INTENT_PARAM_USERID)) {
			userId = in.getIntExtra(INTENT_PARAM_USERID, 0);
			userName = in.getStringExtra(INTENT_PARAM_USERNAME);
			isShare = in.getBooleanExtra(INTENT_PARAM_SHARE_WORK, false);

			if (isShare) {
				toUserId = in.getIntExtra(INTENT_PARAM_SHARE_TOUSERID, 0);
			}

		}

		isSelf = userId == AccountInfoManager.sharedManager().loginUserId();

		setContentView(R.layout.activity_personal_works);
		// mPage must exist before initEvents attaches the adapter, because getCount and getView
		// read mPage.dataArray directly.
		mPage = new PFPage<PFDiscoveryHotestFragment.Bean>();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("作品列表", "");

		mHeaderLayout.setListener(this);

		mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
	}

	@Override
	protected void initEvents() {
		mAdapter = new WorksAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// The first load is deferred by LIST_DELAY_LOAD_TIME so it runs after the layout is set
		// up.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onPullDownToRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());

		Log.i(TAG, "initEvents");
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	/**
	 * Asks for the page after mPage.page, using the page size and time cursor held in mPage; for
	 * example, with page 0 it requests page 1. The tag "freshRequestTag" is what onRequestSuccess
	 * checks before merging the reply.
	 */
	private void loadContacts() {
		String url = PFInterface.personalMusicListUrl(userId, AccountInfoManager.sharedManager().loginUserId(),
				mPage.page + 1, mPage.size, mPage.time);
		RoboSpiceInstance ins = RoboSpiceManager.getInstance().startGetRequest(PFWorksActivity.this, url,
				74, "freshRequestTag", 0, PFWorksActivity.this);

		this.putNetworkTask(ins);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG, "click at:" + position);
	}

	private PFPage<PFDiscoveryHotestFragment.Bean> mPage;

	@SuppressWarnings("serial")
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String errorDetail) {
		Log.i(TAG, "size = " + errorDetail);
		Log.i(TAG, "size = " + result);
		try {
			JSONObject jsonobject = new JSONObject(result);
			// optInt gives 0 when errorCode is absent, so a reply without that field is handled as
			// a success.
			int errorCode = jsonobject.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					
					Gson gson = new Gson();
					// If "musics" is missing or null the list is left as it was, but the adapter
					// is still notified below.
					if (!jsonobject.isNull("musics")) {
						ArrayList<PFDiscoveryHotestFragment.Bean> da = gson.fromJson(jsonobject.optJSONArray("musics").toString(), new TypeToken<List<PFDiscoveryHotestFragment.Bean>>() {
						}.getType());
						
						// Cached replies only fill a page that is still empty and never advance
						// paging, so a later live reply replaces them.
						if (request.isPreCache()) {
							if (mPage.isEmpty()) {
								mPage.dataArray = da;
							}
						}
						else {
							// Page 0 means the first live page, whose items replace the list;
							// later pages append their items.
							if (mPage.page == 0) {
								mPage.dataArray = da;
							}
							else {
								mPage.dataArray.addAll(da);
							}

							if (!mPage.dataArray.isEmpty()) {
								PFDiscoveryHotestFragment.Bean obj = mPage.dataArray.get(0);
								Log.i(TAG, "size = " + mPage.dataArray.size() + obj.id);
							}
							// The time cursor advances only when items came back, so an empty page
							// leaves paging unchanged and the next pull-up asks for the same page
							// again.
							if (da.size() > 0) {
								mPage.step(jsonobject.optLong("time"));
							}
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			else {
				Log.i(TAG, "errorDetail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only live replies end the refresh spinner, so it keeps running after a cached reply
		// until the live one arrives; it also ends after a JSON error or a non-zero errorCode.
		if (!request.isPreCache()) {
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String result) {
		// A failure only stops the spinner; mPage is unchanged, so the next pull repeats the same
		// request.
		mListView.onRefreshComplete();
		Log.i(TAG, "errorDetail" + result);
	}

	/**
	 * Each row maps to mPage.dataArray by position; click handlers find their row through an index
	 * tag stored on each image view.
	 */
	class WorksAdapter extends BaseAdapter {
		String[] itemsString;

		LayoutInflater mInflater;
		private Activity mActivity;

		View.OnClickListener iconClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row index comes from the tag set in getView under the view's own id as key.
				int index = (Integer) (v.getTag(v.getId()));
				PFDiscoveryHotestFragment.Bean data = mPage.dataArray.get(index);
				int clickId = v.getId();
				if (isShare) {
					shareWorkToFriend(data.id);
				}
				else {
					if (clickId == R.id.photo) {
						startActivity(PersonalInfoActivity.createActivity(PFWorksActivity.this,
								Integer.valueOf(data.user_id), data.user.nickname));
					}
					else if (clickId == R.id.cover) {

						startActivity(PFWorkDetailActivity.createIntent(PFWorksActivity.this, data.img,
								Integer.valueOf(data.id)));
					}
				}

			}
		};

		public WorksAdapter(Activity activity) {
			mActivity = activity;
			mInflater = LayoutInflater.from(PFWorksActivity.this);
			itemsString = getResources().getStringArray(R.array.setting_item_string);
		}

		@Override
		public int getCount() {
			return mPage.dataArray.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Needs a logged-in user, and sends the user to the login screen otherwise. The like is
		 * applied locally first, then posted; a non-zero errorCode, an unparseable reply or a
		 * failed request toggles it again to undo it.
		 */
		private void likeWorkAtIndex(final int index) {
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				startActivity(PFPhoneLoginActivity.class);

				return;
			}

			String url = PFInterface.musicLikeUrl();
			String post = "";
			
			JSONObject json;
			try {
				json = new JSONObject();
				json.put("userId", AccountInfoManager.sharedManager().loginUserId());
				json.put("musicId", mPage.dataArray.get(index).id);
				post = json.toString();
			} catch (Exception e) {
			}

			// post stays empty if building the JSON threw, and then neither the local toggle nor
			// the request happens.
			if (!post.equals("")) {
				likeWorkAtIndexLocal(index);

				RoboSpiceInstance ins = RoboSpiceManager.getInstance().startPostRequest(mActivity, url, post,
						"like", new RoboSpiceInterface() {

							@Override
							public void onRequestSuccess(RoboSpiceInstance request, String result, String errorDetail) {
								try {
									JSONObject jsonobject = new JSONObject(result);
									int errorCode = jsonobject.optInt("errorCode");
									if (errorCode == 0) {
										showCustomToast("成功");
									}
									else {
										showCustomToast("失败");
										likeWorkAtIndexLocal(index);
									}
								} catch (JSONException e) {
									showCustomToast("失败");
									likeWorkAtIndexLocal(index);
								}

							}

							@Override
							public void onRequestFailed(RoboSpiceInstance request, String result) {
								showCustomToast("失败");
								likeWorkAtIndexLocal(index);
							}

						});

				PFWorksActivity.this.putNetworkTask(ins);
			}

		}

		// Toggles the like state locally; called again to revert when the request fails
		private void likeWorkAtIndexLocal(final int index) {

			// A non-null visitor_like means the viewer already likes the work. Example: like_num
			// "5" while unliked becomes a non-null marker and "6"; while liked it becomes null and
			// "4". The count is clamped at 0, and a non-numeric like_num makes Integer.valueOf
			// throw.
			String stave = mPage.dataArray.get(index).visitor_like;
			int lik = Integer.valueOf(mPage.dataArray.get(index).like_num);
			if (stave == null) {
				stave = "999";
				lik++;
			}
			else {
				stave = null;
				lik--;
				if (lik < 0) {
					lik = 0;
				}
			}
			mPage.dataArray.get(index).visitor_like = stave;
			mPage.dataArray.get(index).like_num = "" + lik;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int index, View contentView, ViewGroup arg2) {
			PFDiscoveryHotestFragment.WorkItemHolder holder = null;
			// Reuses a recycled row only when it carries a holder; otherwise it inflates a fresh
			// row and looks up its child views once.
			if (contentView == null || contentView.getTag() == null) {
				contentView = mInflater.inflate(R.layout.list_item_work, null);
				holder = new PFDiscoveryHotestFragment.WorkItemHolder();
				contentView.setTag(holder);

				holder.playButton = (AudioPlayButton) contentView.findViewById(R.id.player);
				holder.photo = (InstrumentedDraweeView) contentView.findViewById(R.id.photo);
				holder.cover = (InstrumentedDraweeView) contentView.findViewById(R.id.cover);
				holder.like_num = (TextView) contentView.findViewById(R.id.like_num);
				holder.comment_num = (TextView) contentView.findViewById(R.id.comment_num);
				holder.tag = (EmojiTextView) contentView.findViewById(R.id.tag);
				holder.likeIcon = (ImageView) contentView.findViewById(R.id.like_icon);
				holder.staveIcon = (ImageView) contentView.findViewById(R.id.stave_icon);
			}
			else {
				holder = (PFDiscoveryHotestFragment.WorkItemHolder) contentView.getTag();
			}

			PFDiscoveryHotestFragment.Bean data = mPage.dataArray.get(index);

			String[] urls = { data.audio };
			holder.playButton.setRecource(urls, false);
			// The button shows playing only when the shared player is playing this row's audio,
			// compared through attachmentDownloadUrlNoSize; otherwise it is set to stopped, so a
			// recycled row does not keep another row's state.
			if (MusicApplication.shareInstance().player.isPlaying()
					&& MusicApplication.shareInstance().player.getCurrentUrl() != null
					&& MusicApplication.shareInstance().player.getCurrentUrl().equals(
							PFInterface.attachmentDownloadUrlNoSize(data.audio))) {
				holder.playButton.onStart();
			}
			else {
				holder.playButton.onStop();
			}

			holder.tag.setText(data.title);

			int likeNum = Integer.valueOf(data.like_num);
			String likeStr;
			// Counts strictly above 10000 show in units of w and those above 1000 in units of k,
			// with one decimal place: 12345 gives "1.2w", 1500 gives "1.5k", and 1000 stays
			// "1000".
			if (likeNum > Math.pow(10, 4)) {
				likeStr = String.format("%.1fw", (float) likeNum / 10000);
			}
			else if (likeNum > Math.pow(10, 3)) {
				likeStr = String.format("%.1fk", (float) likeNum / 1000);
			}
			else {
				likeStr = String.format("%d", likeNum);
			}
			holder.like_num.setText(likeStr);

			// Same thresholds and format as the like count.
			int commentNum = Integer.valueOf(data.comment_num);
			String commentStr;
			if (commentNum > Math.pow(10, 4)) {
				commentStr = String.format("%.1fw", (float) commentNum / 10000);
			}
			else if (commentNum > Math.pow(10, 3)) {
				commentStr = String.format("%.1fk", (float) commentNum / 1000);
			}
			else {
				commentStr = String.format("%d", commentNum);
			}
			holder.comment_num.setText(commentStr);

			InstrumentedDraweeView mDraweeView = holder.photo;
			PipelineDraweeControllerBuilder controllerBuilder;
			DraweeController controller;
			// The avatar is requested as a square of photo_vactor_size_normal pixels.
			int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(
							Uri.parse(PFInterface.imageAttachmentUrl(data.user.portrait, new PFInterface.Size(size, size)))).build();
			controllerBuilder = Fresco.newDraweeControllerBuilder();
			controller = controllerBuilder.setImageRequest(imageRequest)
					.setOldController(mDraweeView.getController()).setControllerListener(mDraweeView.getListener())
					.setAutoPlayAnimations(true).build();
			mDraweeView.setController(controller);
			// The index is written on every bind, so a recycled view always points at the row it
			// currently shows.
			mDraweeView.setTag(mDraweeView.getId(), index);
			mDraweeView.setOnClickListener(iconClickListener);

			mDraweeView = holder.cover;
			int dwidth = getWindowManager().getDefaultDisplay().getWidth();

			// The cover is requested as a square half the display width on each side.
			int photoSize = dwidth / 2;

			imageRequest = ImageRequestBuilder.newBuilderWithSource(
					Uri.parse(PFInterface.imageAttachmentUrl(data.img, new PFInterface.Size(photoSize, photoSize)))).build();
			controllerBuilder = Fresco.newDraweeControllerBuilder();
			controller = controllerBuilder.setImageRequest(imageRequest)
					.setOldController(mDraweeView.getController()).setControllerListener(mDraweeView.getListener())
					.setAutoPlayAnimations(true).build();
			mDraweeView.setController(controller);
			mDraweeView.setTag(mDraweeView.getId(), index);
			mDraweeView.setOnClickListener(iconClickListener);
			// Captured so the cover's click handler can stop this row's play button before it
			// opens the detail screen or shares.
			final PFDiscoveryHotestFragment.WorkItemHolder clickHolder = holder;
			// This listener replaces the one set just above, so cover taps are handled here.
			mDraweeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) (v.getTag(v.getId()));
					PFDiscoveryHotestFragment.Bean data = mPage.dataArray.get(index);
					int clickId = v.getId();

					if (isShare) {
						clickHolder.playButton.onStop();
						shareWorkToFriend(data.id);
					}
					else {
						startActivity(PFWorkDetailActivity.createIntent(PFWorksActivity.this, data.img,
								Integer.valueOf(data.id)));
						clickHolder.playButton.onStop();
					}
				}
			});

			// The like icon is selected when visitor_like is set, and the stave icon is shown only
			// when stave_type is present.
			holder.likeIcon.setSelected(data.visitor_like != null);

			if (data.stave_type != null) {
				holder.staveIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.staveIcon.setVisibility(View.GONE);
			}

			return contentView;
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		// Resets paging through fresh() before requesting; a pull-up skips this step and continues
		// from the current page.
		mPage.fresh();
		loadContacts();

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		loadContacts();

	}

	/**
	 * Returns the work id to the caller as "share_music_id" with RESULT_OK, then closes this
	 * screen.
	 */
	private void shareWorkToFriend(String musicId) {
		Intent data = new Intent();
		data.putExtra("share_music_id", musicId);
		setResult(RESULT_OK, data);
		finish();
	}
}
