/*
 * Group version of the chat screen: it reuses the parent chat activity and adds a group-notice
 * popup, a group-info button and group fields in network request bodies. A static entry point
 * first asks the server whether the user may enter a group and, on success, opens this screen with
 * the group's chat id, name and packed user data. Once created, the popup reloads notices on every
 * resume, and its listener callbacks show or hide a red badge in the header. Sending gifts and
 * sharing music post the current toUserId as groupId, with this activity as the request listener.
 */
package com.jalritec.ychmusic.activity2.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.popupwindow.GroupNoticePopupWindow;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;

import fyc.framework.util.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupChatActivity extends PFChatActivity implements GroupNoticePopupWindow.GroupNoticeListener {
    GroupNoticePopupWindow popupWindow;
    /**
     * Shows a loading dialog only when the caller is a BaseActivity; both the success and failure
     * callbacks dismiss it before doing anything else.
     */
    public static void JoinAfterCheck(final Activity context, final String groupId) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showLoadingDialog("加载中");
        }

        String url = PFInterface.weikeTradeCheckGroupPayUrl(groupId);
        RoboSpiceManager.getInstance()
                .startGetRequest(context, url, 72, "otherRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).dismissLoadingDialog();
                        }
                        try {
                            JSONObject object = new JSONObject(msg);
                            int errorCode = object.optInt("errorCode");
                            // A nonzero errorCode falls through to onRequestFailed, which only
                            // dismisses the dialog again, so the user is not told why the screen
                            // did not open.
                            if (errorCode == 0) {
                                if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
                                    Gson gson = new Gson();
                                    // Without a "group" object in the reply, no screen is opened.
                                    if(!object.isNull("group")){
                                        PFGroupInfoActivity.InfoBean infoBean = gson.fromJson(object.optJSONObject("group")
                                                .toString(), PFGroupInfoActivity.InfoBean.class);
                                        Intent intent = new Intent(context, PFGroupChatActivity.class);
                                        // The screen is keyed by the chat-service group id, while
                                        // the numeric groupId is used only for the packed user
                                        // data. groupId must parse as an integer, because
                                        // Integer.valueOf throws NumberFormatException otherwise,
                                        // and that exception is outside the JSONException catch.
                                        intent.putExtra("groupId", infoBean.group_id_ronglian);
                                        intent.putExtra("groupName", infoBean.name);
                                        intent.putExtra("userdata", PFChatActivity.sortUserDataGroup(Integer.valueOf(groupId), infoBean.portrait, infoBean.name, infoBean.group_id_ronglian));
                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                onRequestFailed(request, url);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).dismissLoadingDialog();
                        }
                    }
                });
    }
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // The popup takes toUserId as it stands after super.onCreate, so this line must stay after
       // that call. The notice and group-info header buttons are shown, and the generic right
       // button is hidden.
       popupWindow=new GroupNoticePopupWindow(this,toUserId);
       popupWindow.setListener(this);
       mHeaderLayout.findViewById(R.id.head_button_right_notice).setVisibility(View.VISIBLE);
       mHeaderLayout.findViewById(R.id.head_button_right_notice).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               showNotice();
           }
       });
       mHeaderLayout.findViewById(R.id.head_button_right_group_info).setVisibility(View.VISIBLE);
       mHeaderLayout.findViewById(R.id.head_button_right_group_info).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               onRightClicked();
           }
       });
       mHeaderLayout.getmRightBtn().setVisibility(View.GONE);

   }

    @Override
    protected void initViews(){
        super.initViews();
        buttonSetModeVoice.setVisibility(View.GONE);
        findViewById(R.id.favor_layout).setVisibility(View.GONE);
        findViewById(R.id.tips_left).setVisibility(View.GONE);
        findViewById(R.id.image).setVisibility(View.GONE);


    }
    @Override
    protected void onSendTextMesage(String content,boolean sysmessage) {
        // Every text sent from this screen goes up as a normal message, because sysmessage is
        // forced to false whatever the caller passed.
        super.onSendTextMesage(content,false);
    }

    @Override
    protected void onResume() {
       super.onResume();
       freshTitle();
       // Reloading on each resume lets onNewNoticeLoaded check again for a notice this user has
       // not yet seen.
       popupWindow.loadNoticeInfo(toUserId);
    }


    @Override
    protected  int getSenderPid(IMChatMessageDetail item){
        // The sender's portrait is read from the decoded user data, keyed by the sender id. For
        // example, decoded data {"u1":{"portrait":7}} with sender "u1" returns 7. An empty sender,
        // a missing key or any parse failure returns chatterPid instead.
        String send = item.getGroupSender();
        if (!TextUtils.isEmpty(send)){
            String data =  item.getUserData();
            JSONObject jsonObject = decodeUserData(data);
            try {

                return jsonObject.getJSONObject(send).getInt("portrait");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatterPid;
    }

    @Override
    public void onRightClicked() {
        // Nothing happens unless toUserId is positive. If this chat was opened from the profile
        // screen, going back returns there instead of stacking a new group-info screen.
        if (toUserId>0) {
            if (!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName()))
                onBackPressed();
            else {
                Intent intent= PFGroupInfoActivity.createActivity(this,toUserId,chatterNickname);
                intent.putExtra("activityId", PFChatActivity.class.getName());
                startActivity(intent);
            }

        }
    }

    @Override
    public void onSendFlower(int flowerCount,String id) {
        try {
            String url= PFInterface.giftPresentUrl();
            JSONObject data=new JSONObject();
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
            data.put("groupId",toUserId);
            // The flowerCount argument is sent as giftId with a fixed quantity of 1. Any exception
            // while building or starting the request is silently swallowed.
            data.put("giftId",flowerCount);
            data.put("giftNum",1);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,url,data.toString(),"renewalRequestTag", this));
        }catch (Exception e){

        }
    }
    @Override
    protected void shareWork(String id) {
        String url= PFInterface.musicShareUrl();
        JSONObject jsonObject=new JSONObject();
        try{
            jsonObject.put("musicId",id);
            jsonObject.put("userId",AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("groupId",toUserId);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The request is started even when a put above failed, so the body then carries only the
        // fields added before the failure.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,url,jsonObject.toString(),"tag_share_work",this));

    }
    public void showNotice(){
        popupWindow.loadNoticeInfo(toUserId);
        popupWindow.showAsDropDown(mHeaderLayout);
        // Opening the popup clears the badge directly, without waiting for onNoticeReaded.
        findViewById(R.id.notice_red).setVisibility(View.GONE);
    }
    @Override
    public void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean newNotice) {
        if(newNotice!=null) {
            // The preference key combines the notice id and the logged-in user id, so notice 5 for
            // user 9 gives "notice_id_5userId_9". The flag is stored on the first load, so the
            // badge appears only the first time a notice is loaded, even if the popup is never
            // opened. The badge change goes through runOnUiThread so it runs on the UI thread
            // whichever thread calls back.
            String id = "notice_id_" + newNotice.id + "userId_" + AccountInfoManager.sharedManager().loginUserId();
            boolean result = PrefsUtils.getBoolean(this, id, false);
            if (!result) {
                PrefsUtils.putValue(this, id, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.notice_red).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onNoticeReaded(PFGroupInfoActivity.NoticeBean notice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.notice_red).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void toUser(int id,String nickname) {
        Intent intent = PersonalInfoActivity.createActivity(this, id, nickname);
        // The opened profile screen receives the chat activity's class name as activityId.
        intent.putExtra("activityId", PFChatActivity.class.getName());
        startActivity(intent);
    }

    @Override
    protected void freshTitle() {
        // Only ids starting with "g" are looked up in the local store. The title is replaced only
        // when the stored value differs from the id itself; for example, "g100" stored with the
        // name "Band" sets the title to "Band".
        if (mGroupId != null && mGroupId.startsWith("g")) {
            String title = CCPSqliteManager.getInstance().queryNicknameOfVoip(mGroupId);
            if (!mGroupId.equals(title)) {
                chatterNickname = title;
                mHeaderLayout.setDefaultTitle(chatterNickname,"");
            }
        }
    }
}
