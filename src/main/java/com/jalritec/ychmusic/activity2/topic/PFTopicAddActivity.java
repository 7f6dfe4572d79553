/*
 * Lets the user pick one topic from a paged server list, or type a new local one, and returns the
 * choice to the caller. Topics live in mPage: they are seeded from cache in onCreate, replaced by
 * the first page and extended by later pages in onRequestSuccess. TopicAdapter renders that same
 * list and checks the row whose id and name equal topicId and topicName. Row clicks, the first
 * loaded topic and the add button all write that pair, and the header's right button sends it
 * back. initViews must run before initEvents, which wires the listeners and the keyboard manager
 * and then starts an automatic refresh.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.jalritec.util.DensityUtil;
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
public class PFTopicAddActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface, PFHeader.PFHeaderListener {
	// One topic as decoded by Gson from the "topics" array, matched by field name; every field is
	// kept as a String, so id is parsed with Integer.valueOf wherever a numeric id is needed.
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

	// Reads mPage.dataArray directly, so every change to that list must be followed by
	// notifyDataSetChanged; getItem and getItemId are placeholders, so clicks look rows up by
	// position instead.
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
			// A recycled view is reused only if it carries an ItemHolder tag; otherwise a fresh
			// row is inflated and tagged.
			if (view == null || view.getTag() == null) {
				view = LayoutInflater.from(PFTopicAddActivity.this).inflate(R.layout.item_topic_add_item, null);

				holder = new ItemHolder();

				holder.name = (TextView) view.findViewById(R.id.topic_name);
				holder.gou = (ImageView) view.findViewById(R.id.topic_check);

				view.setTag(holder);
			} else
				holder = (ItemHolder) view.getTag();

			Bean msg = mPage.dataArray.get(position);

			holder.name.setText(msg.name);

			// The check mark needs both id and name to match, so locally added topics, which all
			// share id 0, are told apart by name; e.g. after adding "jazz", topicId is 0 and
			// topicName is "jazz", so only that row is checked.
			boolean bVisible = (Integer.valueOf(msg.id) == topicId && msg.name.equals(topicName));

			holder.gou.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);

			return view;
		}
	}

	static class ItemHolder {
		TextView name;
		ImageView gou;
	}

	private static final String TAG = "PFTopicAddActivity";
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private PtrFrameLayout ptrFrameLayout;
	private TopicAdapter mAdapter;
	private PFPage<Bean> mPage;

	private EditText edit_local;
	private ImageButton btn_add_local;

	// Current selection, returned by onRightClicked; until a first page loads or the user picks a
	// row, the result is id 1 with an empty name.
	private int topicId = 1;
	private String topicName = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pftopic_add);

		mPage = new PFPage<Bean>();

		// The cached list is loaded before the adapter is created, so the first draw can already
		// show earlier results.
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

		View listheader = LayoutInflater.from(this).inflate(R.layout.topic_add_header, null);

		// Fixes the input header row at 50 dp, converted to pixels for the current screen density.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(PFTopicAddActivity.this, 50));
		listheader.setLayoutParams(params);

		mListView.getRefreshableView().addHeaderView(listheader);

		btn_add_local = (ImageButton) listheader.findViewById(R.id.btn_add_local);
		edit_local = (EditText) listheader.findViewById(R.id.edit_topic_local);

		edit_local.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, actionId + "," + event);

				// The event is null when the keyboard sends an editor action, so it is checked
				// before reading the key code; both Done and Enter go through the add button's
				// handler.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					btn_add_local.performClick();
					return true;
				}
				return false;
			}
		});

		btn_add_local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String talk = edit_local.getText().toString();

				// Empty input is ignored, and a name already in the list is rejected silently
				// without changing the selection.
				if (!TextUtils.isEmpty(talk)) {
					boolean bContain = false;
					for (int i = 0; i < mPage.dataArray.size(); i++) {
						Bean bean = mPage.dataArray.get(i);
						if (bean.name.equals(talk)) {
							bContain = true;
							break;
						}
					}

					if (bContain)
						return;

					Bean bean = new Bean();

					bean.name = edit_local.getText().toString();
					bean.id = "0";

					// The new topic goes to index 0 with id "0" and becomes the selection at once,
					// so it shows first and checked.
					mPage.dataArray.add(0, bean);

					topicName = talk;
					topicId = 0;

					mAdapter.notifyDataSetChanged();

					edit_local.setText("");

					hideKeyboard();
				}
			}
		});
	}

	private InputMethodManager manager;

	// Works only after initEvents has set manager; it returns false when the window's soft input
	// mode is the hidden state or nothing has focus.
	private boolean hideKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		hideKeyboard();
		super.onDestroy();
	}

	@Override
	protected void initEvents() {
		// Must be set before hideKeyboard runs, which the add button and onDestroy both call.
		manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));

		mHeaderLayout.setDefaultTitle("选择话题", "");
		mHeaderLayout.getmRightBtn().setText("确定");
		mHeaderLayout.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));

		mAdapter = new TopicAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);

		mHeaderLayout.setListener(this);

		ptrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Lets the pull start only when the inner list view cannot scroll further up.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView.getRefreshableView(), header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull-down starts from mPage.fresh() and then requests the next page from
				// mPage's state.
				mPage.fresh();
				loadContacts();
			}
		});

		// Starts a refresh 300 ms after setup, which goes through onRefreshBegin just like a
		// manual pull.
		ptrFrameLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrameLayout.autoRefresh(true);
			}
		}, 300);
	}

	// Pull-down refresh is handled by ptrFrameLayout's handler, so this callback stays empty.
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadContacts();

	}

	@SuppressWarnings("unchecked")
	private void loadContacts() {
		// The server is asked for page mPage.page + 1, with mPage's size and time; the tag
		// "freshRequestTag" is what onRequestSuccess checks before using the reply.
		String url = PFInterface.topicCommendUrl(mPage.page + 1, mPage.size, mPage.time);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
				"freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
		// Runs on the UI thread because it replaces the list and calls the adapter and refresh
		// views.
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

							// If "topics" is missing or null, the list and paging state stay as
							// they were, but the adapter is still notified and both refresh
							// indicators are completed.
							if (!_response.isNull("topics")) {
								List<Bean> array = mGson.fromJson(_response.optJSONArray("topics").toString(),
										new TypeToken<List<Bean>>() {
										}.getType());

								// A pre-cache reply fills the list only when it is still empty,
								// and then leaves run() without changing the paging state or
								// saving the cache.
								if (request.isPreCache()) {
									if (mPage.isEmpty()) {
										mPage.dataArray = (ArrayList<Bean>) array;
										mAdapter.notifyDataSetChanged();
									}
									return;
								}

								// The first page replaces the list and selects its first topic,
								// overriding any earlier selection; later pages are appended to
								// the end.
								if (mPage.page == 0) {
									mPage.dataArray = (ArrayList<Bean>) array;
									if (array.size() > 0) {
										topicId = Integer.valueOf(array.get(0).id);
										topicName = array.get(0).name;
									}
								} else
									mPage.dataArray.addAll(array);

								Bean first = mPage.dataArray.isEmpty() ? null : mPage.dataArray.get(0);

								// mPage.step is called, with the reply's "time" value, only when
								// the page held topics.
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

	// On failure the list is left unchanged; only the two refresh indicators are stopped.
	@Override
	public void onRequestFailed(final RoboSpiceInstance request, final String url) {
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

	// Returns the pair as TOPIC_ID (int) and TOPIC_NAME extras; the result is OK even if nothing
	// was chosen, giving the defaults.
	@Override
	public void onRightClicked() {
		Intent mIntent = new Intent();
		mIntent.putExtra("TOPIC_ID", topicId);
		mIntent.putExtra("TOPIC_NAME", topicName);

		setResult(RESULT_OK, mIntent);
		finish();
	}

	/*
	 * Positions are offset by two: the pull-to-refresh header and the local
	 * topic input header.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For example, a tap at position 2 selects dataArray index 0.
		topicId = Integer.valueOf(mPage.dataArray.get(position - 2).id);
		topicName = mPage.dataArray.get(position - 2).name;

		mAdapter.notifyDataSetChanged();
	}
}
