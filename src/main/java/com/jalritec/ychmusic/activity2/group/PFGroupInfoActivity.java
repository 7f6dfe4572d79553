/*
 * Shows a group's details as a short list of rows (group notice, group name, and a member count
 * with up to five portraits) and keeps them current through pull-to-refresh. A refresh, started
 * automatically on open, by a pull, or by the notice-added broadcast, calls loadContacts, which
 * issues two GET requests. onRequestSuccess tells the two responses apart by tag and fills
 * infoBean/noticeBean or the member list in mPage. It then redraws the list and header inside
 * runOnUiThread and writes the group's name and portrait into the local contact store.
 * GroupAdapter and onItemClick share one position offset driven by isSelf, so a row and its click
 * target always agree.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.almefen.demo.group.model.IMContactInfo;
import com.almefen.demo.sqlite.CCPSqliteManager;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, AdapterView.OnItemClickListener {

    public static final String INTENT_PARAM_USERID = "userId";
    public static final String INTENT_PARAM_USERNAME = "nickname";

    /**
     * Builds the launch intent; onCreate reads both extras only when the user id extra is present,
     * otherwise userId stays 0 and userName stays null.
     */
    public static Intent createActivity(Context context, int userId, String userName) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupInfoActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, userName);
        return intent;
    }

    private static final String TAG = "PFGroupInfoActivity";

    private int userId;
    private String userName;
    private PFHeader mHeaderLayout;
    private ListView mListView;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Group details parsed from the "group" object of the group response; null until that response
     * succeeds, and while null the adapter reports no rows, so the name row never reads a null
     * bean.
     */
    private InfoBean infoBean;
    /**
     * Set only when a response carries a non-null "notice"; it is not cleared on later refreshes
     * and can still be null when handed to the notice editor.
     */
    private NoticeBean noticeBean;
    /**
     * True when the group's user_id equals the logged-in user id; it decides whether the notice
     * row exists and whether the name row shows its arrow and opens the editor.
     */
    private boolean isSelf;
    /**
     * Holds the member list in dataArray, which is replaced by each members response; fresh() is
     * called on it before every reload.
     */
    private PFPage<UserBean> mPage;
    private GroupAdapter mAdapter;

    /**
     * Maps list positions to three fixed row types. A non-owner has no notice row, so positions
     * are shifted by one: owner positions 0,1,2 are notice, name, members, while a non-owner's
     * positions 0,1 become types 1,2.
     */
    private class GroupAdapter extends BaseAdapter {

        final int TYPE_NOTICE = 0;
        final int TYPE_NAME = 1;
        final int TYPE_FLOWERS = 2;

        static final int typeCount = 3;

        @Override
        public int getCount() {
            // Three rows for the owner and two otherwise, but zero until the group response has
            // filled infoBean.
            int count = isSelf ? 3 : 2;
            if (infoBean == null) {
                count = 0;
            }
            return count;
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
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Adds one for non-owners, so type 0 (notice) is never produced for them; for example
            // a non-owner's position 1 yields type 2, the members row, which stays below
            // typeCount.
            position += isSelf ? 0 : 1;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            PersonItemHolder noticeItemHolder = null;
            PersonItemHolder nameItemHolder = null;
            FlowerItemHolder flowerItemHolder = null;

            int type = getItemViewType(position);

            // A view with no tag is inflated and given a new holder; otherwise the holder is taken
            // back from the tag. ListView only hands back views of the same item type, so each
            // cast in the else branch matches the holder class for that type.
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case TYPE_NOTICE:
                        convertView = LayoutInflater.from(PFGroupInfoActivity.this).inflate(R.layout.list_item_personal, null);
                        noticeItemHolder = new PersonItemHolder();
                        convertView.setTag(noticeItemHolder);
                        noticeItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        noticeItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;
                    case TYPE_NAME:
                        convertView = LayoutInflater.from(PFGroupInfoActivity.this).inflate(R.layout.list_item_personal, null);
                        nameItemHolder = new PersonItemHolder();
                        convertView.setTag(nameItemHolder);
                        nameItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        nameItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;
                    case TYPE_FLOWERS:
                        convertView = LayoutInflater.from(PFGroupInfoActivity.this).inflate(R.layout.group_members_cell, null);
                        flowerItemHolder = new FlowerItemHolder();
                        convertView.setTag(flowerItemHolder);
                        flowerItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        flowerItemHolder.flower1 = (InstrumentedDraweeView) convertView.findViewById(R.id.flower1);
                        flowerItemHolder.flower2 = (InstrumentedDraweeView) convertView.findViewById(R.id.flower2);
                        flowerItemHolder.flower3 = (InstrumentedDraweeView) convertView.findViewById(R.id.flower3);
                        flowerItemHolder.flower4 = (InstrumentedDraweeView) convertView.findViewById(R.id.flower4);
                        flowerItemHolder.flower5 = (InstrumentedDraweeView) convertView.findViewById(R.id.flower5);

                        // Collecting the five portrait views in display order lets the binding
                        // loop index them directly by member position.
                        flowerItemHolder.flowers.add(flowerItemHolder.flower1);
                        flowerItemHolder.flowers.add(flowerItemHolder.flower2);
                        flowerItemHolder.flowers.add(flowerItemHolder.flower3);
                        flowerItemHolder.flowers.add(flowerItemHolder.flower4);
                        flowerItemHolder.flowers.add(flowerItemHolder.flower5);
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_NOTICE:
                        noticeItemHolder = (PersonItemHolder) convertView.getTag();
                        break;
                    case TYPE_NAME:
                        nameItemHolder = (PersonItemHolder) convertView.getTag();
                        break;
                    case TYPE_FLOWERS:
                        flowerItemHolder = (FlowerItemHolder) convertView.getTag();
                        break;
                }
            }

            switch (type) {
                case TYPE_NOTICE:
                    noticeItemHolder.title.setText("群公告");
                    break;
                case TYPE_NAME:
                    nameItemHolder.title.setText("群名称");
                    nameItemHolder.subTitle.setText(infoBean.name);
                    View view = convertView.findViewById(R.id.arrow);
                    // The arrow shows only for the owner, matching onItemClick, which opens the
                    // name editor only when isSelf is true.
                    view.setVisibility(isSelf ? View.VISIBLE : View.GONE);
                    break;
                case TYPE_FLOWERS:

                    // Adds a top gap above the members row; it is reapplied on every bind.
                    convertView.setPadding(0, (int)getResources().getDimension(R.dimen.dp_15), 0, 0);

                    // Nothing is bound to this row until the members response has filled
                    // dataArray.
                    if (mPage.dataArray != null) {
                        flowerItemHolder.subTitle.setText(mPage.dataArray.size() + "人");
                        // Caps the portraits at five: with 8 members the label reads "8人" and
                        // flower1 to flower5 are filled, while with 3 members only the first three
                        // are.
                        int count = mPage.dataArray.size() < 5 ? mPage.dataArray.size() : 5;
                        int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                        for (int i = 0; i < count; i ++) {
                            UserBean userBean = mPage.dataArray.get(i);
                            InstrumentedDraweeView instrumentedDraweeView = flowerItemHolder.flowers.get(i);
                            // Requests each portrait at the same square size as the normal photo
                            // dimension.
                            PFInterface.Size size = new PFInterface.Size(photoW, photoW);
                            String urlString = PFInterface.imageAttachmentUrl(userBean.portrait, size);
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(urlString)).build();

                            // Passing the view's current controller as the old one lets the Fresco
                            // pipeline reuse it when the row is rebound.
                            PipelineDraweeControllerBuilder controller =
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(imageRequest)
                                            .setOldController(instrumentedDraweeView.getController());

                            controller.setControllerListener(instrumentedDraweeView.getListener());
                            controller.setAutoPlayAnimations(true);
                            instrumentedDraweeView.setController(controller.build());
                        }
                        // Clears the slots past count, so a recycled row does not keep portraits
                        // from a longer list; with 3 members, slots 4 and 5 are cleared.
                        for (int i = count; i < flowerItemHolder.flowers.size(); i ++) {
                            flowerItemHolder.flowers.get(i).setController(null);
                        }
                    }

                    break;
            }

            return convertView;
        }
    }

    /**
     * Holder for the two text rows (notice and name), kept in the row view's tag.
     */
    class PersonItemHolder {
        TextView title;
        TextView subTitle;
        ImageView photo;

    }

    /**
     * Holder for the members row: the count label, the five portrait views, and the same views
     * again in order in flowers.
     */
    public static class FlowerItemHolder {
        TextView subTitle;

        InstrumentedDraweeView flower1;
        InstrumentedDraweeView flower2;
        InstrumentedDraweeView flower3;
        InstrumentedDraweeView flower4;
        InstrumentedDraweeView flower5;

        ArrayList<InstrumentedDraweeView> flowers = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before initEvents, because the refresh handler and the adapter both read it.
        mPage = new PFPage<UserBean>();

        Intent intent = getIntent();
        if(intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }

        // The layout must be set before initViews looks up its views, and initViews must run
        // before initEvents wires the adapter, listeners and refresh handler onto those views.
        setContentView(R.layout.activity_pfgroup_info);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {

        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right header button is hidden, and onRightClicked does nothing.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        // Shows the name passed in the intent until the group response replaces it with the
        // group's own name.
        mHeaderLayout.setDefaultTitle(userName, "");

        mListView = (ListView) findViewById(R.id.chatlist_listview);

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        // The header is added both as the view and as a UI handler, so it follows the pull and
        // refresh states.
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
    }

    @Override
    protected void initEvents() {

        mAdapter = new GroupAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mHeaderLayout.setListener(this);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {

                // Allows a pull only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, mListView, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {

                // Resets the page first, then starts both requests again.
                mPage.fresh();
                loadContacts();
            }
        });

        // Starts a refresh as soon as the screen is set up, so the data loads without a manual
        // pull.
        ptrFrameLayout.autoRefresh(true, 3000);

        // Registered here and unregistered in onDestroy; the broadcast starts another refresh, so
        // a newly added notice shows up.
        mAddReciever = new GroupNoticeAddReciever();
        registerReceiver(mAddReciever, new IntentFilter("NOTIFICATION_GROUP_NOTICE_ADD"));
    }

    private GroupNoticeAddReciever mAddReciever;

    @Override
    protected void onDestroy() {
        // The null check and reset keep the receiver from being unregistered twice.
        if(mAddReciever != null) {
            unregisterReceiver(mAddReciever);
            mAddReciever = null;
        }

        super.onDestroy();
    }

    public class GroupNoticeAddReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ptrFrameLayout.autoRefresh(true);
        }
    }

    @Override
    public void onLeftClicked() {
        // The header's left button acts as back.
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }


    /**
     * Starts two independent requests whose tags route the responses in onRequestSuccess. Each
     * response ends the refresh indicator on its own, so the indicator can close when the first
     * one arrives.
     */
    private void loadContacts() {

        String urlString = PFInterface.groupUrl(userId);

        //json格式
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, urlString, false, "freshRequestTag", 0, this));

        urlString = PFInterface.groupMemberUrl(userId);

        //json格式
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, urlString, false, "loadRequestTag", 0, this));
    }

    /**
     * get请求返回参数
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
        // A nonzero errorCode or unparsable JSON goes to onRequestFailed, which only ends the
        // refresh indicator and leaves the data already shown in place.
        Log.i(TAG, response);
        try {

            JSONObject json = new JSONObject(response);
            int errorCode = json.getInt("errorCode");

            if (errorCode == 0) {

                Gson gson = new Gson();
                // The tags are compared, ignoring case, with the strings given in loadContacts.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {

                    infoBean = gson.fromJson(json.optJSONObject("group").toString(), InfoBean.class);
                    // user_id is parsed as an integer and compared by value with the logged-in
                    // user's id.
                    isSelf = Integer.valueOf(infoBean.user_id) == AccountInfoManager.sharedManager().loginUserId();

                    if (!json.isNull("notice")) {
                        noticeBean = gson.fromJson(json.optJSONObject("notice").toString(), NoticeBean.class);
                    }

                } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                    // The member list is replaced as a whole, not appended to.
                    mPage.dataArray = (ArrayList<UserBean>)gson.fromJson(json.optJSONArray("members").toString(),
                            new TypeToken<List<UserBean>>(){}.getType());
                }

                // The list redraw, the end of the refresh, and the title change run inside
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        ptrFrameLayout.refreshComplete();

                        if (infoBean != null) {
                            mHeaderLayout.setDefaultTitle(infoBean.name, "");
                        }
                    }
                });

                // Runs after either response once infoBean is set, so the contact is written again
                // when the members response arrives. portrait must parse as an integer; a parse
                // failure or SQLException is printed and skipped, with no effect on the screen.
                if (infoBean != null) { // update the stored group contact
                    IMContactInfo info = new IMContactInfo();
                    info.nickname = infoBean.name;
                    info.voip = infoBean.group_id_ronglian;
                    try {
                        info.portraitId = Integer.valueOf(infoBean.portrait);
                        CCPSqliteManager.getInstance().updateContactInfo(info);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                onRequestFailed(request, url);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }
    }

    /**
     * get请求返回错误时回调该方法
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Only logs the url and ends the refresh indicator; nothing is cleared or retried.
        Log.i(TAG, url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    /**
     * Gson fills these fields from the JSON keys of the same names. All are strings, and id,
     * user_id and portrait are parsed as integers where they are used.
     */
    public static class InfoBean {
        public String id;
        public String name;
        public String user_id;
        public String type;
        public String permission;
        public String portrait;
        public String group_id_ronglian;
        public String member_max;
    }

    /**
     * Parcelable, so the member list can travel in the intent for the members screen.
     * writeToParcel and the Parcel constructor must keep the same field order.
     */
    public static class UserBean implements Parcelable {
        public String id;
        public String user_id;
        public String voip_account;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.voip_account);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public UserBean() {
        }

        /**
         * Reads the fields in the order writeToParcel wrote them; reordering either side would
         * shift every value.
         */
        protected UserBean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.voip_account = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
            @Override
            public UserBean createFromParcel(Parcel source) {
                return new UserBean(source);
            }

            @Override
            public UserBean[] newArray(int size) {
                return new UserBean[size];
            }
        };
    }

    /**
     * Parcelable, so the current notice can be passed in the intent for the notice editor; the
     * same write/read order rule as UserBean applies.
     */
    public static class NoticeBean implements Parcelable {
        public String id;
        public String title;
        public String content;
        public String img;
        public String create_time;
        public String link;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.content);
            dest.writeString(this.img);
            dest.writeString(this.create_time);
            dest.writeString(this.link);
        }

        public NoticeBean() {
        }

        protected NoticeBean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.content = in.readString();
            this.img = in.readString();
            this.create_time = in.readString();
            this.link = in.readString();
        }

        public static final Parcelable.Creator<NoticeBean> CREATOR = new Parcelable.Creator<NoticeBean>() {
            @Override
            public NoticeBean createFromParcel(Parcel source) {
                return new NoticeBean(source);
            }

            @Override
            public NoticeBean[] newArray(int size) {
                return new NoticeBean[size];
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Uses the same offset as getItemViewType, so the case numbers equal the row types: 0
        // opens the notice editor, 1 the name editor (owner only), 2 the member list. Rows exist
        // only once infoBean is set, but dataArray may still be null if the members response has
        // not arrived.
        switch (position + (isSelf ? 0 : 1)) {
            case 0:
                // The group id is parsed from infoBean.id as an integer for the editor's intent.
                startActivity(PFGroupNoticeEditActivity.createActivity(this, Integer.valueOf(infoBean.id), noticeBean));

                break;
            case 1:
                if (isSelf)
                    startActivity(PFGroupNameEditActivity.createActivity(this, Integer.valueOf(infoBean.id), infoBean.name));

                break;
            case 2:

                startActivity(PFGroupMembersActivity.createActivity(this, Integer.valueOf(infoBean.id), mPage.dataArray));


                break;
        }
    }
}
