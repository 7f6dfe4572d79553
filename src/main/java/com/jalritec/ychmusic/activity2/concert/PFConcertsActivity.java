/*
 * Lists nearby private concerts in a pull-to-refresh ListView and opens a concert's detail screen
 * on tap. onCreate loads the cached page before the adapter is attached, so earlier results show
 * at once; a delayed auto refresh then calls loadContacts, which builds a location-based URL and
 * sends a request. onRequestSuccess replaces the page data, saves it to the cache, and may add a
 * topic banner as a list header. mPage.dataArray is the data shared by the adapter, the click
 * handler and the response handler. Whether a topic header is present changes how list positions
 * map to concerts.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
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
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFConcertsActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface
{
	private static final String TAG = "PFConcertsActivity";
	private ListView	mListView;
	private PFHeader	mHeaderLayout;
	private ConcetsAdapter mAdapter;
	/**
	 * Holds the concert list. It is filled from the cache in onCreate and replaced on each
	 * successful fresh response.
	 */
	private PFPage<PFConcertDetailActivity.Bean> mPage;
	private View mEmpty;
	private PtrFrameLayout ptrFrameLayout;
	/**
	 * Set from the response's "topic" object. The banner view is created only once, the first time
	 * this is non-null.
	 */
	private CoverTopicBean	topicBean;
	private View			topicLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfconcerts);
		mPage = new PFPage<>();
		// The cache key is TAG, which saveCache also uses in onRequestSuccess, so the two must
		// stay the same.
		mPage.loadCache(new TypeToken<ArrayList<PFConcertDetailActivity.Bean>>(){}.getType(), TAG);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews()
	{
		mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("私享音乐会", "");

		mListView = (ListView) findViewById(R.id.chatlist_listview);
		ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);

		PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
		ptrFrameLayout.setHeaderView(header);
		ptrFrameLayout.addPtrUIHandler(header);
		mEmpty = findViewById(R.id.chatlist_emptyview);
	}

	private void freshTopic()
	{
		// The null check on topicLayout stops a second header being added on later refreshes.
		// Later topics are stored in topicBean, but the banner text set here is not changed.
		if (topicBean != null && topicLayout == null)
		{
			topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			topicLayout.setLayoutParams(layoutParams);
			// Detaching the adapter before addHeaderView and attaching it again makes the ListView
			// wrap the adapter with the new header.
			mListView.setAdapter(null);
			mListView.addHeaderView(topicLayout);
			mListView.setAdapter(mAdapter);
			topicLayout.setVisibility(View.VISIBLE);
			TextView name = (TextView) topicLayout.findViewById(R.id.text_show);
			TextView sub = (TextView) topicLayout.findViewById(R.id.text_show_sub);
			InstrumentedDraweeView cover = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);

			// The banner keeps a 64:21 ratio across the screen width. For example, a width of 1080
			// gives 1080 * 21 / 64.0 = 354.375, which the cast truncates to a height of 354.
			cover.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			cover.getLayoutParams().height = (int)(cover.getLayoutParams().width * 21 / 64.0f);

			name.setText(topicBean.getTitle());
			sub.setText(topicBean.getDetail());
			PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), cover, this);
			cover.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The click handler reads topicBean when it runs, so it uses whatever topic is
					// stored at the time of the click.
					DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFConcertsActivity.this);
				}
			});
		}
	}

	@Override
	protected void initEvents()
	{
		mAdapter = new ConcetsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mHeaderLayout.setListener(this);
		ptrFrameLayout.setPtrHandler(new PtrHandler()
		{
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View header, View content)
			{
				// A refresh is allowed only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, mListView, content);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout)
			{
				// The page is reset before loading, so the response replaces the list instead of
				// adding to it.
				mPage.fresh();
				loadContacts();
			}
		});
		// The first refresh is started 300 ms after setup, once the layout has been attached.
		ptrFrameLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ptrFrameLayout.autoRefresh(true);
			}
		}, 300l);
	}


	private void loadContacts()
	{
		// Coordinates start at 0 and are taken from the device strings only when those strings are
		// non-empty. Each present string must parse as a double.
		double lan = 0, lon = 0;
		if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan()))
			lan = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
		if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon()))
			lon = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());

		// A user-selected position replaces the device one when the selected latitude is positive.
		if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0.0f)
			lan = AccountInfoManager.sharedManager().getUserSelectedLatitude();
		if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0.0f)
			lon = AccountInfoManager.sharedManager().getUserSelectedLongitude();

		String url = PFInterface.datingConcertsListUrl(lon, lan, 50000.0f);

		int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
		// When a city is selected and the parameter name is non-empty, the code is added as an
		// extra query parameter. For example, a name of "c" with code 21 appends "&c=21".
		if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0)
		{
			url += "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
		}
		// The tag "freshRequestTag" is the value that onRequestSuccess checks before using the
		// response.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// When the topic header is present, position 0 is the header, so position 3 maps to
		// concert index 2.
		int index = position - (topicLayout == null ? 0 : 1);
		// the topic header itself has no concert behind it
		if (index < 0)
			return;
		startActivity(PFConcertDetailActivity.createActivity(this, mPage.dataArray.get(index)));
	}

	@Override
	public void onLeftClicked()
	{
		this.finish();
	}

	@Override
	public void onRightClicked()
	{

	}
	/**
	 * Caches the row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	private class ConcertHolder
	{
		InstrumentedDraweeView photo;
		TextView			status;
		EmojiTextView title;
		TextView time;
		TextView viewerNum;
		TextView address;
		TextView price;
		TextView distance;
	}
	private class ConcetsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mPage.dataArray.size();
		}
		@Override
		public Object getItem(int i)
		{
			return null;
		}
		@Override
		public long getItemId(int i)
		{
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			ConcertHolder holder;
			// A recycled view without a tag is inflated again, because it cannot supply a holder.
			if (convertView == null || convertView.getTag() == null)
			{
				holder = new ConcertHolder();
				convertView = LayoutInflater.from(PFConcertsActivity.this).inflate(R.layout.layout_concert_list, null);
				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
				holder.title = (EmojiTextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.viewerNum = (TextView) convertView.findViewById(R.id.viewer);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				convertView.setTag(holder);
			}
			else
				holder = (ConcertHolder) convertView.getTag();

			PFConcertDetailActivity.Bean data = mPage.dataArray.get(position);

			// The image URL is sized from the photo view's current width and height.
			String uri = PFInterface.imageAttachmentUrl(data.icon, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(Uri.parse(uri)).build();
			DraweeController draweeController = Fresco.newDraweeControllerBuilder().
					setImageRequest(imageRequest).
					setOldController(holder.photo.getController()).
					setControllerListener(holder.photo.getListener()).
					setAutoPlayAnimations(true).build();
			holder.photo.setController(draweeController);
			holder.title.setText(data.title);
			holder.time.setText(PFDateFormat.getMineTime(data.show_time));
			if (!TextUtils.isEmpty(data.location))
				holder.address.setText(data.location);
			else
				holder.address.setText("");
			// The distance is hidden first because rows are recycled. setDistanceWithPosition
			// shows it again only when all four coordinates are available.
			holder.distance.setVisibility(View.GONE);
			setDistanceWithPosition(data.lon, data.lat, holder.distance);
			// The status value picks both the label text and the background drawable.
			holder.status.setText(PFConcertStatus.ValueOf(data.status).toString());
			holder.status.setBackgroundResource(PFConcertStatus.ValueOf(data.status).getBackgroundRes());
			// data.price must parse as a double. The formatted price is split at the dot, so a
			// formatted "128.50" becomes "128" and "50".
			String[] prices = PFNumberFormat.getPrice(Double.valueOf(data.price)).split("\\.");
			String s = data.price;
			if (prices.length > 0)
				s = prices[0];
			// The whole number is drawn large. When there is a fractional part, the next call
			// replaces this text with the whole number large and ".fraction" in normal size.
			holder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", s) + "</font></big>元"));
			if (prices.length > 1)
				holder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + prices[0] + "</font></big><font color='" +
						getResources().getColor(R.color.price) + "'>" + "." + prices[1]+ "</font>元"));
			return convertView;
		}
	}

	public void setDistanceWithPosition(String longiStr, String latiStr,
										TextView mDistance) {

		String localLongi = BaiduLBSManager.getInstance().getLongitude();
		String localLati = BaiduLBSManager.getInstance().getLatitude();

		// The method returns early, leaving the view hidden, if either the current location or the
		// concert's coordinates are missing.
		if (TextUtils.isEmpty(localLati) || TextUtils.isEmpty(localLongi)
				|| TextUtils.isEmpty(longiStr) || TextUtils.isEmpty(latiStr)) {
			return;
		}

		// LatLng takes latitude first, so the string arguments are swapped relative to this
		// method's parameter order.
		LatLng l1 = new LatLng(Double.valueOf(latiStr),
				Double.valueOf(longiStr));
		LatLng l2 = new LatLng(Double.valueOf(localLati),
				Double.valueOf(localLongi));
		// DistanceUtil gives the distance in metres, which getDistance turns into a short label.
		double distance = DistanceUtil.getDistance(l1, l2);
		mDistance.setText(getDistance(distance));
		mDistance.setVisibility(View.VISIBLE);
	}

	/**
	 * Examples: 850.7 becomes "850m", and 98999 becomes "99.0km" because %.1f rounds 98.999.
	 */
	private String getDistance(double m) {
		if (m < 1000) { // 小于1000米,显示具体 米数 如 900m
			return String.format("%dm", (int) m);
		} else if (m < 99000) { // 1000米以上,显示几点几公里,如距离是1234.5 则显示 1.2km
			return String.format("%.1fkm", m / 1000);
		} else { // 大于99km,显示 大于99km
			return "大于99km";
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response,
								 String jsonResult) {
		Log.i(TAG, "size = " + jsonResult);
		Log.i(TAG, "size = " + response);
		try {
			JSONObject obj = new JSONObject(response);
			// optInt returns 0 when "errorCode" is missing, so a response without it is handled as
			// a success.
			final int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) {
				// success
				if (request.getTag().equalsIgnoreCase("freshRequestTag"))
				{
					Gson gson = new Gson();
					// A null or missing "concerts" entry leaves the current list in place.
					if (!obj.isNull("concerts"))
					{
						ArrayList<PFConcertDetailActivity.Bean> list = gson.fromJson(obj.optJSONArray("concerts").toString(), new TypeToken<List<PFConcertDetailActivity.Bean>>() {
						}.getType());
						mPage.dataArray = list;
					}
					if (!obj.isNull("topic"))
					{
						topicBean = gson.fromJson(obj.optJSONObject("topic").toString(), CoverTopicBean.class);
						freshTopic();
					}
					mPage.saveCache(TAG);
					mAdapter.notifyDataSetChanged();

					// A response served from the pre-cache returns before refreshComplete, so the
					// refresh indicator keeps running until the network response arrives.
					if (request.isPreCache())
					{
						mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
						return;
					}
				}
			}
			else
			{
				Log.i(TAG, "errorDetail");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// This point is also reached after a JSONException or a non-zero error code, so the
		// refresh always ends for responses that are not from the pre-cache.
		ptrFrameLayout.refreshComplete();
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String jsonResult)
	{
		// The UI changes are posted with runOnUiThread, which runs them on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ptrFrameLayout.refreshComplete();
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				showCustomToast("网络请求失败，请稍后重试");
			}
		});

	}

}
