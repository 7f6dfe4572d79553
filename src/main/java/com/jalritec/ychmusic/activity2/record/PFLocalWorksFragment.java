/*
 * Lists the recordings saved on this device for the logged-in user, lets each row be played or
 * sent to the publish screen, and removes a row by swiping it. The rows come from a content
 * provider query. They are held in mPage, which the adapter, the swipe-delete handler and the
 * loader all share, so a list position always means the same index in mPage.dataArray. initEvents
 * posts a delayed onPullDownToRefresh, which resets mPage and runs loadContacts to fill it and
 * rebuild the adapter. initViews must run before initEvents, because initEvents uses mListView.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.dao.PFWork;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPublishActivity;

/**
 * Acts as the list's row-click handler and its pull-to-refresh callback. Pulling is disabled in
 * initViews, so the refresh callbacks here run only when called directly.
 */
public class PFLocalWorksFragment extends BaseFragment implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>{
    private OnFragmentInteractionListener mListener;
    private View                        mEmpty;
    private PullToRefreshMenuListView   mListView;
    private WorksAdapter				mAdapter;
    /**
     * Holds the loaded rows in display order; getView, the swipe handler and deleteWork all index
     * into dataArray with the list position.
     */
    private PFPage<WorkBean>            mPage;
    /**
     * Read once in onCreate, so a change of login is only seen after the fragment is created
     * again.
     */
    private int            				userId;

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static PFLocalWorksFragment newInstance(String param1, String param2) {
        PFLocalWorksFragment fragment = new PFLocalWorksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PFLocalWorksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        
        mPage = new PFPage<PFLocalWorksFragment.WorkBean>();
        // Captured here, before any query runs, because loadContacts puts this id into its
        // selection.
        userId = AccountInfoManager.sharedManager().loginUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pflocal_works, container, false);
        return view;
    }

    /**
     * Forwards the uri to the host activity only while it is attached; see onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the interaction interface; otherwise attaching fails at once
            // instead of at the first callback.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no callback reaches an activity that has gone away.
        mListener = null;
    }

    @Override
    protected void initViews() {
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // With pulling disabled, the only load is the delayed call posted in initEvents.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        
        // swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The library calls this once for each row's menu; the single item added here sits
                // at index 0, the index onMenuItemClick tests for.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 90));
                // set item title and fontsize
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.getRefreshableView().setMenuCreator(creator);
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, com.baoyz.swipemenulistview.SwipeMenu swipeMenu, int i) {
                // position matches the adapter's index into mPage.dataArray, so the row's _id can
                // be read here before the row is removed.
                WorkBean data = mPage.dataArray.get(position);
                switch (i) {
                    case 0:
                        deleteWork(data._id, position);
                        break;
                }
                // Returning false lets the library close the opened swipe menu after the click.
                return false;
            }
        });
    }

    @Override
    protected void initEvents() {
        mAdapter = new WorksAdapter();
        // Set before the delayed load, so getCount sees the empty page until the query fills it.
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        
        // delay to load data
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The first load runs after LIST_DELAY_LOAD_TIME rather than inside initEvents, and
                // not at all once the user has left the screen.
                if (getActivity() != null)
                    onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    protected void init() {
    }
    
    /**
     * Reads the saved works for the current user, plus rows stored with USER_ID 0, newest _id
     * first, appends each one to mPage.dataArray, then installs a new adapter and ends the refresh
     * indicator.
     */
    private void loadContacts() {
		Uri uri = PFWork.Work.CONTENT_URI;
		String[] projection = null;
		// userId is an int, so the clause is plain text; for example, userId 7 gives "USER_ID=7 or
		// USER_ID=0".
		String selection = "USER_ID=" + userId + " or USER_ID=0";
		String[] selectionArgs = null;
		String sortOrder = "_id DESC";
		// managedQuery hands the cursor's lifetime to the activity, so it is not closed here.
		Cursor cursor = getActivity().managedQuery(uri, projection, selection, selectionArgs, sortOrder);
		while (cursor.moveToNext()) {
			WorkBean bean = new WorkBean();
			// Columns are found by name on each row; the bean's userId field is not filled from
			// the cursor.
			bean._id = cursor.getInt(cursor.getColumnIndex("_id"));
			bean.name = cursor.getString(cursor.getColumnIndex("NAME"));
			bean.wavpath = cursor.getString(cursor.getColumnIndex("WAV_PATH"));
			bean.xmlpath = cursor.getString(cursor.getColumnIndex("XML_PATH"));
			bean.createdDate = cursor.getString(cursor.getColumnIndex("DATECREATED"));
			bean.instrument = cursor.getString(cursor.getColumnIndex("INSTRUMENT"));
			bean.duration = cursor.getInt(cursor.getColumnIndex("DURATION"));
			bean.staveType = cursor.getString(cursor.getColumnIndex("STAVETYPE"));
			mPage.dataArray.add(bean);
		}
		// Replacing the adapter redraws the whole list from the updated page.
		mAdapter = new WorksAdapter();
		mListView.setAdapter(mAdapter);
		mListView.onRefreshComplete();
	}
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		 // Resets the page before reloading, so the rows are rebuilt from the query instead of
		 // being added to the old ones.
		 mPage.fresh();
		 loadContacts();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<SwipeMenuListView> refreshView) {
		// Calls loadContacts without resetting mPage first.
		loadContacts();
	}
	
	/**
	 * Holds one row's columns, copied out of the cursor so the cursor is not read again while
	 * binding.
	 */
	private class WorkBean {
		int _id;
		String name;
		String staveType;
		String wavpath;
		String xmlpath;
		int userId;
		int duration;
		String createdDate;
		String instrument;
	}
	
	private class WorksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count comes straight from the shared page, so notifyDataSetChanged after
			// deleteWork shows the shorter list.
			return mPage.dataArray.size();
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
			
			ItemHolder holder = null;
			// Inflates a new row only when none is offered for reuse; a recycled row keeps its
			// looked-up views in the tag.
			if (null == convertView) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.local_item_layout, null);
				
				holder = new ItemHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.time = (TextView) convertView.findViewById(R.id.text_time);
				holder.playBtn = (AudioPlayButton) convertView.findViewById(R.id.play_btn);
				holder.publishBtn = (ImageButton) convertView.findViewById(R.id.btn2publish);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			final WorkBean data = mPage.dataArray.get(position);
			holder.name.setText(data.name);
			// An empty or null creation date shows as blank instead of being passed to the
			// formatter.
			holder.time.setText(TextUtils.isEmpty(data.createdDate)?"":PFDateFormat.getTime(data.createdDate));
			// The listener is set on every bind so it captures this position's data and not the
			// data of the row the view showed before.
			holder.publishBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), PFPublishActivity.class);
					// Drops the last four characters of the wav path, so "/sd/rec/song.wav" is
					// sent as "/sd/rec/song"; the path must be at least four characters long.
					intent.putExtra("record_path", data.wavpath.substring(0, data.wavpath.length() - 4));
					intent.putExtra("xml_path", data.xmlpath);
					intent.putExtra("duration", data.duration);
					intent.putExtra("instrument", data.instrument);
					intent.putExtra("staveType", data.staveType);
					startActivity(intent);
				}
			});
			String[] array = {data.wavpath};
			holder.playBtn.setRecource(array, true);
			// A row shows as playing only while the shared player is playing and its current url
			// equals the download url built from this row's wav path. Every other row is set to
			// stopped, so a recycled view does not keep another row's playing state.
			if (MusicApplication.shareInstance().player.isPlaying() && (null != MusicApplication.shareInstance().player.getCurrentUrl() && MusicApplication.shareInstance().player.getCurrentUrl().equals(PFInterface.attachmentDownloadUrlNoSize(data.wavpath)))) {
				holder.playBtn.onStart();
			} else {
				holder.playBtn.onStop();
			}
			return convertView;
		}
	}
	
	private static class ItemHolder {
		TextView name;
    	TextView time;
    	ImageButton publishBtn;
    	AudioPlayButton playBtn;
	}
	
	/**
	 * Deletes the provider row with this _id, then removes the same position from the in-memory
	 * list so the screen matches without querying again. The delete runs on the UI thread between
	 * showing and dismissing the loading dialog.
	 */
	private void deleteWork(int id,int position) {
		showLoadingDialog("加载中");
		Uri uri = PFWork.Work.CONTENT_URI;
		String where = "_id=" + id;
		getActivity().getContentResolver().delete(uri, where, null);
		mPage.dataArray.remove(position);
		mAdapter.notifyDataSetChanged();
		dismissLoadingDialog();
	}
	
}
