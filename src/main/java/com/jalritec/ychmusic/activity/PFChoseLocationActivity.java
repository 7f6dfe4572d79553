/*
 * Lets the user pick an address on a Baidu map and hands it back to the calling activity. A single
 * location fix from LocationClient, or the end of a map pan, starts a reverse geocode. Its result
 * sets the current city and street and starts a nearby POI search; the search bar runs a city-wide
 * POI search instead. Both searches report to onGetPoiResult, which fills the shared locations
 * list shown by LocationsAdapter and turns on paging when a full page arrives. Tapping a row
 * returns its name, coordinates and city with RESULT_OK and closes the screen.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.permission.PermissionUtil;

import java.util.ArrayList;

public class PFChoseLocationActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		OnGetPoiSearchResultListener, OnGetGeoCoderResultListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {

	/* Views */
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private LocationsAdapter mAdapter;
	private SearchView mSearchView;
	private InputMethodManager manager;

	// 百度地图相关
	private PoiSearch mPoiSearch = null;
	/**
	 * Rows shown by the adapter: cleared on page 0 or when nothing is found, appended to for later
	 * pages.
	 */
	private ArrayList<PoiInfo> locations = new ArrayList<PoiInfo>();
	/**
	 * Keyword reused when paging: set by a submitted query, then replaced by the street name after
	 * each successful reverse geocode.
	 */
	private String mKeywords = "";
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Latest coordinate, where 0 means unknown: loaded from SharedPreferences in initMap, then
	 * overwritten by each location fix and by the map centre after each pan.
	 */
	private float mLon = 0, mLat = 0;
	/**
	 * Becomes true after the first successful reverse geocode and is never reset.
	 */
	private boolean locationReady = false;
	private GeoCoder mSearch = null;
	private int currentPageNum = 0;
	private String currentCity = "";
	/**
	 * Only the first fix moves the map and persists the coordinates.
	 */
	private boolean isFirstLoc = true;
	/**
	 * True from a keyword search until the user touches the map. While it is true, finished camera
	 * moves start no nearby search, so the pan to the first keyword result keeps the keyword
	 * results in the list.
	 */
	private boolean isSearchResult = false;

	/** 活动入口 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_choose_location);

		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		// 更新位置频率
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// 1000 * 60 * 5 ms is 300000 ms, five minutes; the listener stops the client after its
		// first fix anyway.
		option.setScanSpan(1000 * 60 * 5);
		mLocClient.setLocOption(option);
		// 隐藏键盘
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Must run after the search and location objects above exist, because initMap registers a
		// map-loaded callback that starts mLocClient.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		// 设置Header
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("选择地址", "");
		mHeaderLayout.setListener(this);
		// 设置刷新
		mListView = (PullToRefreshListView) findViewById(R.id.location_list);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new LocationsAdapter();
		mListView.setAdapter(mAdapter);
		// 设置Searchview
		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setQueryHint("搜索");
		mSearchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
		mSearchView.setIconifiedByDefault(false);// 设置默认为展开显示
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting resets paging to page 0. Returning false lets SearchView perform its
				// default submit handling as well.
				mKeywords = query;
				currentPageNum = 0;
				onSearchTextInput(mKeywords);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
				}
				return false;
			}
		});
		styleSearchIcon();
		// 地图搜索控件
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		initMap();
	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Restyles the SearchView's internal children, which it finds by framework ids through
	 * getIdentifier: the plate background, the text field's height, size and colour, its hint, and
	 * the magnifier icon.
	 */
	private void styleSearchIcon() {
		int search_plate_id = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View search_plate = mSearchView.findViewById(search_plate_id);
		search_plate.setBackgroundResource(R.drawable.selector_commen_input);
		int search_id = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		EditText search_hint = (EditText) mSearchView.findViewById(search_id);
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) search_hint
				.getLayoutParams();
		params.height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
		float textsize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
		search_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		search_hint.setTextColor(getResources().getColor(R.color.black_light));
		// The leading space is a placeholder that the ImageSpan below replaces with the search
		// icon.
		SpannableString ss = new SpannableString(" " + "搜索地址");
		Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
		// The icon is a square 1.3 times the text size; for example, a 30 px text size gives a 39
		// px icon.
		d.setBounds(0, 0, (int) (textsize * 1.3f), (int) (textsize * 1.3f));
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		search_hint.setHint(ss);

		int search_icon_id = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_mag_icon", null, null);
		ImageView search_icon = (ImageView) mSearchView.findViewById(search_icon_id);
		// Zero-size layout params collapse the built-in magnifier so that only the hint icon
		// shows.
		search_icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	}

	private void initMap() {
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		// 关闭地图上的缩放图标
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);
		mBaiduMap.getUiSettings().setCompassEnabled(false);
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		// Zoom is limited to levels 5 through 19.
		mBaiduMap.setMaxAndMinZoomLevel(19, 5);

		SharedPreferences sp = getSharedPreferences("location", 0);
		mLat = sp.getFloat("mLat", 0);
		mLon = sp.getFloat("mLon", 0);
		// 根据SP移到上次用户的位置
		if (mLat > 0 && mLon > 0) {
			LatLng ll = new LatLng(mLat, mLon);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
		}
		// 默认缩放
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(13.0f));

		// The listeners and the locate button are wired only if either location permission is
		// granted. Otherwise only a toast appears, and no fix or nearby search ever runs.
		if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					// Locating starts only after the map has loaded. The resulting fix then
					// reverse-geocodes and moves the map.
					mLocClient.start();
				}
			});
			mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

				@Override
				public void onMapStatusChangeStart(MapStatus mapStatus) {
				}

				@Override
				public void onMapStatusChange(MapStatus mapStatus) {
				}

				@Override
				public void onMapStatusChangeFinish(MapStatus mapStatus) {
					// Every finished camera move, including those made by animateMapStatus,
					// triggers a nearby search unless keyword results are showing.
					if (!isSearchResult) {
						researchNearbyAddress();
					}
				}
			});
			mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

				@Override
				public void onTouch(MotionEvent motionEvent) {
					isSearchResult = false;
				}
			});
			// 定位到当前
			Button mButton = (Button) findViewById(R.id.locate_button);
			mButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Centres the map on mLat/mLon, whichever a location fix or
					// researchNearbyAddress wrote last.
					LatLng ll = new LatLng(mLat, mLon);
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
				}
			});
		} else {
			showCustomToast("获取定位权限失败，请允许授权");
		}
	}

	/**
	 * Converts the view's centre pixel to a map point, for example (540, 800) in a 1080×1600 view.
	 * It stores that point in mLat/mLon and reverse-geocodes it from page 0;
	 * onGetReverseGeoCodeResult then searches around it.
	 */
	private void researchNearbyAddress() {
		int mMapViewWidth = mMapView.getWidth();
		int mMapViewHeight = mMapView.getHeight();
		Point point = new Point(mMapViewWidth / 2, mMapViewHeight / 2);
		LatLng latLng = mBaiduMap.getProjection().fromScreenLocation(point);
		mLat = (float) latLng.latitude;
		mLon = (float) latLng.longitude;
		currentPageNum = 0;
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}

	/***
	 * 通过搜索栏进行搜索
	 */
	private void onSearchTextInput(String text) {
		if (text.isEmpty())
			showCustomToast("请输入搜索关键字");
		mSearchView.clearFocus();
		hideKeyboard();
		// The dialog opened here is closed either on the not-ready path below or in
		// onGetPoiResult.
		showLoadingDialog("搜索中...");
		// A search needs a successful reverse geocode first, which sets locationReady and also
		// fills currentCity for searchInCity.
		if (!locationReady) {
			dismissLoadingDialog();
			showCustomToast("定位失败，请检查GPS是否打开");
			return;
		}
		// Set before the search so that the camera move to the first result does not start a
		// nearby search.
		isSearchResult = true;
		// Searches the city from the last reverse geocode, 20 results per page.
		mPoiSearch.searchInCity(new PoiCitySearchOption().city(currentCity).keyword(text)
				.pageNum(currentPageNum).pageCapacity(20));
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// Receives both nearby and city searches, so it must work for either kind of result.
		dismissLoadingDialog();
		mListView.onRefreshComplete();
		// A null or not-found result empties the list, even on a later page. Other error codes
		// leave the list and paging mode unchanged.
		if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			showCustomToast("未找到结果");
			locations.clear();
			mAdapter.notifyDataSetChanged();
			return;
		}
		if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
			if (currentPageNum == 0) {
				locations.clear();
			}
			locations.addAll(poiResult.getAllPoi());
			// This counts the rows on this page. Loading more is enabled only when a full page of
			// 20 came back.
			if (poiResult.getAllPoi().size() < 20)
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			else {
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			}
			mAdapter.notifyDataSetChanged();
			// 搜索结果移到第一个
			if (locations.size() > 0 && isSearchResult) {
				PoiInfo info = locations.get(0);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(info.location);
				mBaiduMap.animateMapStatus(u);
			}
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
		if (reverseGeoCodeResult == null
				|| reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
			showCustomToast("定位失败，请检查GPS是否打开");
			return;
		}
		// On success, the city is kept for city searches and for the returned result, and the
		// street becomes the keyword.
		currentCity = reverseGeoCodeResult.getAddressDetail().city;
		locationReady = true;
		mKeywords = reverseGeoCodeResult.getAddressDetail().street;
		// Searches 2000 m around mLat/mLon, nearest first. Because mKeywords now holds the street,
		// a later pull-up pages a city search for that street.
		mPoiSearch.searchNearby(new PoiNearbySearchOption().radius(2000)
				.sortType(PoiSortType.distance_from_near_to_far).keyword(mKeywords)
				.pageNum(currentPageNum).pageCapacity(20).location(new LatLng(mLat, mLon)));
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page number stays above 0 until a new search or a reverse geocode resets it, so
		// each pull appends.
		currentPageNum++;
		// Always a city search: onSearchTextInput ignores whether the list came from a nearby
		// search.
		onSearchTextInput(mKeywords);
	}

	/**
	 * Binds each PoiInfo name into a row and keeps the point's LatLng in the row's holder, which
	 * onItemClick reads back through the view tag.
	 */
	class LocationsAdapter extends BaseAdapter {
		LayoutInflater mInflater = null;

		public LocationsAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return locations.size();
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
			LocationHolder viewHolder = null;
			// Reuses a recycled row only when it carries a holder tag; new rows are inflated
			// without a parent.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_location_item, null);
				viewHolder = new LocationHolder();
				viewHolder.location = (TextView) convertView.findViewById(R.id.location);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (LocationHolder) convertView.getTag();
			}
			String location = locations.get(position).name;
			viewHolder.location.setText(location);
			viewHolder.position = locations.get(position).location;
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the name and coordinates from the tapped row's holder rather than from locations.
		// The coordinates are narrowed to float to match the "lon" and "lat" extras.
		LocationHolder holder = (LocationHolder) view.getTag();
		String loc = holder.location.getText().toString();
		Intent data = new Intent();
		data.putExtra("location", loc);
		data.putExtra("lon", (float) holder.position.longitude);
		data.putExtra("lat", (float) holder.position.latitude);
		// currentCity comes from the last reverse geocode, which may differ from the city of the
		// tapped point.
		data.putExtra("city", currentCity);
		setResult(RESULT_OK, data);
		finish();
	}

	class LocationHolder {
		TextView location;
		LatLng position;
	}

	/**
	 * Hides the soft keyboard from the focused view's window unless the window's input mode equals
	 * SOFT_INPUT_STATE_HIDDEN or nothing has focus. Returns InputMethodManager's result, or false
	 * when skipped.
	 */
	private boolean hideKeyboard() {
		int keyboardStatus = getWindow().getAttributes().softInputMode;
		if (keyboardStatus != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null) {
			return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	/**
	 * Handles one fix: it stores the coordinate, stops the client so that each start yields only
	 * one fix, and reverse-geocodes the point, which starts the nearby search.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mLon = (float) locData.longitude;
			mLat = (float) locData.latitude;
			mLocClient.stop();
			// 获取当前位置地址
			LatLng ptCenter = new LatLng(mLat, mLon);
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
			// 移到定位地点
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				mLon = (float) locData.longitude;
				mLat = (float) locData.latitude;
				BaiduLBSManager.getInstance().setLatitude(mLat);
				BaiduLBSManager.getInstance().setLongitude(mLon);
				SharedPreferences.Editor sharedata = getSharedPreferences("location", 0).edit();
				sharedata.putFloat("mLon", mLon);
				sharedata.putFloat("mLat", mLat);
				sharedata.commit();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases both search objects and the location client before the map view. Unregistering
		// first keeps late fixes away from the listener.
		mPoiSearch.destroy();
		mSearch.destroy();
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

}
