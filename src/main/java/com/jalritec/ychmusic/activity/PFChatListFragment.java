/*
 * Shows the list of IM conversations. Each time the fragment resumes, or a message or login
 * broadcast arrives, initConversation reads the conversations from the local SQLite store in a
 * background task. It binds them to the list, or shows the empty view when there are none.
 * BaseFragment calls initViews and then init, which registers the two receivers on the host
 * activity; onDestroy unregisters them. Each row takes its name, avatar and user id from local
 * lookups by contact, falling back to the conversation's JSON user data. Tapping a row opens a
 * group or private chat with the conversation's id, name and user data.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.util.LinkUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.readystatesoftware.viewbadger.BadgeView;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own item click listener; it is attached only when a non-empty result is
 * bound.
 */
public class PFChatListFragment extends BaseFragment<ArrayList<IMConversation>> implements AdapterView.OnItemClickListener {

    public ListView mGroupListLv;

    public View mGroupListEmpty;

    /**
     * Rebuilt on every non-empty load; onItemClick reads rows from the current instance.
     */
    public IMConvAdapter mIMAdapter;

    /**
     * 聊天记录
     */
    public IMReveiver mIMReveiver;
    /**
     * Both receivers only trigger a reload; they live from init until onDestroy.
     */
    public LoginReceiver mLoginReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.activity_chatlist, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The base class runs initViews, initEvents and init from here.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so unread counts and last messages show changes made while the
        // fragment was hidden.
        initConversation();
    }

    @Override
    protected void initViews() {
        // Runs after onCreateView, so getView() is non-null here.
        mGroupListLv = (ListView) getView().findViewById(R.id.chatlist_listview);
        mGroupListEmpty = getView().findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
        //注册接收消息广播
        mIMReveiver = new IMReveiver();
        // Registered on the activity, so they must be unregistered on the same activity in
        // onDestroy.
        getActivity().registerReceiver(mIMReveiver, new IntentFilter("com.almefen.demo.INTENT_IM_RECIVE"));
        //注册登录广播
        mLoginReceiver = new LoginReceiver();
        getActivity().registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base class cancels its tasks and the fragment is destroyed.
        getActivity().unregisterReceiver(mIMReveiver);
        getActivity().unregisterReceiver(mLoginReceiver);
        super.onDestroy();
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            initConversation();
        }
    }

    class IMReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initConversation();
        }
    }

    private void initConversation() {
        // The logged-in account's IM device goes online with its conversations.
        CCPHelper.getInstance().getDevice();
        try {
            // Forces the AsyncTask class to load and initialize before a task is created; failure
            // is only printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Each call starts a new, independent task, so the list shows whichever result is posted
        // last.
        new IMMsgAsyncTask().executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR);
    }

    class IMMsgAsyncTask extends AsyncTask<Void, Void, ArrayList<IMConversation>> {
        @Override
        protected ArrayList<IMConversation> doInBackground(Void... params) {
            ArrayList<IMConversation> lists = null;
            try {
                // Any query failure leaves lists null, which onPostExecute shows as the empty
                // view.
                lists = CCPSqliteManager.getInstance().queryIMConversation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lists;
        }

        @Override
        protected void onPostExecute(ArrayList<IMConversation> result) {
            super.onPostExecute(result);
            // Null, empty, or no longer attached to an activity all end in the empty view with the
            // adapter cleared.
            if (null == result || result.isEmpty() || null == getActivity()) {
                mGroupListLv.setAdapter(null);
                mGroupListEmpty.setVisibility(View.VISIBLE);
            } else {
                // A fresh adapter is built on the application context for every load, replacing
                // the previous one.
                mIMAdapter = new IMConvAdapter(getActivity().getApplicationContext(), result);
                mGroupListLv.setAdapter(mIMAdapter);
                mGroupListLv.setOnItemClickListener(PFChatListFragment.this);
                mGroupListEmpty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IMConversation vSession = mIMAdapter.getItem(position);
        if (null != vSession) {
            Intent intent = null;
            // Conversations of type 2 build no intent, so tapping them does nothing.
            if (vSession.getType() != 2) {
                intent = new Intent(getActivity(), vSession.isGroup() ? PFGroupChatActivity.class : PFChatActivity.class);
                intent.putExtra("groupId", vSession.getId());
                intent.putExtra("groupName", vSession.getContact());
                if (vSession.isGroup()) {// 群聊
                    // Group chats get their user data through PFChatActivity.sortUserData, while
                    // private chats pass the raw string.
                    intent.putExtra("userdata",
                            PFChatActivity.sortUserData(vSession));
                } else {// 私聊
                    intent.putExtra("userdata",
                            vSession.getUserData());
                }
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    class IMConvAdapter extends ArrayAdapter<IMConversation> {

        LayoutInflater mInflater;

        /**
         * Resource 0 is passed because getView inflates its own row layout.
         */
        public IMConvAdapter(Context context, List<IMConversation> iMList) {
            super(context, 0, iMList);
            mInflater = getActivity().getLayoutInflater();
        }

        /**
         * Caches a row's child views so a reused row skips the findViewById calls.
         */
        class IMConvHolder {
            InstrumentedDraweeView avatar;
            TextView name;
            TextView updateTime;
            BadgeView newCount;
            EmojiTextView iLastMessage;
            LinearLayout newCountLy;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IMConvHolder holder;
            // A row is reused only if it carries a holder as its tag; otherwise a new row is
            // inflated.
            if (null == convertView || null == convertView.getTag()) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.im_chat_list_item, null);
                holder = new IMConvHolder();
                holder.avatar = (InstrumentedDraweeView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                holder.iLastMessage = (EmojiTextView) convertView.findViewById(R.id.im_last_msg);
                holder.newCount = (BadgeView) convertView.findViewById(R.id.im_unread_count);
                holder.newCountLy= (LinearLayout) convertView.findViewById(R.id.unread_count_ly);
            } else {
                holder = (IMConvHolder) convertView.getTag();
            }

            IMConversation iSession = getItem(position);
            iSession.getContact();
            // Local lookups by contact id come first; the JSON user data below fills only the
            // values they leave empty.
            String c_nickname = CCPSqliteManager.getInstance().queryNicknameOfVoip(iSession.getContact());
            String c_portrait = CCPSqliteManager.getInstance().queryPortraitOfVoip(iSession.getContact()) + "";
            int c_userId = CCPSqliteManager.getInstance().queryUserIdOfVoip(iSession.getContact());
            try {
                // The user data maps contact ids to objects with nickname, portrait and userId.
                // For example, an empty local nickname and {"c":{"nickname":"Ann"}} for contact c
                // give "Ann". A malformed string throws JSONException, which is printed, and the
                // local values are kept.
                JSONObject obj = new JSONObject(iSession.getUserData());
                JSONObject contacter = obj.optJSONObject(iSession.getContact());
                if (contacter != null) {
                    if (TextUtils.isEmpty(c_nickname) && !TextUtils.isEmpty(contacter.optString("nickname"))) {
                        c_nickname = contacter.optString("nickname");
                    }
                    if (TextUtils.isEmpty(c_portrait) && !TextUtils.isEmpty(contacter.optString("portrait"))) {
                        c_portrait = contacter.optString("portrait");
                    }
                    // A user id of 0 counts as unknown; only a positive JSON value replaces it.
                    if (c_userId == 0 && contacter.optInt("userId") > 0) {
                        c_userId = contacter.optInt("userId");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != iSession) {
                if (iSession.getType() == 2) {
                } else if (iSession.getType() == 1) {

                }
                InstrumentedDraweeView view = holder.avatar;
                // The avatar is requested as a square with sides of the normal photo dimension in
                // pixels.
                int result = (int) PFChatListFragment.this.getResources().getDimension(R.dimen.photo_vactor_size_normal);
                String path = PFInterface.imageAttachmentUrl(c_portrait, new PFInterface.Size(result, result));
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();

                // Passing the old controller lets Fresco reuse it, and the view's own listener is
                // kept for instrumentation.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                        .setOldController(view.getController())
                        .setControllerListener(view.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                view.setController(controller);

                //名字
                holder.name.setText(c_nickname);
                // The default color is set first, so a reused row does not keep orange; a user id
                // still 0 turns the name orange.
                holder.name.setTextColor(PFChatListFragment.this.getResources().getColor(R.color.black_deep));
                if (c_userId == 0) {
                    holder.name.setTextColor(PFChatListFragment.this.getResources().getColor(R.color.orange));
                }
                holder.updateTime.setText(PFDateFormat.getTime(iSession.getDateCreated()));
                // The badge hides for null, "" or "0"; a value such as "3" is shown as is.
                if (null == iSession.getUnReadNum() || "".equals(iSession.getUnReadNum()) || "0".equals(iSession.getUnReadNum())) {
                    holder.newCount.setVisibility(View.GONE);
                } else {
                    holder.newCount.setText(iSession.getUnReadNum());
                    holder.newCount.setVisibility(View.VISIBLE);
                }
                // The recent message is converted to text by LinkUtils, then rendered as HTML.
                holder.iLastMessage.setText(Html.fromHtml(LinkUtils.Html2Text(iSession.getRecentMessage())));
                // With all four flags off, taps on the message reach the list's item click
                // listener instead of the text view.
                holder.iLastMessage.setClickable(false);
                holder.iLastMessage.setFocusable(false);
                holder.iLastMessage.setEnabled(false);
                holder.iLastMessage.setFocusableInTouchMode(false);
            }
            return convertView;
        }
    }
}
