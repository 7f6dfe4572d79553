/*
 * Shows the logged-in user's groups in a pull-to-refresh list and opens a group's chat when one is
 * tapped. initEvents wires the header, adapter and listeners, then waits
 * AppConstants.LIST_DELAY_LOAD_TIME and starts the first load by calling onRefresh itself.
 * onRefresh sends a GET for the user's groups. onRequestSuccess replaces mGroups with the parsed
 * "groups" array and notifies the adapter, which reads mGroups on every call. Both request
 * callbacks then show or hide the empty view depending on whether mGroups holds anything.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups the logged-in user belongs to, from /group/all (one unpaged list under "groups").
 * A group opens its chat with the extras PFGroupChatActivity.JoinAfterCheck gives it.
 */
public class PFGroupListActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = "PFGroupListActivity";

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private View mEmpty;
    private GroupAdapter mAdapter;
    /**
     * Each successful reply replaces this list instead of clearing it. GroupAdapter reads the
     * field afresh in every method, so swapping the list and calling notifyDataSetChanged is
     * enough to redraw.
     */
    private ArrayList<PFGroupInfoActivity.InfoBean> mGroups = new ArrayList<PFGroupInfoActivity.InfoBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_group_list);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.group_list_header);
        // The right button stays hidden, so onRightClicked has nothing to handle.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("群组", "");
        mListView = (PullToRefreshListView) findViewById(R.id.group_list_listview);
        mEmpty = findViewById(R.id.group_list_empty);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAdapter = new GroupAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);

        // After LIST_DELAY_LOAD_TIME, the list shows its refreshing indicator before the request
        // goes out.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only the current login user's groups are requested. The whole list comes back in one
        // reply, so no page state is kept.
        String url = PFInterface.groupAllUrl(AccountInfoManager.sharedManager().loginUserId());
        // The request is handed to putNetworkTask, and its reply arrives in onRequestSuccess or
        // onRequestFailed.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh header is row 0.
        int index = position - 1;
        if (index < 0 || index >= mGroups.size()) {
            return;
        }
        PFGroupInfoActivity.InfoBean group = mGroups.get(index);
        Intent intent = new Intent(this, PFGroupChatActivity.class);
        // The chat screen gets group_id_ronglian as groupId, not the numeric id. The numeric id is
        // parsed from the string group.id and goes only into the userdata extra.
        intent.putExtra("groupId", group.group_id_ronglian);
        intent.putExtra("groupName", group.name);
        intent.putExtra("userdata", PFChatActivity.sortUserDataGroup(Integer.valueOf(group.id), group.portrait,
                group.name, group.group_id_ronglian));
        startActivity(intent);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        Log.i(TAG, result);
        try {
            JSONObject root = new JSONObject(result);
            // optInt gives 0 when errorCode is missing, so a reply without it is treated as
            // success.
            int errorCode = root.optInt("errorCode");
            if (errorCode == 0) {
                // A null or missing "groups" key empties the list instead of keeping the previous
                // groups.
                if (!root.isNull("groups")) {
                    mGroups = new Gson().fromJson(root.optJSONArray("groups").toString(),
                            new TypeToken<List<PFGroupInfoActivity.InfoBean>>() {
                            }.getType());
                } else {
                    mGroups = new ArrayList<PFGroupInfoActivity.InfoBean>();
                }
                mAdapter.notifyDataSetChanged();
            } else if (errorCode != 5) {
                showCustomToast(root.optString("errorDetail"));
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON leaves mGroups untouched but still falls through to
            // end the pull and update the empty view.
            e.printStackTrace();
        }
        // A cached reply comes first and a fresh one follows; only the last one ends the pull.
        if (!request.isPreCache()) {
            mListView.onRefreshComplete();
        }
        // This runs after every reply, cached or fresh, so the empty view follows the data
        // currently shown.
        mEmpty.setVisibility(mGroups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failure ends the pull whether or not a cached reply came first, and any earlier list
        // stays on screen.
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mGroups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Each row shows one group's name and portrait, and positions index mGroups directly. The
     * ListView's header row is not counted here, which is why onItemClick subtracts one.
     */
    private class GroupAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = LayoutInflater.from(PFGroupListActivity.this);

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. When a convertView is reused, every field is set again below, so
            // no old name or image stays.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_pf_group, parent, false);
            }
            PFGroupInfoActivity.InfoBean group = mGroups.get(position);
            ((TextView) convertView.findViewById(R.id.group_item_name)).setText(group.name);

            InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.group_item_portrait);
            // The portrait is requested as a square of the normal photo dimension, cast from float
            // pixels to int; for example, 48.7 becomes 48.
            int w = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String path = PFInterface.imageAttachmentUrl(group.portrait, new PFInterface.Size(w, w));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();
            // Passing the row's old controller lets Fresco reuse it for the recycled view, and the
            // instrumented view's own listener is attached to the new controller.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            photo.setController(controller);
            return convertView;
        }
    }
}
