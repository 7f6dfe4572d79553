/*
 * Builds a discovery screen: an ExpandableListView whose group 0 holds a fixed local menu of two
 * static grids built from resource arrays, and whose other groups are sections fetched from the
 * server, each with its own item rows. A pull-to-refresh, or the automatic refresh started in
 * initEvents, sends one network request. onRequestSuccess parses the sections with Gson, prunes
 * them with filtMenu, stores them in mPage, caches them, and redraws the list with every group
 * expanded. An advertisement header is attached either in initViews or later in
 * onAdvertiseLoadSuccess, and the adadded flag keeps it to one insertion. Broadcast receivers
 * registered in init redraw the list or reload it for a newly chosen city, and onDestroy
 * unregisters them.
 */
package com.jalritec.ychmusic.activity;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticGridView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.PFClassroomActivity;
import com.jalritec.ychmusic.activity2.PFLexuqinMarketActivity;
import com.jalritec.ychmusic.activity2.PFNearbyFriendActivity;
import com.jalritec.ychmusic.activity2.QRScanActrivity;
import com.jalritec.ychmusic.activity2.classroom.PFClassesActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertsActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalksActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * The fragment is its own listener for header buttons, second-grid item clicks, ad loading,
 * network callbacks and expandable-list group and child clicks.
 */
public class PFNearbyFragment extends BaseFragment implements PFHeader.PFHeaderListener,
								AdapterView.OnItemClickListener, PFAdvertiseView.AdvertiseLoadListener, RoboSpiceInterface, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener{
	/**
	 * Used both as the log tag and as the cache key for mPage in loadCache and saveCache, so
	 * changing it orphans the existing cache.
	 */
	private static final String TAG = "PFNearbyFragmentNEW";
	private PFHeader mHeaderLayout;
    private ExpandableListView mListView;
    private NearbyAdapter mAdapter;
    /**
     * Created lazily in getChildView and reused on every rebind of the group 0 child.
     */
    private NearbyAdapterLessonOpen localAdapter = null;
    private NearbyGridAdapter localGridAdapter = null;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Holds the server sections; dataArray index i is shown as list group i + 1, because group 0
     * is the local menu.
     */
    private PFPage<SectionBean> mPage;

    private View advertiseLayout;
    private PFAdvertiseView advertiseView;
    /**
     * Gate polled by the background task in onAdvertiseLoadSuccess; the header is only attached
     * once this is true.
     */
    public boolean advertisAble = false;
    /**
     * Set when ads load; if that happens before initViews runs, initViews attaches the header
     * directly.
     */
    public boolean advertiseLoaded = false;

    /**
     * Keeps the ad header from being added twice, since both initViews and onAdvertiseLoadSuccess
     * can add it.
     */
    private boolean adadded = false;

    /**
     * Runs before any view exists, so it inflates with the application context. The ad view first
     * loads its cache, then requests ads for the user-selected city code. The page cache is read
     * here so the first bind can show cached sections before the network answers.
     */
    public PFNearbyFragment() {

        advertiseLayout = LayoutInflater.from(MusicApplication.shareInstance()).inflate(R.layout.common_advertise_listhead_layout, null);
        advertiseView = (PFAdvertiseView)advertiseLayout.findViewById(R.id.advertise);
        advertiseView.setListener(this);
        advertiseView.loadExploreCache();
        advertiseView.loadExploreAds(String.valueOf(AccountInfoManager.sharedManager().getUserSelectedCityCode()));

        mPage = new PFPage<SectionBean>();
        // The TypeToken carries the generic element type that Gson would otherwise lose to
        // erasure.
        mPage.loadCache(new TypeToken<ArrayList<SectionBean>>(){}.getType(), TAG);

        // Store ads are requested on a separate view that is not kept in any field.
        PFAdvertiseView ad = new PFAdvertiseView(MusicApplication.shareInstance());
        ad.loadStoreAds();
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pfnearby, container, false);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)getView().findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        
        mHeaderLayout.setDefaultTitle("发现", "");
        mHeaderLayout.setListener(this);
        mHeaderLayout.setLeftButtonSrc(R.drawable.icon_saoyisao_selector);
        // The label is set in three steps, each overriding the last: a fixed default, then the
        // located city if known, then the user-selected city, so a user choice always wins.
        mHeaderLayout.getmRightBtn().setText("成都");
        if(AccountInfoManager.sharedManager().getLocationCity().length() > 0) {
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getLocationCity());
        }
        if(AccountInfoManager.sharedManager().getUserSelectedCity().length() > 0) {
            mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        }
        // setCompoundDrawables draws using the drawable's own bounds, so without setBounds the
        // arrow would have zero size and not appear.
        Drawable drawable= getResources().getDrawable(R.drawable.btn_jiantouxia);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(null, null, drawable, null);
        mHeaderLayout.getmRightBtn().setGravity(Gravity.RIGHT | Gravity.CENTER);
        mHeaderLayout.getmRightBtn().setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.dp_4));
        mListView = (ExpandableListView) getView().findViewById(R.id.chatlist_listview);

        // Ads can finish loading during the constructor, before any view exists; in that case the
        // header is added here. addHeaderView runs before init calls initAdapter, so no adapter is
        // attached yet.
        if(advertiseLoaded) {
            // List header children need AbsListView.LayoutParams; the params from the null-parent
            // inflation would not fit.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            advertiseLayout.setLayoutParams(param);

            mListView.addHeaderView(advertiseLayout);
            adadded = true;
            LayoutTransition layoutTransition = new LayoutTransition();
            RelativeLayout rlcontent = (RelativeLayout)getView();
            rlcontent.setLayoutTransition(null);
        }

        ptrFrameLayout = (PtrFrameLayout)findViewById(R.id.store_house_ptr_frame);
        // Horizontal drags are not taken as pull gestures.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        // header
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(getActivity());
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
    }

    @Override
    protected void initEvents() {

        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);

        mHeaderLayout.setListener(this);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list is scrolled to the top and the ad view also
                // permits it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header) && advertiseView.checkCanDoRefresh();
            }
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // fresh() runs before the request; onRequestSuccess replaces dataArray when
                // mPage.page is 0 and appends otherwise.
                mPage.fresh();
                loadContacts();
            }
        });
        
        // Starts a refresh in code, which calls onRefreshBegin and so makes the first network load
        // without a user pull.
        ptrFrameLayout.autoRefresh(true, 3000);
    }

    @Override
    protected void init() {
    	// Both receivers are registered on the host activity and must stay paired with the
    	// unregister calls in onDestroy.
    	mLocationReceiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
        filter.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
		getActivity().registerReceiver(mLocationReceiver, filter);
        getActivity().registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));

    	// Needs mListView, which initViews must already have found.
    	initAdapter();
    }

    @Override
    public void onPause() {
        advertisAble = true;
        super.onPause();
    }


    @Override
    public void onResume() {
        advertisAble = true;
        super.onResume();
    }

    /**
     * Drives the first static grid from three parallel resource arrays indexed by the same
     * position; the count comes from itemsString only, so the subtitle and icon arrays must be at
     * least as long.
     */
    private class NearbyAdapterLessonOpen extends BaseAdapter {
    	String[] itemsString = getResources().getStringArray(R.array.nearby_item_string_students);
    	String[] itemsSubString = getResources().getStringArray(R.array.nearby_item_string_students_sub);
    	TypedArray itemIcon = getResources().obtainTypedArray(R.array.nearby_item_icon_student);
		LayoutInflater mInflater;
		
		public NearbyAdapterLessonOpen() {
			mInflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public int getCount() {
			return itemsString.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NearbyItemHolder item = null;
			// View-holder reuse: a recycled row already carries its holder in the tag, so the
			// findViewById lookups run only for new rows.
			if (convertView != null && convertView.getTag() != null) {
				item = (NearbyItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_iconitem_nearby, null);
				item = new NearbyItemHolder();
				convertView.setTag(item);
				item.photo = (ImageView) convertView.findViewById(R.id.photo);
				item.title = (TextView) convertView.findViewById(R.id.title);
				item.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
                // The arrow is hidden only when the row is created; recycled rows keep it hidden.
                convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
			}
			item.title.setText(itemsString[position]);
			item.subTitle.setText(itemsSubString[position]);
            item.photo.setImageDrawable(itemIcon.getDrawable(position));
			return convertView;
		}
	}
    /**
     * Drives the second static grid the same way, but with a vertical item layout and no subtitle.
     */
    private class NearbyGridAdapter extends BaseAdapter {
    	String[] itemsString = getResources().getStringArray(R.array.nearby_item_string_teacher);
    	TypedArray itemIcon = getResources().obtainTypedArray(R.array.nearby_item_icon_teacher);
		LayoutInflater mInflater;
		
		public NearbyGridAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public int getCount() {
			return itemsString.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NearbyItemHolder item = null;
			if (convertView != null && convertView.getTag() != null) {
				item = (NearbyItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_iconitem_nearby_v, null);
				item = new NearbyItemHolder();
				convertView.setTag(item);
				item.photo = (ImageView) convertView.findViewById(R.id.photo);
				item.title = (TextView) convertView.findViewById(R.id.title);
			}
			item.title.setText(itemsString[position]);
            item.photo.setImageDrawable(itemIcon.getDrawable(position));
			return convertView;
		}
	}


	private static class NearbyItemHolder {
		TextView title;
		ImageView photo;
		TextView subTitle;
	}

    private static class LocalItemHolder {
        StaticGridView gridView1;
        StaticGridView gridView2;
    }
    private static class OnlineItemHolder {
        TextView title;
        InstrumentedDraweeView photo;
        TextView subTitle;
    }
    /**
     * Filled by Gson from each object of the "sections" JSON array, matching by field name; datas
     * are the item rows, and every entry of check_links must be clickable for the section to stay.
     */
    class SectionBean {
        String style;
    	String title;
        String icon;
        String more;
        String more_link;
        ArrayList<Bean> datas;
        ArrayList<String> check_links;
    }
    /**
     * One item row of a section; link is opened on tap and is also used by filtMenu to decide
     * whether the row is kept.
     */
    class Bean {
    	public String title;
        public String detail;
        public String link;
        public String icon;
        public String required_login;
    }

    /**
     * Group 0 is a synthetic group with one child that holds the two static grids; each group g ≥
     * 1 maps to dataArray[g - 1]. For example, with 3 sections there are 4 groups, and group 2
     * shows dataArray[1].
     */
    class NearbyAdapter extends BaseExpandableListAdapter{
        private static final int TYPE_LOCAL_LIST = 0;
        private static final int TYPE_ONLINE_LIST = 1;
        private static final int TYPE_ONLINE_LIST_TWINS = 2;
        private static final int TYPE_ONLINE_GRID = 3;

        private static final int TYPE_COUNT = 4;

        @Override
        public int getGroupCount() {
            // The +1 is for the local-menu group, so an empty dataArray still yields one group.
            return mPage.dataArray.size() + 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Group 0 always has exactly one child: the view holding both grids.
            return groupPosition == 0 ? 1 : mPage.dataArray.get(groupPosition - 1).datas.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Two group types keep the empty group 0 view and the section header views in separate
            // recycle pools.
            return groupPosition == 0 ? TYPE_LOCAL_LIST : TYPE_ONLINE_LIST;
        }

        @Override
        public int getGroupTypeCount() {
            // Must match the number of distinct values getGroupType returns.
            return 2;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            int type = getGroupType(groupPosition);

            switch (type) {
                case TYPE_LOCAL_LIST:{
                    if (convertView == null) {
                        // Group 0 uses an empty layout so the local menu shows no header row.
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_cell_0px, null);
                    }
                    return convertView;
                }
                case TYPE_ONLINE_LIST:
                default:{
                    final OnlineItemHolder holder;
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_explore_section, null);
                        convertView.setClickable(true);

                        holder = new OnlineItemHolder();
                        convertView.setTag(holder);

                        holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);

                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                    } else {
                        holder = (OnlineItemHolder)convertView.getTag();
                    }

                    // Offset by one because group 0 has no section.
                    SectionBean bean = mPage.dataArray.get(groupPosition - 1);

                    holder.title.setText(TextUtils.isEmpty(bean.title) ? "" : bean.title);
                    String more = "";
                    // The "more" label shows only when both label and link are present; filtMenu
                    // nulls more_link when the link is not clickable, which hides the label as
                    // well.
                    if (!TextUtils.isEmpty(bean.more) && !TextUtils.isEmpty(bean.more_link)) {
                        more = bean.more;
                    }
                    holder.subTitle.setText(more);
                    if (!TextUtils.isEmpty(more)) {
                        // The listener is set or cleared on every bind because a recycled header
                        // may have belonged to another section; without the null branch it would
                        // still open the old section's link.
                        convertView.setClickable(true);

                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the section at click time through the captured
                                // groupPosition, so it uses whatever dataArray holds when the tap
                                // happens.
                                SectionBean section = mPage.dataArray.get(groupPosition - 1);
                                String webviewUrl = section.more_link;
                                if (!TextUtils.isEmpty(webviewUrl)) {
                                    DefaultRequestHandler.webViewUrlPressed(webviewUrl, getActivity());
                                }
                            }
                        });
                    } else {
                        convertView.setOnClickListener(null);
                    }

                    InstrumentedDraweeView imgView = holder.photo;
                    // Sections without an icon hide the image instead of leaving an empty slot.
                    if (TextUtils.isEmpty(bean.icon)) {
                        imgView.setVisibility(View.GONE);
                    } else {
                        imgView.setVisibility(View.VISIBLE);
                        PFFrescoUtils.loadImageIconWithAttachmentId(bean.icon, holder.photo, getActivity());
                    }

                    // Adds a 10dp top gap above each section header.
                    convertView.setPadding(0, (int)getResources().getDimension(R.dimen.dp_10), 0, 0);

                    return convertView;
                }
            }
        }

        @Override
        public int getChildTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Mirrors getGroupType; TYPE_COUNT of 4 covers both values returned here.
            return groupPosition == 0 ? TYPE_LOCAL_LIST : TYPE_ONLINE_LIST;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            OnlineItemHolder onlineItem = null;
            LocalItemHolder localItem = null;

            int type = getChildType(groupPosition, childPosition);

            // The list recycles views only within a child type, so the tag cast matches the type
            // chosen above.
            if (convertView != null && convertView.getTag() != null) {
                switch (type){
                    case TYPE_LOCAL_LIST:
                        localItem = (LocalItemHolder)convertView.getTag();
                        break;
                    case TYPE_ONLINE_LIST:
                    default:
                        onlineItem = (OnlineItemHolder) convertView.getTag();
                        break;
                }
            }else{
                switch (type){
                    case TYPE_LOCAL_LIST:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.staticlist_layout, null);
                        localItem = new LocalItemHolder();

                        localItem.gridView1 = (StaticGridView)convertView.findViewById(R.id.staticlist);
                        localItem.gridView2 = (StaticGridView)convertView.findViewById(R.id.staticgrid);

                        convertView.setTag(localItem);

                        break;
                    case TYPE_ONLINE_LIST:
                    default: {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_topic_item, null);
                        onlineItem = new OnlineItemHolder();
                        convertView.setTag(onlineItem);

                        onlineItem.title = (TextView) convertView.findViewById(R.id.topic_name);
                        onlineItem.subTitle = (TextView) convertView.findViewById(R.id.topic_sub);
                        onlineItem.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                        break;
                    }
                }
            }

            switch (type){
                case TYPE_LOCAL_LIST:
                    // Both grid adapters are built once and reused, so rebinding group 0 does not
                    // reload the resource arrays.
                    if(localAdapter == null)
                        localAdapter = new NearbyAdapterLessonOpen();
                    if (localGridAdapter == null)
                    	localGridAdapter = new NearbyGridAdapter();

                    localItem.gridView1.setAdapter(localAdapter);
                    // The first grid uses the local listener; the second grid is routed to the
                    // fragment's own onItemClick.
                    localItem.gridView1.setOnItemClickListener(local1OnItemClickLisener);

                    localItem.gridView2.setAdapter(localGridAdapter);
                    localItem.gridView2.setOnItemClickListener(PFNearbyFragment.this);
                    break;
                case TYPE_ONLINE_LIST:
                default:
                    // Same one-group offset as in getGroupView.
                    Bean bean = mPage.dataArray.get(groupPosition - 1).datas.get(childPosition);

                    onlineItem.title.setText(bean.title);
                    // An empty detail hides the subtitle so the title row takes up its space.
                    if (!TextUtils.isEmpty(bean.detail)) {

                        onlineItem.subTitle.setText(bean.detail);
                        onlineItem.subTitle.setVisibility(View.VISIBLE);
                    }else{
                        onlineItem.subTitle.setVisibility(View.GONE);
                    }

                    PFFrescoUtils.loadImageIconWithAttachmentId(bean.icon, onlineItem.photo,
                            getActivity());
                    break;
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private AdapterView.OnItemClickListener local1OnItemClickLisener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the first two positions of the first grid open a screen; other taps do nothing.
            switch (position) {
                case 0: {
                    startActivity(PFConcertsActivity.class);
                    break;
                }
                case 1: {
                    startActivity(PFLexuqinMarketActivity.class);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * setGroupIndicator(null) removes the expand arrow, and notifyDataSetChanged also expands
     * every group.
     */
    private void initAdapter() {
        mAdapter = new NearbyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setGroupIndicator(null);
        notifyDataSetChanged();
    }



    /**
     * After the data refresh, each group is collapsed and then expanded, so every group ends
     * expanded, including groups added since the last call.
     */
    private void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();

        int groupCount = mAdapter.getGroupCount();
        for(int i = 0; i < groupCount; ++i) {
            mListView.collapseGroup(i);
            mListView.expandGroup(i);
        }
    }


    private void loadContacts() {
    	String url = PFInterface.exploreCommendUrl("list_normal");
        // The "freshRequestTag" tag is what onRequestSuccess checks before it parses the sections.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 72, "freshRequestTag", 0, this));
    }
	LocationReceiver mLocationReceiver;
	private LocationChangeReceiver locationChangeReceiver  = new LocationChangeReceiver();
	
    @Override
    public void onDestroy() {
    	// Balances the two registerReceiver calls made in init.
    	getActivity().unregisterReceiver(mLocationReceiver);
        getActivity().unregisterReceiver(locationChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        startActivity(QRScanActrivity.class);
    }

    @Override
    public void onRightClicked() {
        startActivity(PFCityActivity.class);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	switch(position) {
    	case 0: startActivity(PFClassesActivity.class); break;
    	case 1: startActivity(PFTalksActivity.class); break;
    	case 2: startActivity(PFConvertActivity.class); break;
    	case 3: startActivity(PFClassroomActivity.class); break;
    	case 4: startActivity(PFNearbyFriendActivity.class); break;
    	case 5: startActivity(QRScanActrivity.class); break;

    	default:break;
    	}
    }
  

    /**
     * Records the load for a later initViews, then waits off the UI thread until advertisAble is
     * true before onPostExecute adds the header on the UI thread.
     */
    @Override
    public void onAdvertiseLoadSuccess() {
        advertiseLoaded = true;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Polls the flag every 3000 ms.
                    while (!advertisAble)
                        Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Skips the insertion if initViews already added the header.
                if (!adadded) {
                    AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    advertiseLayout.setLayoutParams(param);

                    // The adapter is detached before addHeaderView and reattached afterwards,
                    // because a ListView may reject adding a header while an adapter is attached.
                    if (mListView.getAdapter() != null)
                        mListView.setAdapter((ExpandableListAdapter) null);

                    mListView.addHeaderView(advertiseLayout);

                    if (mAdapter != null) {
                        mListView.setAdapter(mAdapter);
                        // Reattaching resets expansion state, so this re-expands every group.
                        notifyDataSetChanged();
                    }
                    adadded = true;
                }
            }
        }.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * On failure the list simply stays without an ad header.
     */
    @Override
    public void onAdvertiseLoadFailed() {

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, String response) {
    	// All parsing, data changes and view updates run on the UI thread, where the adapter reads
    	// mPage.
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					JSONObject jo = new JSONObject(msg);
            		// A missing errorCode reads as 0 and is treated as success; any nonzero code
            		// is only logged.
            		int errorCode = jo.optInt("errorCode");
            		if(errorCode == 0) {
            			if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
		        			Gson gson = new Gson();
		        			// If "sections" is missing or null, the data is left as it was, but
		        			// the list is still redrawn.
		        			if(!jo.isNull("sections")) {
		        				ArrayList<SectionBean> sections = gson.fromJson(jo.optJSONArray("sections").toString(), new TypeToken<List<SectionBean>>() {}.getType());
                                // Sections are pruned before they are stored, so the cache and the
                                // adapter only see the filtered list.
                                filtMenu(sections);
		        				// Page 0 replaces the list; later pages append to it.
		        				if(mPage.page == 0)
		        					mPage.dataArray = sections;
		        				else
			        				mPage.dataArray.addAll(sections);
                                // Saved after every merge under TAG; the constructor reads this
                                // cache on the next start.
                                mPage.saveCache(TAG);
			        			// The page advances only when sections arrived, using the server
			        			// "time" value (0 when absent).
			        			if(sections.size() > 0)
			        				mPage.step(jo.optLong("time"));
		        			}
		        			notifyDataSetChanged();
            			}
            		} else {

                        Log.i(TAG, "errorDetail");
            		}
				} catch (JSONException e) {
					e.printStackTrace();
				}

                // Runs on success, on a nonzero errorCode and after a JSON error alike, so the
                // refresh indicator always stops.
                ptrFrameLayout.refreshComplete();
			}
		});
    }

    /**
     * Walks sections and items from the end so removals do not shift entries not yet visited. For
     * example, with items [a, b, c] where only b has a clickable link, j = 2 removes c, j = 1
     * keeps b, and j = 0 removes a, leaving [b]; the section stays because one item survived.
     */
    private void filtMenu(ArrayList<SectionBean> modules) {
        for (int i = modules.size() - 1; i >= 0; --i) {
            boolean isSectionHasLink = false;

            if (!TextUtils.isEmpty(modules.get(i).more_link))
                isSectionHasLink = true;

            //判断是否需要隐藏某些内容
            if (isSectionHasLink) {
                // A section link that is not clickable is nulled instead of removing the section,
                // which also hides its "more" label.
                isSectionHasLink = DefaultRequestHandler.isClickAble(modules.get(i).more_link, getActivity());
                if (!isSectionHasLink) {
                    modules.get(i).more_link = null;
                }
            }
            boolean hasAvalableMenu = false;
            List<Bean> menus = modules.get(i).datas;
            for (int j = menus.size() - 1; j >= 0; --j) {

                Bean menu = menus.get(j);
                boolean avilable = false;

                // Items with an empty link count as unavailable and are removed.
                if ((!TextUtils.isEmpty(menu.link))) {
                    avilable = DefaultRequestHandler.isClickAble(menu.link, getActivity());
                }

                if (!avilable) {
                    menus.remove(j);
                }
                hasAvalableMenu |= avilable;
            }

            // A section left with no items is dropped; this also drops sections whose datas list
            // arrived empty.
            if (!hasAvalableMenu) {
                modules.remove(i);
                continue;
            }


            //如果某个条目没有提交要求的链接，那么该条目隐藏
            boolean sectionHasDeletedCheckLinks = false;
            // A single check_link that is not clickable removes the whole section; the loop stops
            // at the first such link.
            if (modules.get(i).check_links != null) {
                for (int m = 0; m < modules.get(i).check_links.size(); ++m) {
                    sectionHasDeletedCheckLinks |= !DefaultRequestHandler.isClickAble(modules.get(i).check_links.get(m), getActivity());
                    if (sectionHasDeletedCheckLinks)
                        break;
                }

                if (sectionHasDeletedCheckLinks) {
                    modules.remove(i);
                    continue;
                }
            }
        }
    }
	/**
	 * On failure the data is untouched; only the refresh indicator is stopped and a toast shown.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String msg) {
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                ptrFrameLayout.refreshComplete();
				showCustomToast("网络请求失败");
			}
		});
	}
    /**
     * On a location-loaded or config-loaded broadcast, the list is redrawn from the data already
     * held.
     */
    class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
    }
    
    private class LocationChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// The chosen city arrives as a parcelable extra; null means no city was picked.
        	PFCityActivity.City city = (PFCityActivity.City)intent.getParcelableExtra("city");
        	if(city != null) {
                mHeaderLayout.getmRightBtn().setText(city.name);
        		// The page is reset and cleared, and the list redrawn empty, before the reload so
        		// old-city sections do not stay visible.
        		mPage.fresh();
        		mPage.clear();
        		notifyDataSetChanged();
        		loadContacts();
                advertiseView.loadExploreAds(String.valueOf(AccountInfoManager.sharedManager().getUserSelectedCityCode()));
        		// Tells other receivers that the city changed, after the explore ads have been
        		// requested for the new city code.
        		Intent it = new Intent("NOTIFICATION_LOCATION_CHANGE_AD");
        		getActivity().sendBroadcast(it);
        	} else {
        		// With no user-selected city (code -1) and a known located city, the label falls
        		// back to the located city.
        		if(AccountInfoManager.sharedManager().getUserSelectedCityCode() == -1 && AccountInfoManager.sharedManager().getLocationCity().length() > 0)
        		mHeaderLayout.getmRightBtn().setText(AccountInfoManager.sharedManager().getLocationCity());
        	}
        	// Runs whether or not a city was supplied.
        	MainActivity.instance.preloadDate();
        }
    }
    @Override
    public boolean onChildClick(
    		ExpandableListView parent, View v, int groupPosition,
    		int childPosition, long id) {
    	
    	// Group 0 children are the grids, which handle their own taps, so the click is not
    	// consumed there.
    	if(groupPosition > 0) {
    		
        	String webviewUrl = mPage.dataArray.get(groupPosition - 1).datas.get(childPosition).link;
        	if (!TextUtils.isEmpty(webviewUrl)) {
        		DefaultRequestHandler.webViewUrlPressed(webviewUrl, getActivity());
        	}
    		
    	}
    	return groupPosition > 0;
    }
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
    		int groupPosition, long id) {
    	
    	// Returning true for section groups consumes the click, so the list does not collapse
    	// them; group 0 falls through to the default handling.
    	if(groupPosition > 0) {
    		
        	String webviewUrl = mPage.dataArray.get(groupPosition - 1).more_link;
        	if (!TextUtils.isEmpty(webviewUrl)) {
        		DefaultRequestHandler.webViewUrlPressed(webviewUrl, getActivity());
        	}
    		
    	}
    	return groupPosition > 0;
    }

    
    /**
     * Only delegates to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }



}
