/*
 * Runs a shop screen that shows two kinds of goods, virtual items and reality items, in one
 * pull-to-refresh grid below an advertisement header. Each list lives in its own PFPage. It is
 * first filled from a cache in onCreate and is then replaced whenever its network request
 * succeeds. The adapter draws the virtual entries first and the reality entries after them. A
 * refresh starts both requests, and onRequestSuccess tells the responses apart by request tag,
 * saves each new list back to its cache and redraws the grid. Tapping an item opens a detail
 * screen for the chosen Bean, and the header's right button opens the order list for a logged-in
 * user.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFConvertActivity extends BaseActivity implements
        PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        RoboSpiceInterface, PullToRefreshBase.OnRefreshListener<HeaderGridView>,
        PFAdvertiseView.AdvertiseLoadListener {
	private static final String TAG = "PFContactsActivity";

	/**
	 * The two lists that the adapter joins end to end; each dataArray is swapped for a fresh list
	 * on every successful response rather than extended.
	 */
	private PFPage<Bean> mVirtualPage;
	private PFPage<Bean> mRealityPage;
	private PFHeader mHeaderLayout;
	private PullToRefreshGridView mListView;
	private ContactsAdapter mAdapter;
	/**
	 * Shows the user's coin count, which is written once in initViews from AccountInfoManager.
	 */
	private TextView num;
	/**
	 * Cache keys shared by loadCache in onCreate and saveCache in onRequestSuccess; a list is only
	 * found again if both use the same key.
	 */
	private static final String TAG_VIRTUAL = "TAG_VIRTUAL";
	private static final String TAG_REALITY = "TAG_REALITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insertcoin);

		// Loading the caches before initEvents attaches the adapter lets the grid show the last
		// saved lists while the delayed first refresh is still pending.
		mVirtualPage = new PFPage<Bean>();
		mVirtualPage.loadCache(new TypeToken<ArrayList<Bean>>() {
		}.getType(), TAG_VIRTUAL);
		mRealityPage = new PFPage<Bean>();
		mRealityPage.loadCache(new TypeToken<ArrayList<Bean>>() {
		}.getType(), TAG_REALITY);

		initViews();
		initEvents();
	}

	private View advertiseLayout;
	private PFAdvertiseView advertiseView;

	@Override
	protected void initViews() {
		// The header is inflated without a parent, so it gets explicit AbsListView layout params
		// before being added to the grid.
		advertiseLayout = LayoutInflater.from(this).inflate(
				R.layout.common_advertise_listhead_layout, null);
		advertiseView = (PFAdvertiseView) advertiseLayout
				.findViewById(R.id.advertise);
		advertiseView.setListener(this);
		// When the ads arrive, onAdvertiseLoadSuccess redraws the grid so the filled header is
		// measured again.
		advertiseView.loadStoreAds();

		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.getmRightBtn().setText("我的订单");
		mHeaderLayout.setDefaultTitle("商店", "");
		mHeaderLayout.setListener(this);
		findViewById(R.id.coins).setVisibility(View.GONE);
		num = (TextView) findViewById(R.id.num);
		num.setText(String.format("%d", AccountInfoManager.sharedManager()
				.userPropertyCoin()));

		mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
		int widthPixels = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		advertiseLayout.setLayoutParams(layoutParams);
		// As a grid header this view sits ahead of the goods in adapter positions, which is why
		// onItemClick subtracts an offset before indexing the lists.
		mListView.getRefreshableView().addHeaderView(advertiseLayout);
	}

	@Override
	protected void initEvents() {
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// With BOTH, pulling down and pulling up both call onRefresh, and each reloads page 1 of
		// both lists rather than appending a further page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAnimation(null);
		new Handler();
		// The first load waits AppConstants.LIST_DELAY_LOAD_TIME, and the cached lists stay on
		// screen until then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);

	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// A guest is sent to the phone login screen instead of the order list.
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			showCustomToast("请先登录");
			Intent it = new Intent(this, PFPhoneLoginActivity.class);
			startActivity(it);
			return;
		}
		Intent it = new Intent(this, PFGoodsOrderActivity.class);
		startActivity(it);
	}

	/**
	 * Asks for the first 50 virtual items; "freshRequestTag" is the string onRequestSuccess
	 * matches to route the reply into mVirtualPage, so the two must change together.
	 */
	private void loadVirtualInfo() {
		int page = 1;
		int size = 50;
		String url = PFInterface.itemHotUrl(page, size, 0);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "freshRequestTag", 0, this));
	}

	/**
	 * Asks for the first 50 reality items with the "coin" argument; "otherRequestTag" routes the
	 * reply into mRealityPage.
	 */
	private void loadRealityInfo() {
		int page = 1;
		int size = 50;
		String url = PFInterface.itemRealityUrl(page, size, 0, "coin");
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "otherRequestTag", 0, this));
	}

	/**
	 * One goods entry, filled by Gson from the "items" array or from the cache, and Parcelable so
	 * it can be handed to PFGoodsDetailActivity. Prices are kept as strings and parsed only when a
	 * discount is computed.
	 */
	public static class Bean implements Parcelable {
		public String id;
		public String title;
		public String icon;
		public String imgs;
		public String type;// "reality" for physical goods
		public String details;
		public String quantity;
		public String rmb;
		public String rmb_vip;
		public String coin;
		public String coin_vip;
		public String coin_redeem;
		public String point;
		public String point_vip;
		public String point_redeem;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in exactly the order Bean(Parcel) reads them; a new field must go
			// at the same position in both, or every later field is read into the wrong member.
			dest.writeString(this.id);
			dest.writeString(this.title);
			dest.writeString(this.icon);
			dest.writeString(this.imgs);
			dest.writeString(this.type);
			dest.writeString(this.details);
			dest.writeString(this.quantity);
			dest.writeString(this.rmb);
			dest.writeString(this.rmb_vip);
			dest.writeString(this.coin);
			dest.writeString(this.coin_vip);
			dest.writeString(this.coin_redeem);
			dest.writeString(this.point);
			dest.writeString(this.point_vip);
			dest.writeString(this.point_redeem);
		}

		public Bean() {
		}

		protected Bean(Parcel in) {
			this.id = in.readString();
			this.title = in.readString();
			this.icon = in.readString();
			this.imgs = in.readString();
			this.type = in.readString();
			this.details = in.readString();
			this.quantity = in.readString();
			this.rmb = in.readString();
			this.rmb_vip = in.readString();
			this.coin = in.readString();
			this.coin_vip = in.readString();
			this.coin_redeem = in.readString();
			this.point = in.readString();
			this.point_vip = in.readString();
			this.point_redeem = in.readString();
		}

		public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
			public Bean createFromParcel(Parcel source) {
				return new Bean(source);
			}

			public Bean[] newArray(int size) {
				return new Bean[size];
			}
		};

		/**
		 * Counts as on sale only when the VIP ratio is strictly between 0 and 1. For example, rmb
		 * "100" and rmb_vip "80" give 0.8, which is true; equal prices give 1 and a ratio of 0
		 * gives 0, both false.
		 */
		public boolean isOnsaleRmb() {
			float onsalevalue = onsaleValeuRmb();
			return onsalevalue > 0 && onsalevalue < 1;
		}

		public boolean isOnsaleCoin() {
			float onsalevalue = onsaleValueCoin();
			return onsalevalue > 0 && onsalevalue < 1;
		}

		public boolean isOnsale() {
			return isOnsaleCoin() || isOnsaleRmb();
		}

		/**
		 * Returns rmb_vip / rmb, or 0 when rmb is the literal "0". The check matches only that
		 * exact string: with "0.0", float division gives NaN or Infinity, and isOnsaleRmb rejects
		 * both. A non-numeric string makes Float.valueOf throw NumberFormatException.
		 */
		public float onsaleValeuRmb() {
			float onsalevalue = 0;
			if (!rmb.equalsIgnoreCase("0")) {
				onsalevalue = Float.valueOf(rmb_vip) / Float.valueOf(rmb);
			}
			return onsalevalue;
		}

		/**
		 * The Fit variants only delegate to the RMB figures, and the grid uses them, so a
		 * coin-only discount never shows the member tail.
		 */
		public float onsaleValeuFit() {
			float onsalevalue = 0;
			onsalevalue = onsaleValeuRmb();
			return onsalevalue;
		}

		public boolean isOnsaleFit() {
			boolean onsalevalue = false;
			onsalevalue = isOnsaleRmb();
			return onsalevalue;
		}

		/**
		 * Same ratio as the RMB version, taken from coin_vip and coin, with 0 when coin is the
		 * literal "0".
		 */
		public float onsaleValueCoin() {
			float onsalevalue = 0;
			if (!coin.equalsIgnoreCase("0")) {
				onsalevalue = Float.valueOf(coin_vip) / Float.valueOf(coin);
			}
			return onsalevalue;
		}

		/**
		 * Case-insensitive, and false for a null or empty type; onItemClick sets "reality" on
		 * entries from the reality list, so this returns true for them on the detail screen.
		 */
		public boolean isReality() {
			return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("reality");
		}
	}

	/**
	 * Stored as the row's tag so a recycled row is recognised; getView looks its views up again
	 * with findViewById on every bind.
	 */
	class ContactsItemHolder {
		TextView name;
		TextView price;
		Button price_tail;
		InstrumentedDraweeView photo;
	}

	class ContactsAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		/**
		 * View types must stay in the range 0 to typeCount - 1, because the grid uses them to pick
		 * which recycled rows it hands back.
		 */
		final int TYPE_VIRTUAL = 0;
		final int TYPE_REALITY = 1;
		final int typeCount = 2;

		public ContactsAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			// For example, 3 virtual and 2 reality entries give 5 rows, with the virtual ones
			// first.
			return mVirtualPage.dataArray.size() + mRealityPage.dataArray.size();
		}

		@Override
		public Object getItem(int position) {
			// Placeholder values; onItemClick works out the Bean from the position instead of from
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// With 3 virtual entries, positions 0 to 2 are virtual and position 3 onwards are
			// reality.
			if (position >= 0 && position < mVirtualPage.dataArray.size()) {
				return TYPE_VIRTUAL;
			} else {
				return TYPE_REALITY;
			}
		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ContactsItemHolder virtualItemHolder = null;
			ContactsItemHolder realityItemHolder = null;

			// A row with no tag is inflated fresh. Both types inflate the same layout, so the type
			// split only keeps recycled rows within their own kind.
			if (convertView == null || convertView.getTag() == null) {
				switch (type) {
				case TYPE_VIRTUAL: {
					convertView = mInflater.inflate(R.layout.list_item_vip,
							null);
					virtualItemHolder = new ContactsItemHolder();
					convertView.setTag(virtualItemHolder);

				}
					break;
				case TYPE_REALITY: {
					convertView = mInflater.inflate(R.layout.list_item_vip,
							null);
					realityItemHolder = new ContactsItemHolder();
					convertView.setTag(realityItemHolder);
				}
					break;
				}
			} else {
				switch (type) {
				case TYPE_VIRTUAL: {
					virtualItemHolder = (ContactsItemHolder) convertView
							.getTag();
				}
					break;
				case TYPE_REALITY: {
					realityItemHolder = (ContactsItemHolder) convertView
							.getTag();
				}
					break;
				}
			}

			switch (type) {
			case TYPE_VIRTUAL: {
				virtualItemHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				virtualItemHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				virtualItemHolder.photo = (InstrumentedDraweeView) convertView
						.findViewById(R.id.photo);
				virtualItemHolder.price_tail = (Button) convertView
						.findViewById(R.id.price_tail);
				// Only positions below the virtual size reach this branch, so get(position) stays
				// in range here.
				if (mVirtualPage.dataArray != null
						&& mVirtualPage.dataArray.size() > 0) {
					Bean data = mVirtualPage.dataArray.get(position);
					virtualItemHolder.name.setText(data.title);

					// For a formatted price such as "12.50", the split on a literal dot gives "12"
					// and "50". The whole part is drawn big, ".50" follows at normal size, and
					// then 元. With no dot, only the first setText is kept. The else branch falls
					// back to the raw rmb string when the split returns no pieces.
					String price = PFNumberFormat.getPrice(Double
							.valueOf(data.rmb));
					String[] prices = price.split("\\.");
					String priceStr;
					if (prices.length > 0) {
						priceStr = prices[0];
					} else {
						priceStr = data.rmb;
					}
					virtualItemHolder.price.setText(Html.fromHtml("<big><font color='"
							+ getResources().getColor(R.color.price)
							+ "' size='18'>"
							+ String.format("%s", priceStr)
							+ "</font></big>元"));
					// Replaces the whole-number text set just above whenever there is a fractional
					// part.
					if (prices.length > 1) {
						virtualItemHolder.price
								.setText(Html
										.fromHtml("<big><font color='"
												+ getResources().getColor(
														R.color.price) + "'>"
												+ prices[0]
												+ "</font></big>"
												+ "<font color='"
												+ getResources().getColor(
														R.color.price) + "'>."
												+ prices[1] + "</font>元"));
					}

					virtualItemHolder.price_tail
							.setVisibility(data.isOnsaleFit() ? View.VISIBLE
									: View.GONE);
					// The ratio is scaled by 10 for the 折 label; for example, 0.8 becomes 8.0,
					// which is passed to getOnsale.
					virtualItemHolder.price_tail.setText(String.format(
							"会员%s折",
							PFNumberFormat.getOnsale(data.onsaleValeuFit()
									* 10.0f)));
					// Measured widths are 0 before a row's first layout, so on a first bind the
					// weight stays 0. On later binds, a price of 120 plus a tail of 60 against a
					// layout of 170 gives 180 >= 170, so the weight becomes 1.
					int price_width = convertView.findViewById(R.id.price)
							.getMeasuredWidth();
					int tail_width = convertView.findViewById(
							R.id.price_tail_layout).getMeasuredWidth();
					int layout_width = convertView.findViewById(
							R.id.price_layout).getMeasuredWidth();
					Log.d(TAG, "tail_right:" + price_width);
					Log.d(TAG, "tail_right:" + tail_width);
					Log.d(TAG, "tail_right:" + layout_width);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) convertView
							.findViewById(R.id.price).getLayoutParams();
					// let the price text take the remaining space when it would overlap the tail
					layoutParams.weight = 0;
					if (price_width > 0 && tail_width > 0) {
						if (price_width + tail_width >= layout_width) {
							layoutParams.weight = 1;
						}
					}

					InstrumentedDraweeView draweeView = virtualItemHolder.photo;
					// The image is requested as a square as wide as the row; a row not yet laid
					// out reports width 0.
					String uri = PFInterface.imageAttachmentUrl(data.icon,new PFInterface.Size(convertView.getWidth(), convertView.getWidth()));
					ImageRequest request = ImageRequestBuilder
					        .newBuilderWithSource(Uri.parse(uri))
					        .build();
					// Passing the old controller lets Fresco reuse it when a recycled row is
					// rebound, and the view's own listener is kept on the new controller.
					DraweeController controller = Fresco.newDraweeControllerBuilder()
					        .setImageRequest(request)
					        .setOldController(draweeView.getController())
					        .setControllerListener(draweeView.getListener())
					        .setAutoPlayAnimations(true)
					        .build();
					draweeView.setController(controller);
				}
			}
				break;
			case TYPE_REALITY: {
				realityItemHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				realityItemHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				realityItemHolder.photo = (InstrumentedDraweeView) convertView
						.findViewById(R.id.photo);
				realityItemHolder.price_tail = (Button) convertView
						.findViewById(R.id.price_tail);
				if (mRealityPage.dataArray != null
						&& mRealityPage.dataArray.size() > 0) {
					// Reality rows are indexed after the virtual block; with 3 virtual entries,
					// position 4 maps to reality index 1.
					Bean data = mRealityPage.dataArray.get(position
							- mVirtualPage.dataArray.size());
					realityItemHolder.name.setText(data.title);
					// Formats the price the same way as the virtual branch: the whole part big,
					// and the fraction after a dot when there is one.
					String price = PFNumberFormat.getPrice(Double
							.valueOf(data.rmb));
					String[] prices = price.split("\\.");
					String priceStr;
					if (prices.length > 0) {
						priceStr = prices[0];
					} else {
						priceStr = data.rmb;
					}

					realityItemHolder.price.setText(Html.fromHtml("<big><font color='"
							+ getResources().getColor(R.color.price) + "'>"
							+ String.format("%s", priceStr)
							+ "</font></big>元"));
					if (prices.length > 1) {
						realityItemHolder.price.setText(Html.fromHtml("<big><font color='"
								+ getResources().getColor(R.color.price)
								+ "'>"
								+ prices[0]
								+ "</font></big>"
								+ "<font color='"
								+ getResources().getColor(R.color.price)
								+ "'>."
								+ prices[1] + "</font>元"));
					}
					realityItemHolder.price_tail
							.setVisibility(data.isOnsaleFit() ? View.VISIBLE
									: View.GONE);
					realityItemHolder.price_tail.setText(String.format(
							"会员%s折",
							PFNumberFormat.getOnsale(data.onsaleValeuFit()
									* 10.0f)));
					int price_width = convertView.findViewById(R.id.price)
							.getMeasuredWidth();
					int tail_width = convertView.findViewById(
							R.id.price_tail_layout).getMeasuredWidth();
					int layout_width = convertView.findViewById(
							R.id.price_layout).getMeasuredWidth();
					Log.d(TAG, "tail_right:" + price_width);
					Log.d(TAG, "tail_right:" + tail_width);
					Log.d(TAG, "tail_right:" + layout_width);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) convertView
							.findViewById(R.id.price).getLayoutParams();
					// let the price text take the remaining space when it would overlap the tail
					layoutParams.weight = 0;
					if (price_width > 0 && tail_width > 0) {
						if (price_width + tail_width >= layout_width) {
							layoutParams.weight = 1;
						}
					}

					InstrumentedDraweeView draweeView = realityItemHolder.photo;
					String uri = PFInterface.imageAttachmentUrl(data.icon,new PFInterface.Size(convertView.getWidth(), convertView.getWidth()));
					ImageRequest request = ImageRequestBuilder
					        .newBuilderWithSource(Uri.parse(uri))
					        .build();
					DraweeController controller = Fresco.newDraweeControllerBuilder()
					        .setImageRequest(request)
					        .setOldController(draweeView.getController())
					        .setControllerListener(draweeView.getListener())
					        .setAutoPlayAnimations(true)
					        .build();
					draweeView.setController(controller);
				}
			}
				break;
			}
			return convertView;
		}
	}

	@Override
	public void onAdvertiseLoadSuccess() {
		Log.i(TAG, "onAdvertiseLoadSuccess");
		// Runs on the UI thread whichever thread delivers the callback, because the adapter and
		// layout may only be touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				mListView.requestLayout();
			}
		});
	}

	@Override
	public void onAdvertiseLoadFailed() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("Conver", "clickat:" + position);
		// The first two positions come before the goods, so position 2 is virtual index 0. With 3
		// virtual entries, position 5 fails the first range check and maps to reality index 5 - 3
		// - 2 = 0.
		int index = position - 2;
		if (index >= 0 && index < mVirtualPage.dataArray.size()) {
			Intent intent = PFGoodsDetailActivity.createActivity(this,
					mVirtualPage.dataArray.get(index));
			startActivity(intent);
		} else {
			index = position - mVirtualPage.dataArray.size() - 2;
			if (index >= 0 && index < mRealityPage.dataArray.size()) {
				Log.d(TAG, "跳转到实物详情页面" + index);
				// Marks the listed Bean itself, so its isReality is true when it is parcelled to
				// the detail screen.
				mRealityPage.dataArray.get(index).type = "reality";
				Intent intent = PFGoodsDetailActivity.createActivity(this,
						mRealityPage.dataArray.get(index));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg,
			String url) {
		try {
			JSONObject obj = new JSONObject(msg);
			// optInt returns 0 when the key is absent, so a reply with no errorCode is treated as
			// a success.
			int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) {
				// The tag string picks which list the reply replaces; it must match the tag passed
				// in loadVirtualInfo or loadRealityInfo.
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Log.i("PFContactsActivity", "size = " + msg);
					if (!obj.isNull("items")) {
						Gson gson = new Gson();
						@SuppressWarnings("rawtypes")
						ArrayList array = gson.fromJson(obj
								.optJSONArray("items").toString(),
								new TypeToken<List<Bean>>() {
								}.getType());
						@SuppressWarnings("unchecked")
						ArrayList<Bean> tmpArray = array;
						// The new list is saved under the same key that onCreate loads, so the
						// next launch starts from this response.
						mVirtualPage.dataArray = tmpArray;
						mVirtualPage.step(0L);
						mVirtualPage.saveCache(TAG_VIRTUAL);
						mAdapter.notifyDataSetChanged();
						// A pre-cached reply returns before onRefreshComplete, so the refresh
						// indicator keeps running after it.
						if (request.isPreCache()) {
							return;
						}
					}
				} else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
					Gson gson = new Gson();
					if (!obj.isNull("items")) {
						Gson gson1 = new Gson();
						@SuppressWarnings("rawtypes")
						ArrayList array = gson1.fromJson(obj
								.optJSONArray("items").toString(),
								new TypeToken<List<Bean>>() {
								}.getType());
						@SuppressWarnings("unchecked")
						ArrayList<Bean> tmpArray = array;
						// Same handling as the virtual branch, stored and cached under
						// TAG_REALITY.
						mRealityPage.dataArray = tmpArray;
						mRealityPage.step(0L);
						mRealityPage.saveCache(TAG_REALITY);
						mAdapter.notifyDataSetChanged();
						if (request.isPreCache()) {
							return;
						}
					}
				}
			} else {
				// A non-zero errorCode leaves both lists as they were.
				Log.i("PFContactsActivity", "errorDetail");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after a normal reply, a missing "items" key, an error code or a JSONException.
		// Each of the two requests gets here on its own, so whichever finishes first ends the
		// refresh indicator.
		mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// A failed request only stops the indicator; the lists on screen are kept.
		mListView.onRefreshComplete();
	}

	/**
	 * Both the virtual and the reality lists are requested here. The user's properties are
	 * reloaded at the same time.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		loadVirtualInfo();
		loadRealityInfo();
		// Reloads the account properties alongside both lists, so one pull refreshes the goods and
		// the user data together.
		AccountInfoManager.sharedManager().reloadUserProperty();
	}

	public PropertyReveiver mReveiver;

	/**
	 * On each "NOTIFICATION_PROPERTY_SUC" broadcast, this redraws the grid with its current lists.
	 */
	class PropertyReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a single registration across repeated onResume calls, and the
		// receiver stays registered while paused until onDestroy.
		if (mReveiver == null) {
			mReveiver = new PropertyReveiver();
			registerReceiver(mReveiver, new IntentFilter(
					"NOTIFICATION_PROPERTY_SUC"));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onResume registered, before the base class finishes
		// destruction.
		unregisterReceiver(mReveiver);
		super.onDestroy();
	}

	class LabelItemHolder {
		TextView content;
		TextView score;
		ImageView icon;
	}
}
