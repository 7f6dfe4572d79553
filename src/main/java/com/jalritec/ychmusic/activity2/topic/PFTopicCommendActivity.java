/*
 * Shows a paged, cached list of topics, each with its name, an optional description and an icon,
 * and opens a topic's talks when its row is tapped. onCreate seeds mPage from cache, then
 * initViews and initEvents bind the views, adapter and refresh handlers. A pull-down or the
 * automatic refresh asks for the next page through loadContacts, and onRequestSuccess replaces or
 * extends the list on the UI thread before saving it to the cache. The header's right button opens
 * the publish screen.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "rawtypes" })
public class PFTopicCommendActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface, PFHeader.PFHeaderListener {
	// One topic decoded by Gson from the "topics" array by field name; id stays a String until
	// onItemClick parses it.
	class Bean {
		String id;
		String modify_time;
		String name;
		String destroyed;
		String commend;
		String description;
		String create_time;
		String talk_num;
		String user_id;
		String icon;

	}

	// Reads mPage.dataArray directly, so any change to that list needs notifyDataSetChanged;
	// getItem and getItemId are placeholders, and onItemClick indexes the list itself.
	class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPage.dataArray.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ItemHolder holder = null;
			// Only tagged views are reused; an untagged or missing view leads to a fresh inflate
			// and a new ItemHolder.
			if (view == null || view.getTag() == null) {
				view = LayoutInflater.from(PFTopicCommendActivity.this).inflate(R.layout.item_topic_item, null);

				holder = new ItemHolder();

				holder.name = (TextView) view.findViewById(R.id.topic_name);
				holder.sub_name = (TextView) view.findViewById(R.id.topic_sub);
				holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo);

				view.setTag(holder);
			} else
				holder = (ItemHolder) view.getTag();

			Bean msg = mPage.dataArray.get(position);

			holder.name.setText(msg.name);

			// An empty or null description hides the subtitle with GONE, so it takes no space and
			// the row shrinks to the name.
			if (!TextUtils.isEmpty(msg.description)) {
				holder.sub_name.setVisibility(View.VISIBLE);
				holder.sub_name.setText(msg.description);
			} else
				holder.sub_name.setVisibility(View.GONE);

			// The icon field is handed to PFFrescoUtils together with the drawee view; this
			// activity does no URL building of its own.
			PFFrescoUtils.loadImageIconWithAttachmentId(msg.icon, holder.photo, PFTopicCommendActivity.this);

			return view;
		}
	}

	static class ItemHolder {
		TextView name;
		TextView sub_name;
		InstrumentedDraweeView photo;
	}

	private static final String TAG = "PFTopicCommendActivity";
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private PtrFrameLayout ptrFrameLayout;
	private TopicAdapter mAdapter;
	private PFPage<Bean> mPage;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pftopic_commend);

		mPage = new PFPage<Bean>();

		// The cached list is loaded before the adapter exists, so the first draw can show earlier
		// results.
		mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
		}.getType(), TAG);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);

		ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
		PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
		ptrFrameLayout.setHeaderView(header);
		ptrFrameLayout.addPtrUIHandler(header);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setDefaultTitle("话题", "");
		mHeaderLayout.setRightButtonSrc(R.drawable.btn_tianjia_0);

		mAdapter = new TopicAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);

		mHeaderLayout.setListener(this);

		ptrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// The pull begins only when the inner list view is already scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView.getRefreshableView(), header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull-down runs mPage.fresh() before requesting, so loadContacts works from the
				// state that call leaves.
				mPage.fresh();
				loadContacts();
			}
		});

		// Starts a refresh 300 ms after setup, going through onRefreshBegin like a manual pull.
		ptrFrameLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrameLayout.autoRefresh(true);
			}
		}, 300);
	}

	// Pull-down is handled by ptrFrameLayout's handler, so this callback stays empty.
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadContacts();

	}

	@SuppressWarnings("unchecked")
	private void loadContacts() {
		// Requests page mPage.page + 1 with mPage's size and time, tagged "freshRequestTag" so
		// onRequestSuccess accepts the reply.
		String url = PFInterface.topicCommendUrl(mPage.page + 1, mPage.size, mPage.time);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
				"freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);

				try {
					JSONObject _response = new JSONObject(msg);
					int errorCode = _response.optInt("errorCode");
					if (errorCode == 0) {

						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {

							Gson mGson = new Gson();

							if (!_response.isNull("topics")) {
								List<Bean> array = mGson.fromJson(_response.optJSONArray("topics").toString(),
										new TypeToken<List<Bean>>() {
										}.getType());

								// A pre-cache reply fills the list only if it is still empty, then
								// leaves run() without stepping the page or saving the cache.
								if (request.isPreCache()) {
									if (mPage.isEmpty()) {
										mPage.dataArray = (ArrayList<Bean>) array;
										mAdapter.notifyDataSetChanged();
									}
									return;
								}

								// When mPage.page is 0 the list is replaced by this page;
								// otherwise the page is appended.
								if (mPage.page == 0)
									mPage.dataArray = (ArrayList<Bean>) array;
								else
									mPage.dataArray.addAll(array);

								Bean first = mPage.dataArray.isEmpty() ? null : mPage.dataArray.get(0);

								// mPage.step gets the reply's "time" value only when the page held
								// at least one topic.
								if (array.size() > 0)
									mPage.step(_response.optLong("time"));

								mPage.saveCache(TAG);
							}
							mAdapter.notifyDataSetChanged();
						}

					} else {
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mListView.onRefreshComplete();

				ptrFrameLayout.refreshComplete();
			}
		});

	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, final String url) {
		// On failure the list stays as it was; only both refresh indicators are stopped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ptrFrameLayout.refreshComplete();
				mListView.onRefreshComplete();
				Log.i(TAG, "errorDetail");
			}
		});

	}

	@Override
	public void onLeftClicked() {
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		startActivity(PFTalkPublishActivity.class);
	}

	/*
	 * Positions are offset by one for the pull-to-refresh header.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the talks screen with the tapped topic's id, parsed to an int, and its name; e.g.
		// position 1 maps to dataArray index 0.
		startActivity(PFTalksActivity.createIntent(this, Integer.valueOf(mPage.dataArray.get(position - 1).id),
				mPage.dataArray.get(position - 1).name));
	}
}
