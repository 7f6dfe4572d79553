package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFIMFragment;
import com.jalritec.ychmusic.activity2.record.PFRecordGuideFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The platform's home: four tabs (音乐, 发现, 消息, 我) over one container. The "fragment" extra picks
 * the tab (1 messages, 2 personal centre, else the music page, PFRecordGuideFragment, which the game
 * opens through MusicPlatformManager); the action "logout" (PFSettingActivity)
 * rebuilds the tabs for the logged-out account. It also keeps the raw replies of the map's three
 * queries (teachers, concerts, music friends) for PFDatingActivity.
 */
public class MainActivity extends BaseActivity implements RoboSpiceInterface {

	public static MainActivity instance;

	/** Raw replies of /dating/teachers, /dating/concerts, /dating/users under their request tags. */
	public HashMap<String, String> dateHashMap = new HashMap<String, String>();

	private static final String REQUEST_YUEKE = "request_yueke";
	private static final String REQUEST_YUEYAN = "request_yueyan";
	private static final String REQUEST_YUEYOU = "request_yueyou";

	private static final int TAB_MUSIC = 0;
	private static final int TAB_NEARBY = 1;
	private static final int TAB_IM = 2;
	private static final int TAB_ME = 3;
	private static final int[] TAB_BUTTONS = {R.id.pf_main_tab_music, R.id.pf_main_tab_nearby, R.id.pf_main_tab_im, R.id.pf_main_tab_me};
	private static final String TAB_TAG = "pf_main_tab_";

	private RadioGroup mTabs;
	private int mCurrentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_pf_main);
		initViews();
		initEvents();

		int tab = tabOf(getIntent());
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt("tab", tab);
		}
		mTabs.check(TAB_BUTTONS[tab]);
		preloadDate();
	}

	@Override
	protected void initViews() {
		mTabs = (RadioGroup) findViewById(R.id.pf_main_tabs);
	}

	@Override
	protected void initEvents() {
		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TAB_BUTTONS.length; i++) {
					if (TAB_BUTTONS[i] == checkedId) {
						showTab(i);
					}
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if ("logout".equals(intent.getAction())) {
			// the tabs were built for the account that just left: build them again
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			List<Fragment> fragments = fm.getFragments();
			if (fragments != null) {
				for (Fragment f : fragments) {
					if (f != null) {
						ft.remove(f);
					}
				}
			}
			ft.commitNowAllowingStateLoss();
			mCurrentTab = -1;
		}
		int tab = tabOf(intent);
		if (mTabs.getCheckedRadioButtonId() == TAB_BUTTONS[tab]) {
			showTab(tab);
		} else {
			mTabs.check(TAB_BUTTONS[tab]);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", mCurrentTab < 0 ? TAB_MUSIC : mCurrentTab);
	}

	private int tabOf(Intent intent) {
		int fragment = intent.getIntExtra("fragment", 0);
		if (fragment == 1) {
			return TAB_IM;
		} else if (fragment == 2) {
			return TAB_ME;
		}
		return TAB_MUSIC;
	}

	/** Shows tab index, creating its fragment the first time; the others stay alive but hidden. */
	private void showTab(int index) {
		if (index == mCurrentTab) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			Fragment f = fm.findFragmentByTag(TAB_TAG + i);
			if (f != null && i != index) {
				ft.hide(f);
			}
		}
		Fragment shown = fm.findFragmentByTag(TAB_TAG + index);
		if (shown == null) {
			ft.add(R.id.pf_main_container, newTab(index), TAB_TAG + index);
		} else {
			ft.show(shown);
		}
		ft.commitAllowingStateLoss();
		mCurrentTab = index;
	}

	private Fragment newTab(int index) {
		if (index == TAB_IM) {
			return new PFIMFragment();
		} else if (index == TAB_ME) {
			return new PFPersonalCenterFragment();
		} else if (index == TAB_NEARBY) {
			return new PFNearbyFragment();
		}
		return new PFRecordGuideFragment();
	}

	/**
	 * Asks the server for the teachers, concerts and music friends around the place the map opens
	 * at (the chosen city, else the last located position) with the map's ranges, and keeps each
	 * reply in dateHashMap under its tag.
	 */
	public void preloadDate() {
		float lat = AccountInfoManager.sharedManager().getUserSelectedLatitude();
		float lon = AccountInfoManager.sharedManager().getUserSelectedLongitude();
		if (!(lat > 0 && lon > 0)) {
			SharedPreferences sp = getSharedPreferences("location", 0);
			lat = sp.getFloat("mLat", 0);
			lon = sp.getFloat("mLon", 0);
			if (lat == 0 || lon == 0) {
				lat = Float.valueOf(BaiduLBSManager.getInstance().getLatitude());
				lon = Float.valueOf(BaiduLBSManager.getInstance().getLongitude());
			}
		}
		// the chosen city goes with the teacher and concert queries, as on the map
		String cityParam = "";
		int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
		if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
			cityParam = "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
		}

		String teachers = PFInterface.datingTeacherUrl("", lon, lat, PFDatingActivity.mRange) + cityParam;
		String concerts = PFInterface.datingConcertsUrl(lon, lat, PFDatingActivity.mConcertRange, 0) + cityParam;
		String users = PFInterface.datingUsersUrl(lon, lat, PFDatingActivity.mRange);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, teachers, 74, REQUEST_YUEKE, 0, this));
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, concerts, 74, REQUEST_YUEYAN, 0, this));
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, users, 74, REQUEST_YUEYOU, 0, this));
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String json, String url) {
		try {
			JSONObject object = new JSONObject(json);
			if (object.optInt("errorCode") == 0) {
				dateHashMap.put(request.getTag(), json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// the previous reply, if any, stays
	}
}
