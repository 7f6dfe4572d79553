/*
 * Shows a map screen with three modes, given by DateType: nearby teachers, concerts or users,
 * drawn as clustered markers. A tap on a marker opens the matching detail screen or a list popup.
 * onCreate fills the three result lists from JSON replies cached in
 * MainActivity.instance.dateHashMap and builds the views and the map. Once the map has loaded, the
 * open-city list is fetched before the location client starts. The first accepted location fix,
 * and every mode change made on the seek bar, calls checkSwitch. checkSwitch either draws the
 * cached list for the current mode or sends a request. onRequestSuccess routes each reply by its
 * tag, replaces the matching list and redraws only when that list belongs to the mode on screen.
 * The shared flags isRelocation, noData and notOpenCity gate new queries and decide what a marker
 * tap does, and a city-change broadcast empties every list and cache before reloading around the
 * new city.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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
import com.jalritec.common.DensityUtil;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.PFInviteActivity;
import com.jalritec.ychmusic.activity2.PFNearbyFriendActivity;
import com.jalritec.ychmusic.activity2.PFSearchLessonActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.map.Cluster;
import com.jalritec.ychmusic.map.MapUtils;
import com.jalritec.ychmusic.permission.PermissionUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Receives header button clicks through PFHeaderListener, replies to the three nearby queries
 * through RoboSpiceInterface, and reverse-geocode results through OnGetGeoCoderResultListener.
 */
public class PFDatingActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, OnGetGeoCoderResultListener {

    private static final String TAG = "PFMapActivity";

    /**
     * Static so other code can reach the map view. onDestroy sets it back to null, and
     * MyLocationListenner returns early when it is null, so a fix that arrives after destruction
     * is ignored.
     */
    public static MapView mMapView = null;
    /**
     * Search radius for teacher and user queries. updateRange overwrites it after every map move
     * with the ground distance from the screen centre to the midpoint of the nearer edge, so a
     * query covers roughly the visible map.
     */
    public static float mRange = 5000;
    /**
     * Starts wider than mRange, but updateRange sets it equal to mRange after the first map move.
     */
    public static float mConcertRange = 30000;
    public static PFDatingActivity instance = null;
    /**
     * The single-teacher marker whose icon onMarkerClicked replaced with a selected view. The next
     * map touch puts back the icon saved in clicledMarkerIcon and clears both fields.
     */
    public static Marker clickedMarker = null;
    public static BitmapDescriptor clicledMarkerIcon = null;
    /**
     * Screen density in dpi divided by 320, computed in onCreate. The cluster grid sizes, given
     * for 320 dpi, are multiplied by it.
     */
    public static float screenScale = 0;

    private PFHeader mHeaderLayout;
    private BaiduMap mBaiduMap;
    /**
     * Fallback map centre, used when neither a user-selected city nor a stored position is
     * available. MyLocationListenner also places the location marker here when a fix is rejected.
     */
    private float lat_CD = (float) 30.663795;
    private float lon_CD = (float) 104.072365;
    public MyLocationListenner myListener = new MyLocationListenner();
    private LocationClient mLocClient;
    /**
     * Stays true until the first accepted network fix. Until then updateMap ignores its messages,
     * so a mode switch before any fix does not call checkSwitch.
     */
    boolean isFirstLoc = true;
    private String mKeyWords = ""; // 输入的搜索关键字
    /**
     * Device position, first read from the "location" preferences and from BaiduLBSManager if
     * either value is 0, then replaced by the first accepted fix. The locate button and the friend
     * list use it.
     */
    private float mLon = 0.0f;
    private float mLat = 0.0f;
    private GeoCoder mSearch = null; // 搜索模块
    /**
     * Each of the three result lists is replaced wholesale with a new Gson-built list when a reply
     * arrives. Any reference taken earlier keeps pointing at the old list.
     */
    private ArrayList<Teacher> teachersInMap = new ArrayList<Teacher>();
    private ArrayList<Course> coursesOfTeacher = new ArrayList<Course>();
    private ArrayList<User> usersList = new ArrayList<User>();
    /**
     * Teacher details from the last lesson reply. It stays null when that reply has no "teacher"
     * object.
     */
    private CourseTeacher courseTeacher = null;

    private Button locationButton = null;
    private Button searchButton = null;
    private TextView teacherSum = null;
    private RelativeLayout statusLayout = null;
    private ImageView statusIcon = null;
    private ViewPager coursePager = null;
    private Drawable drawable_2;
    /**
     * Request code for the keyword search screen, matched in onActivityResult.
     */
    private int REQUEST_SEARCH=1;
    private int offset=0;

    /**
     * True while a nearby query started by relocation or checkSwitch is in flight. relocation does
     * nothing while it is set, and the map touch handler keeps the loading status text. Every
     * handled reply, error code and failure resets it.
     */
    private boolean isRelocation = false;

    /**
     * Passed unchanged to every Cluster that is built.
     */
    private double mDistance = 600000;

    private Boolean isAverageCenter = true;

    /**
     * Cluster cell size in pixels at 320 dpi, scaled in onCreate. At 480 dpi, for example,
     * screenScale is 1.5 and the cell becomes 300 by 300.
     */
    private Integer mGridSizeWidth = 200;
    private Integer mGridSizeHeight = 200;


    /**
     * Wider, flatter cell used only for concerts. At 480 dpi it becomes 600 by 225.
     */
    private Integer mConcertGridSizeWidth = 400;
    private Integer mConcertGridSizeHeight = 150;


    /**
     * Marker options for the items currently drawn. The OverlayManager built in AddToMap reads
     * this list each time addToMap runs, including on a zoom change, so the list must always hold
     * the current mode's items.
     */
    ArrayList<MarkerOptions> list = new ArrayList<MarkerOptions>();

    private Cluster cluster;

    /**
     * Zoom level at which the clusters were last rebuilt. It is compared in
     * onMapStatusChangeFinish so that a pan alone does not rebuild them.
     */
    private float scaleLevel = 13f;

    private SeekBar dateSwitch = null;
    /**
     * Snapped seek bar position: 5 for FRIEND, 50 for CONCERT, 95 for TEACHER.
     */
    private int seekValue = 0;

    private int lastSeekValue = 0;
    private int pressValue = -1;
    private TextView yueyanText = null;
    private TextView yuekeText = null;
    private TextView yueyouText= null;

    private OverlayManager overlayManager;

    /**
     * Current mode. It starts at CONCERT, which matches the initial seek bar progress of 50 and
     * the 11.5 zoom chosen in initMap.
     */
    private DateType showTeacher = DateType.CONCERT;
    /**
     * Point of the last concert or user query, or of checkSwitch. The no-data and not-open-city
     * tip markers are placed here, so it must be non-null before either is shown. initMap sets it
     * first.
     */
    private LatLng relocateLatLng = null;
    private boolean firstLocating = false;
    /**
     * While either flag is set, the map shows a tip marker instead of results, and a marker tap
     * opens an action page instead of details.
     */
    private boolean noData = false;
    private boolean notOpenCity = false;
    private Marker tipsMarker = null;
    /**
     * X position of the last ACTION_DOWN on the map, used to ignore moves under 10 pixels.
     */
    private float moveX = 0;

    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();

    /**
     * These tags mark each nearby request so onRequestSuccess can route the reply. They are also
     * the keys of the cached replies in MainActivity.instance.dateHashMap.
     */
    private final String REQUEST_YUEKE = "request_yueke";
    private final String REQUEST_YUEYAN = "request_yueyan";
    private final String REQUEST_YUEYOU = "request_yueyou";

    /**
     * Set by a city change. The next reply for that tag is stored in dateHashMap and clears the
     * flag. checkSwitch also uses the flags to refetch the other modes' lists along with the
     * current one.
     */
    private boolean needUpdateYueyan = false;
    private boolean needUpdateYueke = false;
    private boolean needUpdateYueyou = false;



    private ArrayList<PFConcertDetailActivity.Bean> concertsInMap = new ArrayList<>();

    private InfoWindow mInfoWindow;

    /**
     * Mode of the screen. It selects the query, the header title, the overlay builder and the
     * marker-tap behaviour.
     */
    public enum DateType {
        FRIEND, CONCERT, TEACHER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        instance = PFDatingActivity.this;

        DensityUtil dm = new DensityUtil(this);
        float density = dm.getDmDensityDpi();
        Log.i("Density", "density = " + density);
        // Example: a densityDpi of 480 gives a scale of 1.5. The four grid sizes below are cut to
        // int after scaling.
        screenScale = density / 320;
        mGridSizeWidth = (int) (mGridSizeWidth * screenScale);
        mGridSizeHeight = (int) (mGridSizeHeight * screenScale);
        mConcertGridSizeWidth = (int) (mConcertGridSizeWidth * screenScale);
        mConcertGridSizeHeight = (int) (mConcertGridSizeHeight * screenScale);

        // Runs before the map exists, so the first checkSwitch can draw cached results without a
        // network request. MainActivity.instance must already be set.
        preloadData();

        initViews();
        initEvents();

        overridePendingTransition(R.anim.slide_in_from_bottom_short, R.anim.hold);
        // Listens for city changes picked elsewhere. onDestroy unregisters it.
        registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));
    }

    /**
     * Fills the three result lists from JSON cached under the request tags. A tag with no cached
     * value, or a reply whose array key is null, leaves that list empty, so checkSwitch will
     * request it. Parse errors are only printed.
     */
    private void preloadData() {
        String yuekeMsg = null;
        String yueyanMsg = null;
        String yueyouMsg = null;

        yuekeMsg = MainActivity.instance.dateHashMap.get(REQUEST_YUEKE);
        yueyanMsg = MainActivity.instance.dateHashMap.get(REQUEST_YUEYAN);
        yueyouMsg = MainActivity.instance.dateHashMap.get(REQUEST_YUEYOU);

        Gson gson = new Gson();

        teachersInMap.clear();
        concertsInMap.clear();
        usersList.clear();
        if (yuekeMsg != null) {
            try {
                JSONObject object = new JSONObject(yuekeMsg);
                if (!object.isNull("teachers")) {
                    // Same parsing as onRequestSuccess, so a cached reply and a live reply give
                    // the same list.
                    teachersInMap = gson.fromJson(object.optJSONArray("teachers").toString(), new TypeToken<ArrayList<Teacher>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (yueyanMsg != null) {
            try {
                JSONObject object = new JSONObject(yueyanMsg);
                if (!object.isNull("concerts")) {
                    concertsInMap = gson.fromJson(object.optJSONArray("concerts").toString(), new TypeToken<ArrayList<PFConcertDetailActivity.Bean>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (yueyouMsg != null) {
            try {
                JSONObject object = new JSONObject(yueyouMsg);
                if (!object.isNull("users")) {
                    usersList = gson.fromJson(object.optJSONArray("users").toString(), new TypeToken<ArrayList<User>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        // The initial title depends on userLocationIsOpen. checkSwitch later resets the title to
        // match showTeacher.
        if (AccountInfoManager.sharedManager().userLocationIsOpen()) {
            mHeaderLayout.setDefaultTitle("约演", "");
        }
        else {
            mHeaderLayout.setDefaultTitle("约课", "");
        }
        drawable_2= getResources().getDrawable(R.drawable.btn_jiantouxia);
        drawable_2.setBounds(0, 0, drawable_2.getMinimumWidth(),drawable_2.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(null,null,drawable_2,null);
        // The right button shows a fixed city label by default, then the located city if one is
        // known. The user-selected city, set later, wins over both.
        mHeaderLayout.getmRightBtn().setText("成都");
        mHeaderLayout.getmRightBtn().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mHeaderLayout.getmRightBtn().setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dp_4));
        mHeaderLayout.setListener(this);
        if (AccountInfoManager.sharedManager().getLocationCity().length() > 0) {
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getLocationCity());
        }
        if (AccountInfoManager.sharedManager().getUserSelectedCity().length() > 0) {
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        }

        statusLayout = (RelativeLayout) findViewById(R.id.state_layout);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        teacherSum = (TextView) findViewById(R.id.teacher_num_text);
        // The status row shows the loading text and a spinning icon until the first reply or
        // failure hides the icon.
        teacherSum.setText("正在加载当前屏幕范围内演出");
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.record_circle);
        statusIcon.startAnimation(operatingAnim);
        // Tapping the status row searches again around the screen centre with the current mode's
        // range. It does nothing while isRelocation is set.
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showTeacher == DateType.TEACHER) {
                    teacherSum.setText("正在加载当前屏幕范围内老师");
                } else if (showTeacher == DateType.CONCERT) {
                    teacherSum.setText("正在加载当前屏幕范围内演出");
                } else if (showTeacher == DateType.FRIEND) {
                    teacherSum.setText("正在加载当前屏幕范围内乐友");
                }
                relocation(null);
            }
        });
        initMap();
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search screen with the device position and current keywords. The
                // chosen keywords come back in onActivityResult.
                startActivityForResult(PFSearchLessonActivity.createIntent(PFDatingActivity.this, mLon, mLat, mKeyWords), REQUEST_SEARCH);
            }
        });

        locationButton = (Button) findViewById(R.id.locate_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres on the device position, not on the selected city, and queries around
                // it. This path does not check or set isRelocation.
                LatLng loc = new LatLng(mLat, mLon);
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(loc);
                mBaiduMap.animateMapStatus(u);

                    if (showTeacher == DateType.TEACHER) {
                        findNearbyDating(mKeyWords, mLon, mLat, mRange);
                    } else if (showTeacher == DateType.CONCERT) {
                        findNearbyConcerts(mLon, mLat, mConcertRange);
                    } else if (showTeacher == DateType.FRIEND) {
                        findNearbyFriends(mLon, mLat, mRange);
                    }
                // Also asks MainActivity to refresh its own cached dating data.
                MainActivity.instance.preloadDate();
            }
        });

        coursePager = (ViewPager) findViewById(R.id.lesson_scroll);

        dateSwitch = (SeekBar) findViewById(R.id.date_switch);

        dateSwitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "progress = " + progress + ", fromUser = " + fromUser);
                if (pressValue == -1) {
                    pressValue = progress;
                }
                if (fromUser) {
                    // Splits the bar into thirds, changing the thumb and seekValue while dragging.
                    // The mode itself only changes on release, in changeSeekbarDrawable.
                    if (progress > 67) {
                        seekValue = 95;
                        dateSwitch.setThumb(getResources().getDrawable( R.drawable.yue_ke_switch));
                    } else if (progress <= 67 && progress > 33) {
                        seekValue = 50;
                        dateSwitch.setThumb(getResources().getDrawable( R.drawable.yue_yan_switch));
                    } else if (progress <= 33) {
                        seekValue = 5;
                        dateSwitch.setThumb(getResources().getDrawable( R.drawable.yue_you_switch));
                    }
                    // Clamps progress to 5..95 and snaps 46..54 to 50. Example: a drag to 48 shows
                    // 50 with seekValue 50, while a drag to 60 stays at 60 with the concert thumb.
                    if (progress < 5)
                        progress = 5;
                    if (progress < 55 && progress > 45) {
                        progress = 50;
                    }
                    if (progress > 95) {
                        progress = 95;
                    }
                    dateSwitch.setProgress(progress);
                    lastSeekValue = progress;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, animates the thumb to the snapped point and switches the mode.
                changeSeekbarDrawable(seekValue);
                lastSeekValue = seekValue;
            }
        });
            // Starts at 50 to match the initial CONCERT mode. The teacher label is moved down so
            // the concert label appears raised.
            dateSwitch.setProgress(50);
            yueyanText = (TextView) findViewById(R.id.yueyan_text);
            yuekeText = (TextView) findViewById(R.id.yueke_text);
            yueyouText= (TextView) findViewById(R.id.yueyou_text);
            moveDownText(yuekeText);
    }

    /**
     * Maps a progress value to its third, sets seekValue to the snap point, and sets the mode and
     * the resting thumb. smoothChangeSeekBarToValue is called before showTeacher changes, because
     * it compares against the old mode to choose which labels to animate.
     */
    private void changeSeekbarDrawable(int value) {
        if (value > 67) {
            seekValue = 95;
            smoothChangeSeekBarToValue(seekValue);
            showTeacher = DateType.TEACHER;
            dateSwitch.setThumb(getResources().getDrawable( R.drawable.btn_yueke_normal));
        } else if (value <= 67 && value > 33) {
            seekValue = 50;
            smoothChangeSeekBarToValue(seekValue);
            showTeacher = DateType.CONCERT;
            dateSwitch.setThumb(getResources().getDrawable( R.drawable.btn_yueyan_normal));
        } else if (value <= 33) {
            seekValue = 5;
            smoothChangeSeekBarToValue(seekValue);
            showTeacher = DateType.FRIEND;
            dateSwitch.setThumb(getResources().getDrawable( R.drawable.btn_friend_2));
        }
    }

    /**
     * Created on the main thread. It receives progress values posted from the animation thread in
     * smoothChangeSeekBarToValue and applies each one with setProgress.
     */
    private Handler seekBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Message message = msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dateSwitch.setProgress(message.what);
                }
            });
        }
    };

    /**
     * Receives the empty message sent when the seek bar animation ends and reloads the map for the
     * new mode. It uses the selected city's coordinates when a city code above -1 is stored,
     * otherwise the device position.
     */
    private Handler updateMap = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFirstLoc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (Integer.valueOf(AccountInfoManager.sharedManager().getUserSelectedCityCode()) > -1) {
                            checkSwitch(AccountInfoManager.sharedManager().getUserSelectedLatitude(),
                                    AccountInfoManager.sharedManager().getUserSelectedLongitude());
                        }
                        else {
                            checkSwitch(mLat, mLon);
                        }
                    }
                });
            }
        }
    };


    /**
     * Animates the thumb on a background thread one unit at a time, about 3 ms apart. Example: 50
     * to 95 posts 46 values (50 through 95) over roughly 138 ms, then signals updateMap. The label
     * animations start at once and are skipped when the target third is already the current mode.
     */
    private void smoothChangeSeekBarToValue (final int value) {

        final int startValue = dateSwitch.getProgress();
        final int total = Math.abs(value - startValue);
        if (startValue < value) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The bound is inclusive, so total + 1 messages are sent. Even when the bar is
                    // already at the target, one message is posted and updateMap still fires.
                    for (int i=0; i<=total; ++i) {
                        Message msg = new Message();
                        msg.what = startValue + i;
                        seekBarHandler.sendMessage(msg);
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    updateMap.sendEmptyMessage(0);
                }
            }).start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i<=total; ++i) {
                        Message msg = new Message();
                        msg.what = startValue - i;
                        seekBarHandler.sendMessage(msg);
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    updateMap.sendEmptyMessage(0);
                }
            }).start();
        }
        if (value > 67 && showTeacher != DateType.TEACHER) {
            moveDownText(yueyanText);
            moveDownText(yueyouText);
            moveUpText(yuekeText);
        } else if (value <= 67 && value > 33 && showTeacher != DateType.CONCERT) {
            moveDownText(yuekeText);
            moveDownText(yueyouText);
            moveUpText(yueyanText);
        }  else if (value <= 33 && showTeacher != DateType.FRIEND) {
            moveDownText(yuekeText);
            moveDownText(yueyanText);
            moveUpText(yueyouText);
        }
    }


    /**
     * Sets both ranges to the ground distance from the map centre to the midpoint of the shorter
     * half-side. On a 1080 by 1920 pixel map, the second point is (0, 960), so the range covers
     * 540 pixels of the current zoom.
     */
    private void updateRange () {
        int mapWidth = mMapView.getWidth();
        int mapHeight = mMapView.getHeight();
        Point point = new Point(mapWidth / 2, mapHeight / 2);
        Point point2;
        if (mapWidth > mapHeight) {
            point2 = new Point(mapWidth / 2, 0);
        } else {
            point2 = new Point(0, mapHeight / 2);
        }
        LatLng latLng = mBaiduMap.getProjection().fromScreenLocation(point);
        LatLng latLng2 = mBaiduMap.getProjection().fromScreenLocation(point2);
        mRange = (float) DistanceUtil.getDistance(latLng, latLng2);
        mConcertRange = mRange;
    }

    /**
     * Animates from offset getTop() to getTop() + 6 in 300 ms. fillAfter keeps the label at the
     * end offset after the animation. Clearing any running animation first stops two animations
     * from overlapping.
     */
    private void moveDownText(TextView text) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, text.getTop(), text.getTop()+6);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(300);
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        text.clearAnimation();
        text.startAnimation(animation);
    }

    /**
     * Reverse of moveDownText, ending at offset getTop() over 600 ms.
     */
    private void moveUpText(TextView text) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, text.getTop()+6, text.getTop());
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(600);
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        text.clearAnimation();
        text.startAnimation(animation);
    }

    /**
     * Queries the current mode around lt, or around the screen centre when lt is null.
     * isRelocation allows only one such query at a time. onRequestSuccess clears it when a reply
     * is handled, and onRequestFailed when a request fails. The course pager is hidden because it
     * belongs to a marker that the new results replace.
     */
    private void relocation(LatLng lt) {
        if (!isRelocation) {
            coursePager.setVisibility(View.GONE);
            isRelocation = true;
            int screenWidth = mMapView.getWidth();
            int screenHeight = mMapView.getHeight();

            Point point = new Point(screenWidth / 2, screenHeight / 2);
            LatLng latLng;
            if (lt == null) {
                latLng = mBaiduMap.getProjection().fromScreenLocation(point);
            } else {
                latLng = lt;
            }

            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.record_circle);
            statusIcon.startAnimation(operatingAnim);

            if (showTeacher == DateType.TEACHER) {
                findNearbyDating(mKeyWords, (float) latLng.longitude, (float) latLng.latitude, mRange);
            } else if (showTeacher == DateType.CONCERT) {
                // Only the concert and friend branches record the query point. A teacher query
                // leaves relocateLatLng at its previous value.
                relocateLatLng = latLng;
                findNearbyConcerts((float) relocateLatLng.longitude, (float) relocateLatLng.latitude, mConcertRange);
            } else if (showTeacher == DateType.FRIEND) {
                relocateLatLng = latLng;
                findNearbyFriends((float) relocateLatLng.longitude, (float) relocateLatLng.latitude, mRange);
            }
        }
    }

    @Override
    protected void initEvents() {

    }

    private void initMap(){

        // The geocoder sends its results to onGetGeoCodeResult and onGetReverseGeoCodeResult.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        // 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);

        // 不显示地图的缩放控件
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        mBaiduMap = mMapView.getMap();

        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);

        UiSettings settings = mBaiduMap.getUiSettings();
        //不显示旋转
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setOverlookingGesturesEnabled(false);

        // Limits zoom to levels 5 through 19.
        mBaiduMap.setMaxAndMinZoomLevel(19, 5);

        // 定位初始化
        mLocClient = new LocationClient(this);
        // The client is only created here. It starts after the map has loaded, either directly or
        // after loadOpenCity finishes.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");
        // Coordinates come back as bd09ll, the same system the map uses, so fixes can be drawn
        // without conversion.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A fix is requested every second, but MyLocationListenner stops the client on the first
        // callback.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mLocClient.setLocOption(option);

        SharedPreferences sp = getSharedPreferences("location", 0);
        mLat = sp.getFloat("mLat", 0);
        mLon = sp.getFloat("mLon", 0);
        // A stored 0 in either coordinate means no saved fix, so both values are read from
        // BaiduLBSManager as strings and parsed.
        if (mLat == 0 || mLon == 0) {
            mLat = Float.valueOf(BaiduLBSManager.getInstance().getLatitude());
            mLon = Float.valueOf(BaiduLBSManager.getInstance().getLongitude());
        }
        LatLng loc;
        // The initial centre is chosen in this order: the user-selected city if both its
        // coordinates are positive, then the BaiduLBSManager position if mLat and mLon are
        // positive, then the fixed fallback.
        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0 &&
                AccountInfoManager.sharedManager().getUserSelectedLongitude() > 0) {
            loc = new LatLng(AccountInfoManager.sharedManager().getUserSelectedLatitude(),
                    AccountInfoManager.sharedManager().getUserSelectedLongitude());
        }
        else
        if (mLat > 0 && mLon > 0) {
            loc = new LatLng(Double.valueOf(BaiduLBSManager.getInstance().getLatitude()), Double.valueOf(BaiduLBSManager.getInstance().getLongitude()));
        }
        else {
            loc = new LatLng(lat_CD, lon_CD);
        }
        relocateLatLng = loc;
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(loc);
        mBaiduMap.animateMapStatus(u);

        // The concert mode opens further out, at 11.5 instead of 13.
        if (showTeacher != DateType.CONCERT) {
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(13.0f));
        }
        else {
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(11.5f));
        }
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            // Recomputes the ranges after every move, pan or zoom. The clusters are rebuilt only
            // when the zoom changed, because clustering uses a pixel grid whose ground size
            // depends on zoom.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                updateRange();
                if (overlayManager != null) {
                    float leveltemp = mBaiduMap.getMapStatus().zoom;
                    if (leveltemp != scaleLevel) {
                        // Clears the map before re-adding, otherwise old and new clusters would
                        // both show. Any tip marker is removed as well.
                        mBaiduMap.clear();
                        overlayManager.addToMap();
                        scaleLevel = leveltemp;
                    }
                    Log.i("Map Level", "level = " + mBaiduMap.getMapStatus().zoom);
                }
            }
        });

        // Any touch deselects the current marker, hides the info window and the course pager. When
        // no query is in flight, a horizontal move of 10 pixels or more swaps the status text for
        // a tap-to-search prompt and removes any tip marker.
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                Log.i(TAG, "OnMapTouch");
                if (clickedMarker != null) {
                    if (clicledMarkerIcon != null && clickedMarker != null) {
                        clickedMarker.setIcon(clicledMarkerIcon);
                    }
                    clickedMarker = null;
                    clicledMarkerIcon = null;
                }
                mBaiduMap.hideInfoWindow();
                coursePager.setVisibility(View.GONE);
                if (!isRelocation) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        moveX = motionEvent.getX();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float newX = motionEvent.getX();
                        // Only the X distance from ACTION_DOWN is checked, so a purely vertical
                        // drag does not change the status row.
                        if (Math.abs(moveX - newX) < 10) {
                            return;
                        }
                        if (showTeacher == DateType.TEACHER) {
                            teacherSum.setText("点击查看当前屏幕范围内老师");
                        } else if (showTeacher == DateType.CONCERT) {
                            teacherSum.setText("点击搜索屏幕中心附近的演出");
                        } else if (showTeacher == DateType.FRIEND) {
                            teacherSum.setText("点击查看当前屏幕范围内乐友");
                        }
                        statusIcon.clearAnimation();
                        statusIcon.setVisibility(View.INVISIBLE);
                        if (noData) {
                            hideNoDataTips();
                        }
                        if (notOpenCity) {
                            hideNotOpenCityTips();
                        }
                    }
                }
            }
        });

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Log.i(TAG, "Marker Clicked!");
                onMarkerClicked(marker);
                // Every marker tap is handled by onMarkerClicked.
                return false;
            }
        });

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The open-city list is loaded before location starts. If the list is already
                // present, location starts at once. Otherwise loadOpenCity starts mLocClient from
                // its request callback.
                if (MusicApplication.cities.size() == 0) {
                    loadOpenCity();
                } else {
                    mLocClient.start();
                }
            }
        });

        // This only shows a toast. The location client is still started once the map loads.
        if (!PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showCustomToast("获取定位权限失败，请允许授权");
        }
    }


    /**
     * Updates the header for the mode, removes tip markers and clears the map. It then draws the
     * mode's cached list, or starts its query at (lat, lon) and sets isRelocation. When querying,
     * it also refetches any other mode whose needUpdate flag is set. Example: after a city change
     * in CONCERT mode, all lists are empty and all flags are set, so three requests go out. Only
     * the concert reply redraws, and the other two only refill their lists and caches.
     */
    private void checkSwitch(float lat, float lon) {
        if (showTeacher == DateType.TEACHER) {
            mHeaderLayout.setDefaultTitle("约课", "");
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getLocationCity());
            if (AccountInfoManager.sharedManager().getUserSelectedCity().length() > 0) {
                mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getUserSelectedCity());
            }
            mHeaderLayout.getmRightBtn().setCompoundDrawables(null,null,drawable_2,null);
        } else if (showTeacher == DateType.CONCERT) {
            mHeaderLayout.setDefaultTitle("约演", "");
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getLocationCity());
            if (AccountInfoManager.sharedManager().getUserSelectedCity().length() > 0) {
                mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getUserSelectedCity());
            }
            mHeaderLayout.getmRightBtn().setCompoundDrawables(null,null,drawable_2,null);
        } else if (showTeacher == DateType.FRIEND) {
            // In friend mode the right button becomes a list button without the drop-down arrow,
            // and onRightClicked opens the nearby friend list.
            mHeaderLayout.setDefaultTitle("乐友", "");
            mHeaderLayout.getmRightBtn().setText("列表");
            mHeaderLayout.getmRightBtn().setCompoundDrawables(null, null, null, null);
        }

        // Both hide calls clear the whole map and reset noData and notOpenCity, so the next tip or
        // overlay starts from an empty map.
        hideNotOpenCityTips();
        hideNoDataTips();

        mBaiduMap.clear();
        if (showTeacher == DateType.TEACHER) {
            searchButton.setVisibility(View.VISIBLE);
            if (teachersInMap.size() == 0) {
                teacherSum.setText("正在加载当前屏幕范围内老师");
                Animation operatingAnim = AnimationUtils.loadAnimation(PFDatingActivity.this, R.anim.record_circle);
                statusIcon.startAnimation(operatingAnim);
                relocateLatLng = new LatLng(lat, lon);
                isRelocation = true;
                findNearbyDating(mKeyWords, lon, lat, mRange);
                if (needUpdateYueyan) {
                    findNearbyConcerts(lon, lat, mConcertRange);
                }
                if (needUpdateYueyou) {
                    findNearbyFriends(lon, lat, mRange);
                }
            } else {
                statusIcon.clearAnimation();
                statusIcon.setVisibility(View.INVISIBLE);
                addInfosOverlay(teachersInMap);
            }
        } else if (showTeacher == DateType.CONCERT) {
            searchButton.setVisibility(View.GONE);
            if (concertsInMap.size() == 0) {
                teacherSum.setText("正在加载当前屏幕范围内演出");
                Animation operatingAnim = AnimationUtils.loadAnimation(PFDatingActivity.this, R.anim.record_circle);
                statusIcon.startAnimation(operatingAnim);
                isRelocation = true;
                relocateLatLng = new LatLng(lat, lon);
                findNearbyConcerts((float) relocateLatLng.longitude, (float) relocateLatLng.latitude, mConcertRange);
                if (needUpdateYueke) {
                    findNearbyDating(mKeyWords, lon, lat, mRange);
                }
                if (needUpdateYueyou) {
                    findNearbyFriends(lon, lat, mRange);
                }
            } else {
                statusIcon.clearAnimation();
                statusIcon.setVisibility(View.INVISIBLE);
                addConcertsOverlay(concertsInMap);
            }
        } else if (showTeacher == DateType.FRIEND) {
            searchButton.setVisibility(View.GONE);
            if (usersList.size() == 0) {
                teacherSum.setText("正在加载当前屏幕范围内乐友");
                Animation operatingAnim = AnimationUtils.loadAnimation(PFDatingActivity.this, R.anim.record_circle);
                statusIcon.startAnimation(operatingAnim);
                relocateLatLng = new LatLng(lat, lon);
                isRelocation = true;
                findNearbyFriends(lon, lat, mRange);
                if (needUpdateYueyan) {
                    findNearbyConcerts(lon, lat, mConcertRange);
                }
                if (needUpdateYueke) {
                    findNearbyDating(mKeyWords, lon, lat, mRange);
                }
            } else {
                statusIcon.clearAnimation();
                statusIcon.setVisibility(View.INVISIBLE);
                addUsersOverlay(usersList);
            }
        }

    }

    /**
     * With noData set, the tapped marker is the tip, and the tap opens the mode's action: editing
     * a teacher profile, inviting friends, or a concert apply page. With notOpenCity set, it opens
     * the apply page. Otherwise the items behind the marker are read from the ArrayList under
     * "data" in its extra info. One item opens its detail, and several items open a list popup.
     */
    private void onMarkerClicked(Marker marker) {
        DateType isTeacher = showTeacher;
        if (noData) {
            if (showTeacher == DateType.TEACHER) {
                Intent intent = new Intent(PFDatingActivity.this, PFTeacherModifyActivity.class);
                startActivity(intent);
            } else if (showTeacher == DateType.FRIEND) {
                startActivity(PFInviteActivity.class);
            } else if (showTeacher == DateType.CONCERT) {
                String urlStr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/concert/apply.html");
                DefaultRequestHandler.webViewUrlPressed(urlStr,PFDatingActivity.this);
            }
        }
        else if (notOpenCity) {
            // The not-open-city tip is only shown by the concert flow in
            // onGetReverseGeoCodeResult, so it always leads to the concert apply page.
            String urlStr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/concert/apply.html");
            DefaultRequestHandler.webViewUrlPressed(urlStr,PFDatingActivity.this);
        }
        else {

            Bundle bundle = marker.getExtraInfo();
            if (isTeacher == DateType.CONCERT) {
                ArrayList<PFConcertDetailActivity.Bean> list = bundle.getParcelableArrayList("data");
                if (list.size() == 1) {
                    startActivity(PFConcertDetailActivity.createActivity(this, list.get(0)));
                }
                else {
                    showMultipleConcertsList(marker, list);
                }
            } else if (isTeacher == DateType.FRIEND) {
                ArrayList<User> list = bundle.getParcelableArrayList("data");
                if (list.size() == 1) {
                    User teacher = list.get(0);
                    startActivity(PersonalInfoActivity.createActivity(this,
                            Integer.valueOf(teacher.id), teacher.nickname));
                } else if (list.size() > 1) {
                    showMultipleUserList(marker, list);
                }
            } else {
                ArrayList<Teacher> list = bundle.getParcelableArrayList("data");
                if (list.size() == 1) {
                    // The original icon is saved before it is replaced, so the next map touch can
                    // restore it.
                    clicledMarkerIcon = marker.getIcon();
                    Teacher teacher = list.get(0);
                    // Fetches this teacher's lessons. The reply fills the course pager below the
                    // map.
                    loadTeacherLessons(Integer.valueOf(teacher.user_id), mKeyWords);
                    clickedMarker = marker;
                    View view = LayoutInflater.from(this).inflate(R.layout.layout_map_single_teacher, null, false);
                    TextView tags = (TextView) view.findViewById(R.id.teach_tag);
                    if (teacher.teach_tags != null) {
                        tags.setText(String.valueOf(teacher.teach_tags));
                    }
                    ImageView photo = (ImageView) view.findViewById(R.id.work_detail_pic);
                    // Uses the portrait bitmap only if MapUtils.photoMap already holds it.
                    // Otherwise the selected icon keeps the layout's default image.
                    if (MapUtils.photoMap.get(teacher.portrait) != null) {
                        Bitmap bitmap = MapUtils.photoMap.get(teacher.portrait);
                        photo.setImageBitmap(bitmap);
                    }
                    ImageView selectedIcon = (ImageView) view.findViewById(R.id.loc_icon);
                    selectedIcon.setImageResource(R.drawable.pic_yue_dian_selected);
                    // BitmapDescriptorFactory.fromView renders the inflated view into the marker
                    // icon, so later changes to the view do not update the marker.
                    marker.setIcon(BitmapDescriptorFactory.fromView(view));
                } else if (list.size() > 1) {
                    showMultipleTeacherList(marker, list);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null keywords extra becomes "". An empty string restores the placeholder text and grey
        // colour.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SEARCH){
            mKeyWords = data.getStringExtra("keywords");
            if (mKeyWords == null) {
                mKeyWords = "";
            }

            if (mKeyWords.isEmpty()) {
                searchButton.setText("试试搜索钢琴、古筝");
                searchButton.setTextColor(getResources().getColor(R.color.gray_light));
            }
            else {

                searchButton.setText(mKeyWords);
                searchButton.setTextColor(getResources().getColor(R.color.black_light));
            }
            int screenWidth = mMapView.getWidth();
            int screenHeight = mMapView.getHeight();

                Point point = new Point(screenWidth / 2, screenHeight / 2);
            LatLng latLng;
            latLng = mBaiduMap.getProjection().fromScreenLocation(point);
            // Always queries teachers around the screen centre, whatever the current mode. It does
            // not set isRelocation.
            findNearbyDating(mKeyWords, (float) latLng.longitude, (float) latLng.latitude, mRange);
        }
    }

    /**
     * The keywords are trimmed. The selected city is added as "&<var code>=<city code>" only when
     * a city code above -1 is stored and loadOpenCity has saved a non-empty var code.
     */
    private void findNearbyDating(String keywords, float lon, float lat, float range) {
        String str = PFInterface.datingTeacherUrl(keywords.trim(), lon, lat, range);
        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            str = str + "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
        }
        // The tag passed here decides which branch of onRequestSuccess handles the reply.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, str, 74, REQUEST_YUEKE, 0, this));
    }

    private void findNearbyConcerts(float lon, float lat, float range) {
        String str = PFInterface.datingConcertsUrl(lon, lat, range, 0);
        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            str = str + "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, str, 74, REQUEST_YUEYAN, 0, this));
    }

    /**
     * Unlike the teacher and concert queries, no city parameter is added.
     */
    private void findNearbyFriends(float lon, float lat, float range) {
        String str = PFInterface.datingUsersUrl(lon, lat, range);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, str, 74, REQUEST_YUEYOU, 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Overridden so that every exit, including the back arrow, plays the slide-down transition
     * that mirrors the one in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom_short);
    }

    @Override
    public void onRightClicked() {
        // In friend mode, passes the device position as the "lan" and "lon" extras. Other modes
        // open PFCityActivity.
        if (showTeacher == DateType.FRIEND) {
            Intent intent = new Intent(this, PFNearbyFriendActivity.class);
            intent.putExtra("lan", mLat);
            intent.putExtra("lon", mLon);
            startActivity(intent);
        }
        else {
            startActivity(PFCityActivity.class);
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "url = " + url);
        Log.i(TAG, "msg = " + msg);
        // Hides the status spinner for every reply, even one for a mode not on screen.
        dismissLoadingDialog();
        mBaiduMap.hideInfoWindow();
        statusIcon.clearAnimation();
        statusIcon.setVisibility(View.INVISIBLE);
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            // optInt yields 0 when "errorCode" is absent, so a reply without that key is handled
            // as a success. Any other code logs, clears isRelocation and leaves the map unchanged.
            if (errorCode == 0) {
                // Tags are compared ignoring case. A tag matching none of the three leaves
                // isRelocation set.
                if (request.getTag().equalsIgnoreCase(REQUEST_YUEKE)) {
                    Gson gson = new Gson();
                    teachersInMap.clear();
                    if (!object.isNull("teachers")) {
                        // A null "teachers" key leaves the list cleared, and the overlay then
                        // shows the no-data tip.
                        teachersInMap = gson.fromJson(object.optJSONArray("teachers").toString(), new TypeToken<ArrayList<Teacher>>() {}.getType());
                    }
                    Log.i("BitmapDescriptor", "size = " + teachersInMap.size());
                    isRelocation = false;
                    // The cache is refreshed only after a city change. Otherwise dateHashMap keeps
                    // the reply MainActivity stored.
                    if (needUpdateYueke) {
                        MainActivity.instance.dateHashMap.put(REQUEST_YUEKE, msg);
                        needUpdateYueke = false;
                    }
                    // A reply for another mode only updates its list. It is drawn later when
                    // checkSwitch switches to that mode.
                    if (showTeacher == DateType.TEACHER) {
                        addInfosOverlay(teachersInMap);
                    }
                }
                else
                if (request.getTag().equalsIgnoreCase(REQUEST_YUEYAN)) {
                    Gson gson = new Gson();
                    concertsInMap.clear();
                    if (!object.isNull("concerts")) {
                        concertsInMap = gson.fromJson(object.optJSONArray("concerts").toString(), new TypeToken<ArrayList<PFConcertDetailActivity.Bean>>() {}.getType());
                    }
                    isRelocation = false;
                    if (needUpdateYueyan) {
                        MainActivity.instance.dateHashMap.put(REQUEST_YUEYAN, msg);
                        needUpdateYueyan = false;
                    }
                    if (showTeacher == DateType.CONCERT) {
                        addConcertsOverlay(concertsInMap);
                    }
                }
                else
                if (request.getTag().equalsIgnoreCase(REQUEST_YUEYOU)) {
                    Gson gson = new Gson();
                    usersList.clear();
                    if (!object.isNull("users")) {
                        usersList = gson.fromJson(object.optJSONArray("users").toString(), new TypeToken<ArrayList<User>>() {}.getType());
                    }
                    Log.i("BitmapDescriptor", "size = " + usersList.size());
                    isRelocation = false;
                    if (needUpdateYueyou) {
                        MainActivity.instance.dateHashMap.put(REQUEST_YUEYOU, msg);
                        needUpdateYueyou = false;
                    }
                    if (showTeacher == DateType.FRIEND) {
                        addUsersOverlay(usersList);
                    }
                }
            }
            else {
                Log.i(TAG, "errorDetail");
                isRelocation = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Resets isRelocation so the status row and map touches can start a new query.
        dismissLoadingDialog();
        showCustomToast("似乎已断开与互联网的连接");
        mBaiduMap.hideInfoWindow();
        statusIcon.clearAnimation();
        statusIcon.setVisibility(View.INVISIBLE);
        isRelocation = false;
    }

    /**
     * Rebuilds the user overlay. The map and marker list are cleared, a fresh Cluster is made and
     * one marker option per user is added, with the user under "user" in its bundle. An empty list
     * shows the no-data tip at relocateLatLng instead. The count and the empty test read
     * usersList, while the loop reads the argument, and every caller passes usersList.
     */
    public void addUsersOverlay(ArrayList<User> users) {
        mBaiduMap.clear();
        list.clear();
        cluster = new Cluster(mBaiduMap, mGridSizeWidth, isAverageCenter, mGridSizeWidth, mGridSizeHeight, mDistance);
        if (usersList.size() > 0) {
            statusLayout.setVisibility(View.VISIBLE);
            String num = String.format("附近有%d个乐友", usersList.size());
            teacherSum.setText(num);
            for (int i = 0; i < users.size(); i++) {
                User teacher = users.get(i);

                // Coordinates arrive as strings. A value that is not a number makes Double.valueOf
                // throw.
                LatLng latLng = new LatLng(Double.valueOf(teacher.latitude),
                        Double.valueOf(teacher.longitude));

                Bundle bundle = new Bundle();
                bundle.putParcelable("user", teacher);
                MarkerOptions option = new MarkerOptions()
                        .position(latLng)
                        .extraInfo(bundle);
                list.add(option);
            }
            AddToMap();

        } else {
            String num = String.format("附近没有找到乐友", usersList.size());
            teacherSum.setText(num);
            statusLayout.setVisibility(View.VISIBLE);
            showNoDataTips();
        }
    }

    /**
     * Same steps as addUsersOverlay for teachers, with each teacher stored under "teacher".
     */
    public void addInfosOverlay(ArrayList<Teacher> teachers) {
        mBaiduMap.clear();
        list.clear();
        cluster = new Cluster(mBaiduMap, mGridSizeWidth, isAverageCenter, mGridSizeWidth, mGridSizeHeight, mDistance);
        if (teachersInMap.size() > 0) {
            statusLayout.setVisibility(View.VISIBLE);
            String num = String.format("附近有%d位老师", teachersInMap.size());
            teacherSum.setText(num);
            for (int i = 0; i < teachers.size(); i++) {
                Teacher teacher = teachers.get(i);

                LatLng latLng = new LatLng(Double.valueOf(teacher.latitude),
                        Double.valueOf(teacher.longitude));

                Bundle bundle = new Bundle();
                bundle.putParcelable("teacher", teacher);
                MarkerOptions option = new MarkerOptions()
                        .position(latLng)
                        .extraInfo(bundle);
                list.add(option);
            }
            AddToMap();

        } else {
            String num = String.format("附近没有找到老师", teachersInMap.size());
            teacherSum.setText(num);
            statusLayout.setVisibility(View.VISIBLE);
            showNoDataTips();
        }
    }

    /**
     * Same steps for concerts, using the wider concert grid. Each concert is stored under
     * "concert".
     */
    public void addConcertsOverlay(ArrayList<PFConcertDetailActivity.Bean> concerts) {
        mBaiduMap.clear();
        list.clear();
        cluster = new Cluster(mBaiduMap, mConcertGridSizeWidth, isAverageCenter, mConcertGridSizeWidth, mConcertGridSizeHeight, mDistance);
        if (concertsInMap.size() > 0) {
            statusLayout.setVisibility(View.VISIBLE);
            String num = String.format("附近有%d个演出", concertsInMap.size());
            teacherSum.setText(num);
            for (int i = 0; i < concerts.size(); i++) {
                PFConcertDetailActivity.Bean concert = concerts.get(i);

                // Concert beans give latitude in lat and longitude in lon.
                LatLng latLng = new LatLng(Double.valueOf(concert.lat),Double.valueOf(concert.lon));


                Bundle bundle = new Bundle();
                bundle.putParcelable("concert", concert);
                MarkerOptions option = new MarkerOptions()
                        .position(latLng)
                        .extraInfo(bundle);
                list.add(option);
            }
            AddToMap();

        } else {
            String num = String.format("附近没有找到演出", concertsInMap.size());
            teacherSum.setText(num);
            statusLayout.setVisibility(View.VISIBLE);
            showNoDataTips();
        }
    }

    /**
     * The OverlayManager is kept in a field so that onMapStatusChangeFinish can re-add it after a
     * zoom change. getOverlayOptions clusters the current contents of list at call time, so the
     * same manager draws fresh clusters for the new zoom.
     */
    private void AddToMap() {
        mBaiduMap.clear();
        overlayManager = new OverlayManager(mBaiduMap) {
            @Override
            public boolean onPolylineClick(Polyline polyline) {
                return false;
            }

            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }

            @Override
            public List<OverlayOptions> getOverlayOptions() {
                // An empty list yields null instead of an empty cluster list.
                return list.size() > 0 ? cluster.createCluster(list) : null;
            }
        };
        overlayManager.addToMap();
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            // Stops the client on the first callback, so each start yields at most one handled
            // fix. The client is only restarted when the activity is created again.
            mLocClient.stop();
            MyLocationData locData = null;
            // Only a network-type fix is accepted. Any other type puts the location marker at the
            // fixed fallback, shows a toast and does not call checkSwitch.
            if (location.getLocType() != BDLocation.TypeNetWorkLocation) {//定位失败

                locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100).latitude(lat_CD)
                        .longitude(lon_CD).build();
                mBaiduMap.setMyLocationData(locData);

                showCustomToast("定位失败");

            } else {
                locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);

                // Read in onGetReverseGeoCodeResult.
                firstLocating = true;
                // Only the first accepted fix stores the position, shares it through
                // BaiduLBSManager and the "location" preferences, recentres the map and calls
                // checkSwitch. That fix also lets updateMap work from then on.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

                    mLon = (float) locData.longitude;
                    mLat = (float) locData.latitude;

                    BaiduLBSManager.getInstance().setLatitude(mLat);
                    BaiduLBSManager.getInstance().setLongitude(mLon);

                    // A positive selected latitude moves the map to the selected city instead of
                    // the device position.
                    if (Float.valueOf(AccountInfoManager.sharedManager().getUserSelectedLatitude()) > 0) {
                        ll = new LatLng(Double.valueOf(Float.valueOf(AccountInfoManager.sharedManager().getUserSelectedLatitude())),
                                Double.valueOf(Float.valueOf(AccountInfoManager.sharedManager().getUserSelectedLongitude())));
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                        mBaiduMap.animateMapStatus(u);
                    }
                    SharedPreferences sp = getSharedPreferences("location", 0);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putFloat("mLon", mLon);
                    ed.putFloat("mLat", mLat);
                    // commit writes synchronously. initMap reads these keys the next time the
                    // screen opens.
                    ed.commit();
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    mBaiduMap.animateMapStatus(u);
                    // Uses the selected city's coordinates when a city code above -1 is stored,
                    // which matches the choice made in updateMap.
                    if (Integer.valueOf(AccountInfoManager.sharedManager().getUserSelectedCityCode()) > -1) {
                        checkSwitch(AccountInfoManager.sharedManager().getUserSelectedLatitude(),
                                AccountInfoManager.sharedManager().getUserSelectedLongitude());
                    }
                    else {
                        checkSwitch(mLat, mLon);
                    }
                }
            }
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A successful result is used in two ways, chosen by isRelocation. During a query, an open
        // city draws or fetches concerts around relocateLatLng, and any other city shows the
        // not-open-city tip and ends the query. Outside a query, the city is saved as the location
        // city and two broadcasts announce it. Any error shows the location-failed toast.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (isRelocation) {
                // Every 市 character is removed from the city name before the open-city check, so
                // the saved name has it removed too.
                String currentCity = result.getAddressDetail().city.replace("市", "");
                if (AccountInfoManager.sharedManager().isInOpenCity(currentCity)) {
                    if (concertsInMap.size() == 0) {
                        teacherSum.setText("正在加载当前屏幕范围内演出");
                        Animation operatingAnim = AnimationUtils.loadAnimation(PFDatingActivity.this, R.anim.record_circle);
                        statusIcon.startAnimation(operatingAnim);
                        findNearbyConcerts((float) relocateLatLng.longitude, (float) relocateLatLng.latitude, mConcertRange);
                    } else {
                        statusIcon.clearAnimation();
                        statusIcon.setVisibility(View.INVISIBLE);
                        addConcertsOverlay(concertsInMap);
                    }
                    findNearbyConcerts((float) relocateLatLng.longitude, (float) relocateLatLng.latitude, mConcertRange);
                } else {
                    if (firstLocating && !isRelocation) {
                        firstLocating = false;
                    }
                    else {
                        mBaiduMap.clear();
                        showNotOpenCityTips();
                        isRelocation = false;
                        teacherSum.setText("正在加载当前屏幕范围内演出");
                        statusIcon.clearAnimation();
                        statusIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                String currentCity = result.getAddressDetail().city.replace("市", "");
                AccountInfoManager.sharedManager().saveLocationCity(currentCity);
                Intent deviceIntent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
                sendBroadcast(deviceIntent);
                Intent intent = new Intent("NOTIFICATION_LOCATION_CHANGE");
                sendBroadcast(intent);
            }
        }
        else {
            showCustomToast("定位失败");
        }
    }

    /**
     * The map view is paused and resumed together with the activity, as the map SDK expects.
     */
    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        // mMapView is set to null right after its onDestroy, so a late fix is dropped by the check
        // in MyLocationListenner.
        mMapView.onDestroy();
        mMapView = null;
        mSearch.destroy();
        // The marker statics outlive the activity, so they are cleared here.
        clickedMarker = null;
        clicledMarkerIcon = null;

        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(locationChangeReceiver);
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel. Example: 10 dp at density 3.0 gives 30.5, which becomes 30.
     */
    public int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shows the users behind a cluster in an info window at the marker, with no vertical offset. A
     * tapped row opens that user's profile by position in teacherList, since the adapter's getItem
     * returns null.
     */
    private void showMultipleUserList(Marker marker, final ArrayList<User> teacherList) {
        View popup = LayoutInflater.from(this).inflate(R.layout.layout_map_multiple_teacher_list, null, false);
        ListView listView = (ListView) popup.findViewById(R.id.teacher_list);
        UsersAdapter adapter = new UsersAdapter(marker, teacherList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                User usre = teacherList.get(i);
                startActivity(PersonalInfoActivity.createActivity(PFDatingActivity.this,
                        Integer.valueOf(usre.id), usre.nickname));
            }
        });
        LatLng ll = marker.getPosition();
        mInfoWindow = new InfoWindow(popup, ll, 0);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }



    /**
     * Shows the teachers behind a cluster. A tapped row reads the user id from the row's
     * TeacherHolder tag and loads that teacher's lessons into the pager.
     */
    private void showMultipleTeacherList(Marker marker, final ArrayList<Teacher> teacherList) {
        View popup = LayoutInflater.from(this).inflate(R.layout.layout_map_multiple_teacher_list, null, false);
        ListView listView = (ListView) popup.findViewById(R.id.teacher_list);
        TeachersAdapter adapter = new TeachersAdapter(marker, teacherList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TeacherHolder holder = (TeacherHolder) view.getTag();
                if (holder != null) {
                    loadTeacherLessons(holder.userId, mKeyWords);
                }
            }
        });
        LatLng ll = marker.getPosition();
        mInfoWindow = new InfoWindow(popup, ll, 0);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * Shows the concerts behind a cluster. A tapped row opens the concert at that position.
     */
    private void showMultipleConcertsList(Marker marker, final ArrayList<PFConcertDetailActivity.Bean> concertsList) {
        View popup = LayoutInflater.from(this).inflate(R.layout.layout_map_multiple_concerts_list, null, false);
        ListView listView = (ListView) popup.findViewById(R.id.teacher_list);
        ConcertsAdapter adapter = new ConcertsAdapter(marker, concertsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i(TAG, "click i = " + i);
                startActivity(PFConcertDetailActivity.createActivity(PFDatingActivity.this, concertsList.get(i)));
            }
        });
        LatLng ll = marker.getPosition();
        mInfoWindow = new InfoWindow(popup, ll, 0);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * 加载老师的课程
     * @param userId
     */
    private void loadTeacherLessons(int userId, final String keyWords) {
        // Sent with an empty tag and its own callback, so the reply never reaches this activity's
        // onRequestSuccess.
        String str = PFInterface.datingTeacherCourses(userId, keyWords);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, str, 68,
                "", 10*60, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                        Log.i(TAG, "url = " + url);
                        Log.i(TAG, "msg = " + msg);
                        try {
                            JSONObject object = new JSONObject(msg);
                            int errorCode = object.optInt("errorCode");
                            if (errorCode == 0) {
                                Gson gson = new Gson();
                                // The list and teacher are reset before parsing, so missing keys
                                // leave an empty list and a null courseTeacher.
                                coursesOfTeacher.clear();
                                courseTeacher = null;
                                if (!object.isNull("courses")) {
                                    coursesOfTeacher = gson.fromJson(object.optJSONArray("courses").toString(), new TypeToken<ArrayList<Course>>() {}.getType());
                                }
                                if (!object.isNull("teacher")) {
                                    courseTeacher = gson.fromJson(object.optJSONObject("teacher").toString(), new TypeToken<CourseTeacher>() {}.getType());
                                }
                                showTeacherCourses();
                            } else {
                                Log.i(TAG, "errorDetail");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {

                    }
                }));
    }

        /**
         * With no courses, shows a toast and hides the pager. Otherwise it builds one page per
         * course, each the display width minus 40 pixels with 10 pixels of padding, all filled
         * from courseTeacher, which must be non-null whenever courses exist. A tap on a cell opens
         * the lesson detail with the course id and teacher user id parsed as ints.
         */
        private void showTeacherCourses() {
            if(coursesOfTeacher.size()<=0){
                showCustomToast("该老师还未发布课程");
                coursePager.setVisibility(View.GONE);
            }
        else{
                coursePager.setVisibility(View.VISIBLE);
            coursePager.setPageMargin(10);
            ArrayList<View> listViews = new ArrayList<View>();
            for (int i = 0; i < coursesOfTeacher.size(); i++) {
                Course course = coursesOfTeacher.get(i);
                View courseView = LayoutInflater.from(this).inflate(R.layout.layout_map_course, null, false);
                listViews.add(courseView);
                courseView.setLayoutParams(new RelativeLayout.LayoutParams(
                        getWindowManager().getDefaultDisplay().getWidth() - 40, ViewGroup.LayoutParams.WRAP_CONTENT));
                courseView.setPadding(10, 10, 10, 10);
                OrderUserCell cell = (OrderUserCell) courseView.findViewById(R.id.course_cell);
                cell.setButtonVisiable(View.GONE);
                cell.setDistanceWithPosition(courseTeacher.longitude, courseTeacher.latitude);
                cell.setPortraitVisiable(View.GONE);
                cell.setRating(courseTeacher.grade);
                cell.setNickname(course.title);
                cell.mName.setEllipsize(TextUtils.TruncateAt.END);
                // The second argument is true when the teacher's gender string is "0", compared
                // ignoring case.
                cell.setAge(courseTeacher.birthday, courseTeacher.gender.equalsIgnoreCase("0"));
                cell.setCoursePrice(course.price);
                cell.setTeacherName(courseTeacher.nickname);
                // The course is kept on the cell so the click listener can read it back from the
                // view.
                cell.setTag(course);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Course course = (Course) view.getTag();
                        Log.i(TAG, "course id = " + course.id + ", userid = " + courseTeacher.user_id);
                        startActivity(PFLessonDetailActivity.createActivity(PFDatingActivity.this,
                                Integer.valueOf(course.id), Integer.valueOf(courseTeacher.user_id)));

                    }
                });
            }
            // A new adapter is set on every call, which replaces any pages of a previously shown
            // teacher.
            coursePager.setAdapter(new MyPagerAdapter(listViews));
            coursePager.setCurrentItem(0);
    }

}


    /**
     * Sets notOpenCity so a tap on the tip opens the apply page. The tip layout is rendered into a
     * marker icon at relocateLatLng with zIndex 100, above the other markers.
     */
    private void showNotOpenCityTips() {
        notOpenCity = true;
        teacherSum.setText("加载当前屏幕范围内演出失败");
        View view = LayoutInflater.from(this).inflate(R.layout.view_dating_fail_tips, null, false);
        RelativeLayout tipsLayout = (RelativeLayout) view.findViewById(R.id.tips_layout);
        TextView mainTips = (TextView) tipsLayout.findViewById(R.id.main_tips);
        TextView subTips = (TextView) tipsLayout.findViewById(R.id.sub_tips);
        mainTips.setText("当前城市尚未开通约演，敬请期待");
        subTips.setText("如需合作请联系我们");
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);
        OverlayOptions option = new MarkerOptions()
                .position(relocateLatLng)
                .icon(bitmap)
                .zIndex(100);
        tipsMarker = (Marker) mBaiduMap.addOverlay(option);
    }

    /**
     * Clears the whole map, not only the tip marker.
     */
    private void hideNotOpenCityTips() {
        mBaiduMap.clear();
        notOpenCity = false;
    }

    /**
     * Sets noData and places a mode-specific tip at relocateLatLng, using the same layout and
     * zIndex as the not-open-city tip.
     */
    private void showNoDataTips() {
        noData = true;
        View view = LayoutInflater.from(this).inflate(R.layout.view_dating_fail_tips, null, false);
        RelativeLayout tipsLayout = (RelativeLayout) view.findViewById(R.id.tips_layout);
        TextView mainTips = (TextView) tipsLayout.findViewById(R.id.main_tips);
        TextView subTips = (TextView) tipsLayout.findViewById(R.id.sub_tips);
        if (showTeacher == DateType.TEACHER) {
            mainTips.setText("附近还没有老师，敬请期待");
            subTips.setText("申请成为老师");
        }
        else
        if (showTeacher == DateType.FRIEND) {
            mainTips.setText("附近还没有乐友，邀请好友");
            subTips.setText("邀请好友");
        }
        else {
            mainTips.setText("附近还没有演出，敬请期待");
            subTips.setText("如需合作请联系我们");
        }
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);

        OverlayOptions option = new MarkerOptions()
                .position(relocateLatLng)
                .icon(bitmap)
                .zIndex(100);
        tipsMarker = (Marker) mBaiduMap.addOverlay(option);
    }

    /**
     * Like hideNotOpenCityTips, this clears every overlay.
     */
    private void hideNoDataTips() {
        mBaiduMap.clear();
        noData = false;
    }

    /**
     * Fetches the open-city list before location starts. It stores the cities in
     * MusicApplication.cities and announces them with a broadcast, and saves var_city for the
     * teacher and concert queries. mLocClient.start runs after a success, an error code, a parse
     * error or a failed request alike, so location always begins.
     */
    private void loadOpenCity() {
        String bid = MusicApplication.shareInstance().getPackageName();
        String bvrs = MusicApplication.shareInstance().getVersion();
        String str = PFInterface.locationCitiesUrl(bid, bvrs, "Android");
        RoboSpiceManager.getInstance().startGetRequest(this, str, false, "", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                Log.i(TAG, "openCity = " + msg);
                try {
                    JSONObject object = new JSONObject(msg);
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        if (!object.isNull("cities")) {
                            MusicApplication.cities = gson.fromJson(object.optJSONArray("cities").toString(), new TypeToken<List<PFCityActivity.Cities>>() {}.getType());
                            Intent deviceIntent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
                            sendBroadcast(deviceIntent);
                        }
                        if (!object.isNull("var_city")) {
                            String varCode = object.optString("var_city");
                            AccountInfoManager.sharedManager().saveCityVarCode(varCode);
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLocClient.start();
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                mLocClient.start();
            }
        });
    }

    /**
     * Row adapter for the multi-user popup. Each row reuses the holder kept in the view's tag.
     * getItem and getItemId are not used by the click handler, which reads the list directly.
     */
    class UsersAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Marker mMarker;
        private ArrayList<User> mClusterItems;

        public UsersAdapter(Marker marker, ArrayList<User> clusterItems) {
            super();
            mMarker = marker;
            mClusterItems = clusterItems;
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mClusterItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TeacherHolder holder;
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.list_item_teacher, null);
                holder = new TeacherHolder();
                holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.teacher_photo);
                holder.teacher_name = (TextView)view.findViewById(R.id.teacher_name);
                holder.teach_tag = (TextView)view.findViewById(R.id.teach_tag);
            }
            else {
                holder = (TeacherHolder)view.getTag();
            }
            User teacher = mClusterItems.get(position);
            // The id is parsed to an int, and a non-numeric id throws.
            holder.userId = Integer.valueOf(teacher.id);
            // The image URL is sized from the view's current width and height, which are 0 for a
            // row that has not been laid out yet.
            String uri = PFInterface.imageAttachmentUrl(teacher.portrait, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.photo.getController())
                    .setControllerListener(holder.photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            holder.photo.setController(controller);
            if(teacher.tags != null) {
                holder.teach_tag.setText(teacher.tags);
            }
            if(teacher.nickname != null) {
                holder.teacher_name.setText(teacher.nickname);
            }

            view.setTag(holder);
            return view;
        }
    }

    /**
     * Row adapter for the multi-concert popup, built the same way as UsersAdapter.
     */
    class ConcertsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Marker mMarker;
        private ArrayList<PFConcertDetailActivity.Bean> mClusterItems;

        public ConcertsAdapter(Marker marker, ArrayList<PFConcertDetailActivity.Bean> clusterItems) {
            super();
            mMarker = marker;
            mClusterItems = clusterItems;
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mClusterItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ConcertHolder holder;
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.list_item_concert, null);
                holder = new ConcertHolder();
                holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.concert_pic);
                holder.title = (TextView)view.findViewById(R.id.concert_name);
                holder.show_time = (TextView)view.findViewById(R.id.concert_time);
            }
            else {
                holder = (ConcertHolder)view.getTag();
            }
            PFConcertDetailActivity.Bean concert = mClusterItems.get(position);
            String uri = PFInterface.imageAttachmentUrl(concert.icon, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.photo.getController())
                    .setControllerListener(holder.photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            holder.photo.setController(controller);
            if(concert.title != null) {
                holder.title.setText(concert.title);
            }
            if(concert.show_time != null) {
                // Parses and re-formats with the same pattern, so the time is shown in that form.
                // A value that does not parse leaves the field unchanged.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date d1 = sdf1.parse(concert.show_time);
                    String t1 = sdf1.format(d1);
                    holder.show_time.setText(t1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Row adapter for the multi-teacher popup. It stores the teacher's user id in the holder,
     * where showMultipleTeacherList's click handler reads it.
     */
    class TeachersAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Marker mMarker;
        private ArrayList<Teacher> mClusterItems;

        public TeachersAdapter(Marker marker, ArrayList<Teacher> clusterItems) {
            super();
            mMarker = marker;
            mClusterItems = clusterItems;
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mClusterItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TeacherHolder holder;
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.list_item_teacher, null);
                holder = new TeacherHolder();
                holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.teacher_photo);
                holder.teacher_name = (TextView)view.findViewById(R.id.teacher_name);
                holder.teach_tag = (TextView)view.findViewById(R.id.teach_tag);
            }
            else {
                holder = (TeacherHolder)view.getTag();
            }
            Teacher teacher = mClusterItems.get(position);
            holder.userId = Integer.valueOf(teacher.user_id);
            String uri = PFInterface.imageAttachmentUrl(teacher.portrait, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.photo.getController())
                    .setControllerListener(holder.photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            holder.photo.setController(controller);
            if(teacher.teach_tags != null) {
                holder.teach_tag.setText(teacher.teach_tags);
            }
            if(teacher.nickname != null) {
                holder.teacher_name.setText(teacher.nickname);
            }

            view.setTag(holder);
            return view;
        }
    }

    /**
     * Gson fills the fields from the "users" array by field name. The bundles built by the overlay
     * methods carry users as Parcelables.
     */
    public static class User implements Parcelable {

        String distance;
        String id;
        String nickname;
        String gender;
        String birthday;
        public String portrait;
        String album;
        public String tags;
        String is_teacher;
        String description;
        String description_audio;
        String super_vip;
        String vip_expire;
        String call_price;
        String longitude;
        String latitude;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes 16 strings. User(Parcel) must read them in this same order, or fields would
            // shift.
            dest.writeString(this.distance);
            dest.writeString(this.id);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.birthday);
            dest.writeString(this.portrait);
            dest.writeString(this.album);
            dest.writeString(this.tags);
            dest.writeString(this.is_teacher);
            dest.writeString(this.description);
            dest.writeString(this.description_audio);
            dest.writeString(this.super_vip);
            dest.writeString(this.vip_expire);
            dest.writeString(this.call_price);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
        }

        public User() {
        }

        protected User(Parcel in) {
            this.distance = in.readString();
            this.id = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.birthday = in.readString();
            this.portrait = in.readString();
            this.album = in.readString();
            this.tags = in.readString();
            this.is_teacher = in.readString();
            this.description = in.readString();
            this.description_audio = in.readString();
            this.super_vip = in.readString();
            this.vip_expire = in.readString();
            this.call_price = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * Built by Gson from the "teacher" object of a lesson reply. The course pager reads its
     * position, grade, birthday, gender and nickname.
     */
    public static class CourseTeacher implements Parcelable {

        public String user_id;
        public String teach_tags;
        public String phone;
        public String schedule;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String birthday;
        public String portrait;
        public float grade;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes 11 strings and then grade. The Parcel constructor reads them back in the same
            // order.
            dest.writeString(this.user_id);
            dest.writeString(this.teach_tags);
            dest.writeString(this.phone);
            dest.writeString(this.schedule);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.address);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.birthday);
            dest.writeString(this.portrait);
            dest.writeFloat(this.grade);
        }

        public CourseTeacher() {
        }

        protected CourseTeacher(Parcel in) {
            this.user_id = in.readString();
            this.teach_tags = in.readString();
            this.phone = in.readString();
            this.schedule = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.address = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.birthday = in.readString();
            this.portrait = in.readString();
            this.grade = in.readFloat();
        }

        public static final Parcelable.Creator<CourseTeacher> CREATOR = new Parcelable.Creator<CourseTeacher>() {
            @Override
            public CourseTeacher createFromParcel(Parcel source) {
                return new CourseTeacher(source);
            }

            @Override
            public CourseTeacher[] newArray(int size) {
                return new CourseTeacher[size];
            }
        };
    }

    /**
     * Gson fills one of these for each entry of the "courses" array. Each cell keeps its course as
     * the view tag.
     */
    public class Course implements Serializable{

        public String id;
        public String price;
        public String content;
        public String create_time;
        public String title;
    }

    class ConcertHolder {
        InstrumentedDraweeView photo;
        TextView title;
        TextView show_time;
    }

    /**
     * userId is filled in getView and read by the multi-teacher popup's click handler.
     */
    class TeacherHolder {
        InstrumentedDraweeView photo;
        TextView teacher_name;
        TextView teach_tag;
        int userId;
    }

    /**
     * Gson fills the fields from the "teachers" array. latitude and longitude are parsed as
     * doubles for the markers.
     */
    public static class Teacher implements Parcelable {

        public String user_id;
        public String phone;
        public String teach_tags;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes 9 strings, and the Parcel constructor reads them back in the same order.
            dest.writeString(this.user_id);
            dest.writeString(this.phone);
            dest.writeString(this.teach_tags);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.address);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public Teacher() {
        }

        protected Teacher(Parcel in) {
            this.user_id = in.readString();
            this.phone = in.readString();
            this.teach_tags = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.address = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * Pager adapter over views that are already built. Each page's view also serves as its key, so
     * isViewFromObject compares identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            // The view is added at index 0 of the pager and returned as its own key.
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    /**
     * Handles a city-change broadcast that carries a "city" extra, and does nothing without one.
     * It empties all three lists, flags every cache for refresh and clears dateHashMap, then calls
     * checkSwitch, which with empty lists sends a request for every mode. The map zooms at once
     * and pans 300 ms later, so the pan runs after the zoom request.
     */
    private class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PFCityActivity.City city = intent.getParcelableExtra("city");
            if (city != null) {
                mHeaderLayout.getmRightBtn().setText(city.name);
                coursePager.setVisibility(View.GONE);

                teachersInMap.clear();
                concertsInMap.clear();
                usersList.clear();

                needUpdateYueyan = true;
                needUpdateYueke = true;
                needUpdateYueyou = true;

                MainActivity.instance.dateHashMap.clear();

                    // A city latitude that is not positive is treated as having no coordinates, so
                    // the reload centres on the device position instead.
                    if (Float.valueOf(city.latitude) > 0) {
                        LatLng loc = new LatLng(Double.valueOf(city.latitude),
                                Double.valueOf(city.longitude));
                        final MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(loc);

                        if (showTeacher == DateType.TEACHER) {
                            // Resets the thumb to the current mode's snap point. Because fromUser
                            // is false, this does not change the mode.
                            dateSwitch.setProgress(95);
                        } else if (showTeacher == DateType.CONCERT) {
                            dateSwitch.setProgress(50);
                        } else {
                            dateSwitch.setProgress(5);
                        }
                        checkSwitch((float) loc.latitude, (float) loc.longitude);


                        if (showTeacher == DateType.TEACHER || showTeacher == DateType.FRIEND) {
                            // Teacher and friend modes use zoom 13, and concerts use 11.5,
                            // matching initMap.
                            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(13.0f), 0);
                        } else {
                            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(11.5f), 0);
                        }
                        mMapView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBaiduMap.animateMapStatus(u);
                            }
                        }, 300);
                    }
                else {
                    LatLng loc = new LatLng(mLat, mLon);
                    final MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(loc);
                    checkSwitch((float) loc.latitude, (float) loc.longitude);

                    if (showTeacher == DateType.TEACHER || showTeacher == DateType.FRIEND) {
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(13.0f), 0);
                    } else {
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(11.5f), 0);
                    }
                    mMapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBaiduMap.animateMapStatus(u);
                        }
                    }, 300);
                }
            }
        }
    }
}
