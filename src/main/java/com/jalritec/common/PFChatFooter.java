/*
 * A chat footer view with four buttons (call, flower, apply, accept) whose visibility follows a
 * call-permission state set by the host screen. Every click first requires a logged-in account,
 * then goes to the OnChattingListener the host registered. The footer also implements that
 * interface itself. Its apply and accept methods post JSON requests through the host activity's
 * network queue. On success they notify a PFPersissionLisener and send a group instant message.
 * Sent messages are stored in the local database, and mIMChatHandler later updates their send
 * status from the SDK result, broadcasting the group id after each change. The group id and peer
 * fields should be set before sending, because sortUserData and the requests read them.
 */
package com.jalritec.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFCallOutActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.dialog.PFSendFlowDialog;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PFChatFooter extends LinearLayout implements View.OnClickListener, OnChattingListener {

    private LayoutInflater mInflater;

    /**
     * Host activity, obtained by casting the constructor's context. It supplies toasts, loading
     * dialogs, the network task queue, broadcasts and the messaging device helper.
     */
    private BaseActivity mContext;
    private View mLayoutRoot;
    private Button mIMsend;
    private Button mFlowerSend;
    private Button mApply;
    private Button mAccept;

    /**
     * Chat group id. It is passed to the call screen, used as the message target, written as a
     * JSON key in the user data and sent as the broadcast extra.
     */
    private String mGroupId;

    /**
     * Receives button actions. While it is null, the call, apply and accept clicks do nothing; the
     * flower dialog still opens and is handed the null.
     */
    private OnChattingListener listener;

    /**
     * Does nothing; mode is not tracked, and getMode always returns 0.
     */
    public void setMode(int mode) {}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setPermissionState(PFCallPermissionState permissionState) {
        this.permissionState = permissionState;
        switch (permissionState) {
            case PFCallPermission_Accepted: {
                mIMsend.setVisibility(VISIBLE);
                mFlowerSend.setVisibility(VISIBLE);


                mAccept.setVisibility(GONE);
                mApply.setVisibility(GONE);
            }
            break;
            case PFCallPermission_None: {
                ///发送按钮
                mIMsend.setVisibility(GONE);
                mFlowerSend.setVisibility(VISIBLE);

                mApply.setVisibility(VISIBLE);
                // The label is set again here because the Applying branch overwrites it with its
                // waiting text.
                mApply.setText("通话申请");
                mApply.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_shenqing_hd), null, null);
                mAccept.setVisibility(GONE);
            }
            break;
            case PFCallPermission_Applying: {
                mIMsend.setVisibility(GONE);
                mFlowerSend.setVisibility(VISIBLE);

                mApply.setVisibility(VISIBLE);
                mApply.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_shenqingzhong_hd), null, null);
                mApply.setText("等待接受");
                mAccept.setVisibility(GONE);
            }
            break;
            case PFCallPermission_Accepting: {
                mIMsend.setVisibility(GONE);
                mFlowerSend.setVisibility(VISIBLE);

                mApply.setVisibility(GONE);

                // In this state the user answers someone else's request, so apply is hidden and
                // only accept is offered.
                mAccept.setVisibility(VISIBLE);
            }
            break;
            default:
                break;
        }
    }

    public int getMode() {
        return 0;
    }

    public void setMode(int mode, boolean isAdmin) {

    }

    public void setOnChattingLinstener(OnChattingListener pLinstener) {
        this.listener = pLinstener;
    }

    public void onDistory() {

    }

    public void setCancle(boolean t) {

    }

    public void displayAmplitude(double amp) {

    }

    /**
     * Always false, so the error-code 230007 branch in mIMChatHandler never takes its early exit.
     */
    public boolean isVoiceRecordCancle() {
        return false;
    }

    public PFChatFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFChatFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view must be created with a BaseActivity context; any other Context throws
        // ClassCastException here.
        mContext = (BaseActivity) context;
        mInflater = LayoutInflater.from(getContext());
        initChatFooter();
    }

    public PFChatFooter(Context context) {
        this(context, null);
    }

    private void initChatFooter() {
        // With this view as the root, inflate attaches the layout and returns the footer itself,
        // so the lookups below search its children.
        mLayoutRoot = inflate(mContext, R.layout.common_chat_footer, this);
        mIMsend = (Button) mLayoutRoot.findViewById(R.id.im_send_btn);
        mFlowerSend = (Button) mLayoutRoot.findViewById(R.id.im_flower_btn);
        mApply = (Button) mLayoutRoot.findViewById(R.id.im_apply_btn);
        mAccept = (Button) mLayoutRoot.findViewById(R.id.im_accept_btn);
        // All four buttons share one handler; onClick tells them apart by view id.
        mIMsend.setOnClickListener(this);
        mFlowerSend.setOnClickListener(this);
        mApply.setOnClickListener(this);
        mAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Login gate for all four buttons: a logged-out user gets a "please log in" toast and is
        // sent to the phone login screen, and nothing else happens.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            mContext.showCustomToast("发送失败，请登录！");
            mContext.startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
            return;
        }
        int vid = view.getId();
        if (vid == R.id.im_send_btn) {
            // The send button starts a call rather than sending text; the footer's own onMakeCall
            // ignores the contact argument.
            if (listener != null)
                listener.onMakeCall("发起通话");
        } else if (vid == R.id.im_flower_btn) {
            PFSendFlowDialog dialog = new PFSendFlowDialog(mContext, listener);
            dialog.show();
        } else if (vid == R.id.im_apply_btn) {
            // Passes toUserId, which is 0 if setToUserId was never called.
            if (listener != null)
                listener.onApply(toUserId);
        } else if (vid == R.id.im_accept_btn) {
            if (listener != null)
                listener.onAccept(toUserId);
        }
    }

    @Override
    public void onSendFlower(int giftId, String content) {
        mContext.showLoadingDialog("正在发送,请稍后...");
        try {

            String url = PFInterface.giftPresentUrl();
            JSONObject data = new JSONObject();
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());

            data.put("toUserId", toUserId);
            data.put("giftId", giftId);
            data.put("giftNum", 1);

            mContext.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mContext, url, data.toString(), content, new RoboSpiceInterface() {

                @Override
                public void onRequestSuccess(RoboSpiceInstance instance, String result, String tag) {
                    mContext.dismissLoadingDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        // optInt yields 0 for a missing errorCode, so a reply without it counts as
                        // success. Code 5 shows nothing. Any other code, or a body that is not
                        // JSON, takes the failure path and shows a failure toast.
                        int errorCode = json.optInt("errorCode");
                        if (errorCode == 0)
                            mContext.showCustomToast("发送成功");
                        else if (errorCode == 5) {

                        } else {
                            onRequestFailed(instance, tag);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestFailed(instance, tag);
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance instance, String tag) {
                    mContext.dismissLoadingDialog();
                    mContext.showCustomToast("发送失败");

                }
            }));
        } catch (Exception e) {

        }
    }

    @Override
    public void onMakeCall(String contact) {
        Intent intent = new Intent(mContext, PFCallOutActivity.class);
        intent.putExtra("VoIPInput", mGroupId);
        mContext.startActivity(intent);
    }

    /**
     * Last state given to setPermissionState; null until it is first called.
     */
    PFCallPermissionState permissionState;

    /**
     * Peer user id, 0 until set. It is sent in gift requests, handed to onApply/onAccept, and
     * written into the peer part of the user data.
     */
    private int toUserId;

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public void setmGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }


    public void setToUserNickname(String toUserNickname) {
        this.toUserNickname = toUserNickname;
    }

    public void setToUserPId(String toUserPId) {
        this.toUserPId = toUserPId;
    }

    /**
     * Peer nickname and portrait id for the user data. If they are unset, string concatenation
     * writes them as the text "null".
     */
    private String toUserNickname;
    private String toUserPId;

    @Override
    public void onApply(int touserId) {
        String url = com.jalritec.api.PFInterface.callApplyUrl();

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", touserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mContext.showLoadingDialog("发送中");
        mContext.putNetworkTask(com.jalritec.robospice.RoboSpiceManager.getInstance()
                .startPostRequest(mContext, url, obj.toString(), "",
                        new RoboSpiceInterface() {

                            @Override
                            public void onRequestSuccess(RoboSpiceInstance instance, String result, String tag) {
                                mContext.dismissLoadingDialog();
                                if (isRefused(result))
                                    return;
                                if (PFChatFooter.this.persissionLisener != null)
                                    PFChatFooter.this.persissionLisener.onApplied();

                                // The type argument 0 is not used by onSendTextMesage.
                                onSendTextMesage("通话申请", 0);

                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance instance, String tag) {
                                mContext.dismissLoadingDialog();
                            }
                        }));
    }

    /**
     * Told after a successful apply or accept; may be null.
     */
    PFPersissionLisener persissionLisener;

    /**
     * A non-zero errorCode counts as refused. For example, {"errorCode":3} gives true, while a
     * missing code reads as 0 and gives false. A body that is not JSON also gives false, so
     * callers continue down the success path.
     */
    private static boolean isRefused(String result) {
        try {
            return new JSONObject(result).optInt("errorCode") != 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public static interface PFPersissionLisener {
        void onApplied();

        void onAcceptd();
    }

    @Override
    public void onAccept(int touserId) {
        String url = com.jalritec.api.PFInterface.callAcceptUrl();

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", touserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mContext.showLoadingDialog("发送中");
        mContext.putNetworkTask(com.jalritec.robospice.RoboSpiceManager.getInstance()
                .startPostRequest(mContext, url, obj.toString(), "",
                        new RoboSpiceInterface() {

                            @Override
                            public void onRequestSuccess(RoboSpiceInstance instance, String result, String tag) {
                                mContext.dismissLoadingDialog();
                                if (isRefused(result))
                                    return;
                                if (PFChatFooter.this.persissionLisener != null)
                                    PFChatFooter.this.persissionLisener.onAcceptd();

                                onSendTextMesage("我已经接受了你的通话申请", 0);
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance instance, String tag) {
                                mContext.dismissLoadingDialog();
                            }
                        }));
    }

    @Override
    public void onSendTextMesage(String pContent, @Nullable int pTextMsgType) {
        if (TextUtils.isEmpty(pContent)) {
            return;
        }
        IMChatMessageDetail chatMessageDetail = IMChatMessageDetail.getGroupItemMessage(1, 0, mGroupId);
        chatMessageDetail.setMessageContent(pContent);
        // The same user data is built twice, once for the stored record and once for the outgoing
        // message.
        chatMessageDetail.setUserData(sortUserData());
        String uniqueID = null;

        if (mContext.checkeDeviceHelper()) {
            try {
                // The handler is registered before sending so the SDK's send result is delivered
                // to mIMChatHandler.
                CCPHelper.getInstance().setHandler(mIMChatHandler);
                uniqueID = mContext.getDeviceHelper().sendInstanceMessage(mGroupId, pContent.toString(), null, sortUserData());
                if (TextUtils.isEmpty(uniqueID)) {
                    mContext.showCustomToast(R.string.toast_send_group_message_failed);
                    // State 2 is the failure state, matching mIMChatHandler. In this branch the
                    // record is not inserted and no broadcast is sent.
                    chatMessageDetail.setImState(2);
                } else {
                    chatMessageDetail.setMessageId(uniqueID);
                    CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail);
                    sendbroadcast();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles only WHAT_SEND_RESULT, whose bundle carries an error code and the sent message. It
     * sets state 1 on success or 2 on failure and writes it by message id. For attached (media)
     * messages, a failure shows a toast unless one of the two early exits applies. A break inside
     * the try leaves the switch, so those exits skip both the database update and the broadcast.
     * Text messages never toast.
     */
    private Handler mIMChatHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = null;
            if (msg.obj instanceof Bundle) {
                bundle = (Bundle) msg.obj;
            }
            switch (msg.what) {
                case CCPHelper.WHAT_SEND_RESULT:
                    if (bundle == null) {
                        break;
                    }
                    try {
                        int errorCode = bundle.getInt("com.ccp.phone.reason");
                        InstanceMsg msgInfo = (InstanceMsg) bundle.getSerializable("com.ccp.phone.mediamsg");
                        if (msgInfo == null) {
                            break;
                        }
                        int state = 2;
                        String id = null;
                        if (msgInfo instanceof IMAttachedMsg) {
                            IMAttachedMsg rMediaInfo = (IMAttachedMsg) msgInfo;
                            id = rMediaInfo.getMsgId();
                            if (errorCode == 0) {
                                state = 1;
                            } else {
                                if (errorCode == 230007 && isVoiceRecordCancle()) {
                                    setCancle(false);
                                    break;
                                }
                                state = 2;
                                // Ids present in PFChatActivity.voiceMessage keep their stored
                                // status and cause no broadcast here.
                                if (PFChatActivity.voiceMessage.containsKey(rMediaInfo.getMsgId())) {
                                    Log4Util.e("CCP_Helper", "isRecordAndSend");
                                    break;
                                }
                                mContext.showCustomToast("发送失败");
                            }
                        } else if (msgInfo instanceof IMTextMsg) {
                            IMTextMsg imTextMsg = (IMTextMsg) msgInfo;
                            id = imTextMsg.getMsgId();
                            if (errorCode == 0) {
                                state = 1;
                            }
                        }
                        // If the message is neither attached nor text, id stays null and state 2
                        // is written.
                        CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(id, state);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Reached after the update, and also after a caught SQLException.
                    sendbroadcast();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    private void sendbroadcast() {
        // Receivers get the group id so they know which conversation changed.
        Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
        intent.putExtra("groupId", mGroupId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Builds user data as one JSON object with two entries. The logged-in user's VoIP account maps
     * to {userId, portrait, nickname}, and mGroupId maps to the same fields for the peer, all as
     * strings. For example, account "a1", group "g9" and peer 42 give
     * {"a1":{...},"g9":{"userId":"42",...}}. Any exception stops further puts silently, so a null
     * key leaves out that entry and any after it.
     */
    private String sortUserData() {
        JSONObject selfObject = new JSONObject();
        JSONObject chatterObject = new JSONObject();
        JSONObject object = new JSONObject();

        String nickname = AccountInfoManager.sharedManager().loginUserNickname();
        int userId = AccountInfoManager.sharedManager().loginUserId();
        int userPid = AccountInfoManager.sharedManager().loginUserPortrait();
        String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();

        try {
            selfObject.put("userId", userId + "");
            selfObject.put("portrait", userPid + "");
            selfObject.put("nickname", nickname + "");
            object.put(voipAccount, selfObject);

            chatterObject.put("userId", toUserId + "");
            chatterObject.put("portrait", toUserPId + "");
            chatterObject.put("nickname", toUserNickname + "");

            object.put(mGroupId, chatterObject);
        } catch (Exception e) {

        }
        return object.toString();
    }

    public void setPersissionLisener(PFPersissionLisener persissionLisener) {
        this.persissionLisener = persissionLisener;
    }

    /**
     * The four call-permission states that setPermissionState maps to button layouts.
     */
    public static enum PFCallPermissionState {
        PFCallPermission_Accepted,//可以通话
        PFCallPermission_Applying,//申请中
        PFCallPermission_Accepting,//待接受
        PFCallPermission_None;//没有申请
    }

    /**
     * Drops the footer's reference to the send-result handler.
     */
    public void release() {
        mIMChatHandler = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        mIMChatHandler = null;
    }
}
