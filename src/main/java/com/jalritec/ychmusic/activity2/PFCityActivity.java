/*
 * Builds the picker's rows from the located city, when one is known, followed by every held
 * group's cities, then saves and broadcasts the row tapped. initEvents fills the rows at once from
 * MusicApplication.cities and requests the list only when none are held. A successful reply stores
 * the groups there for later screens and fills the rows again. fillRows is the only code that
 * changes mRows and mHasLocationRow, and both onItemClick and CityAdapter depend on the two
 * agreeing.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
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

/**
 * City picker. Lists the open cities of every group in MusicApplication.cities, loading them from
 * /location/cities when none are held yet. A chosen city is saved as the user's selected city
 * (name, code, coordinates) and announced with NOTIFICATION_LOCATION_CHANGE carrying it as
 * "city". While the device's own city is known it heads the list; choosing it clears the
 * selection (code -1, coordinates 0), so the screens fall back to the device position.
 */
public class PFCityActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		AdapterView.OnItemClickListener, RoboSpiceInterface {

	/**
	 * One group of the "cities" array of /location/cities.
	 */
	public static class Cities {
		public List<City> cities;
	}

	/**
	 * An open city. id is the code sent as the city parameter (AccountInfoManager's var_city);
	 * latitude and longitude are decimal degrees.
	 */
	public static class City implements Parcelable {
		public String id;
		public String name;
		public String latitude;
		public String longitude;

		public City() {
		}

		/**
		 * Reads the strings in the order writeToParcel writes them. The two orders must stay the
		 * same, or the fields come back swapped.
		 */
		protected City(Parcel in) {
			this.id = in.readString();
			this.name = in.readString();
			this.latitude = in.readString();
			this.longitude = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.name);
			dest.writeString(this.latitude);
			dest.writeString(this.longitude);
		}

		public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
			@Override
			public City createFromParcel(Parcel source) {
				return new City(source);
			}

			@Override
			public City[] newArray(int size) {
				return new City[size];
			}
		};
	}

	/**
	 * Also serves as the tag of the city list request.
	 */
	private static final String TAG = "PFCityActivity";

	private PFHeader mHeaderLayout;
	private ListView mListView;
	private CityAdapter mAdapter;
	/**
	 * Rows in display order: the located city first when it is known, then each group's cities in
	 * group order.
	 */
	private final ArrayList<City> mRows = new ArrayList<City>();
	/** True while the first row is the device's own city. */
	private boolean mHasLocationRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_city);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.city_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("选择城市", "");
		mListView = (ListView) findViewById(R.id.city_list);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mAdapter = new CityAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		fillRows();
		if (MusicApplication.cities == null || MusicApplication.cities.isEmpty()) {
			loadCities();
		}
	}

	private void loadCities() {
		showLoadingDialog("加载中");
		String url = PFInterface.locationCitiesUrl(getPackageName(),
				MusicApplication.shareInstance().getVersion(), "Android");
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, TAG, 0, this));
	}

	private void fillRows() {
		mRows.clear();
		String located = AccountInfoManager.sharedManager().getLocationCity();
		// A null or empty located name means there is no location row, so position 0 is then a
		// real city.
		mHasLocationRow = located != null && located.length() > 0;
		if (mHasLocationRow) {
			// The location row is a City with code -1 and coordinates 0, so it can travel in the
			// broadcast like any other row. Only its name comes from the device's location.
			City here = new City();
			here.id = "-1";
			here.name = located;
			here.latitude = "0";
			here.longitude = "0";
			mRows.add(here);
		}
		if (MusicApplication.cities != null) {
			for (Cities group : MusicApplication.cities) {
				// Groups that are null or have no city list are skipped.
				if (group != null && group.cities != null) {
					mRows.addAll(group.cities);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		City city = mRows.get(position);
		AccountInfoManager manager = AccountInfoManager.sharedManager();
		// Both checks are needed, because position 0 is an ordinary city whenever no location is
		// known.
		if (mHasLocationRow && position == 0) {
			manager.saveUserSelectedCity("");
			manager.saveUserSelectedCityCode(-1);
			manager.saveUserSelectedLatitude(0f);
			manager.saveUserSelectedLongitude(0f);
		} else {
			manager.saveUserSelectedCity(city.name);
			// For every other row, id, latitude and longitude must be numeric strings; for
			// example, id 12 saves code 12. Integer.valueOf and Float.valueOf throw
			// NumberFormatException otherwise.
			manager.saveUserSelectedCityCode(Integer.valueOf(city.id));
			manager.saveUserSelectedLatitude(Float.valueOf(city.latitude));
			manager.saveUserSelectedLongitude(Float.valueOf(city.longitude));
		}
		// The broadcast carries the tapped row itself, so for the location row receivers get id -1
		// and coordinates 0.
		Intent intent = new Intent("NOTIFICATION_LOCATION_CHANGE");
		intent.putExtra("city", city);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
		dismissLoadingDialog();
		try {
			JSONObject object = new JSONObject(result);
			if (object.optInt("errorCode") == 0) {
				// A missing cities key keeps the groups already held, and var_city is saved when
				// it is present.
				if (!object.isNull("cities")) {
					MusicApplication.cities = new Gson().fromJson(object.optJSONArray("cities").toString(),
							new TypeToken<List<Cities>>() {
							}.getType());
				}
				if (!object.isNull("var_city")) {
					AccountInfoManager.sharedManager().saveCityVarCode(object.optString("var_city"));
				}
				fillRows();
			} else if (object.optInt("errorCode") != 5) {
				showCustomToast(object.optString("errorDetail"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparsable reply is handled as a failed request, which shows the load-failed
			// toast.
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		dismissLoadingDialog();
		showCustomToast("城市列表加载失败");
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	private class CityAdapter extends BaseAdapter {
		private final LayoutInflater mInflater = LayoutInflater.from(PFCityActivity.this);

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused as they come, and only the name text is set. The location row is
			// shown with the prefix 当前定位：.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_pf_city, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.city_item_name);
			City city = mRows.get(position);
			if (mHasLocationRow && position == 0) {
				name.setText("当前定位：" + city.name);
			} else {
				name.setText(city.name);
			}
			return convertView;
		}
	}
}
