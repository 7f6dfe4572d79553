/*
 * Shares pages like PFShare, using the same fetch, cache and dispatch. Its WeChat shares add the
 * current taskId and taskStep to the request's transaction, and doTask reports a task step to the
 * server. The shared task fields are read when a request is built, so callers set them before
 * starting a share. doTask takes its own arguments and reports the result through the optional
 * TaskShareListener.
 */
package com.jalritec.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTaskShare extends PFShare {
    /**
     * Written into the WeChat transaction when a share is sent, either in onPostExecute or on a
     * cache hit. Set them before calling shareLinkUrl.
     */
    private int taskId;
    private int taskStep;
    private TaskShareListener listener;
    /**
     * Replaced on each Weibo share and kept afterwards, where other code can reach it.
     */
    public IWeiboShareAPI weiboApi;

    public int getTaskStep() {
        return taskStep;
    }

    public void setTaskStep(int taskStep) {
        this.taskStep = taskStep;
    }

    public PFTaskShare(BaseActivity context) {
        super(context);
    }

    /**
     * Differs from the base version in the timeline title and in adding the task data to the
     * transaction.
     */
    @Override
    protected void shareLinkToWechat(boolean timeLine, String urlStr, String descStr, String titleStr,
                                     Bitmap iconBitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        WXMediaMessage msg = new WXMediaMessage();
        // The timeline only shows the title, so the description is used as the title there
        msg.title = timeLine ? descStr : titleStr;
        msg.description = timeLine ? "" : descStr;

        if (iconBitmap != null) {
            msg.setThumbImage(iconBitmap);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // With taskId 3 and taskStep 1, this gives {"taskId":3,"taskStep":1}. The transaction then
        // becomes {"time":"webpage<millis>","object":"{\"taskId\":3,\"taskStep\":1}"}.
        JSONObject object = new JSONObject();
        try {
            object.put("taskId", getTaskId());
            object.put("taskStep", getTaskStep());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.transaction = buildTransaction("webpage", object.toString());
        req.message = msg;

        req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    @Override
    protected void shareLinkToWeibo(String urlStr, String descStr, String titleStr, Bitmap iconBitmap) {
        weiboApi = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");

        if(!weiboApi.isWeiboAppInstalled()){
            mContext.showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean status) {
                    if(status){
                        Uri uri	= Uri.parse( "market://details?id=com.sina.weibo") ;
                        Intent intent	= new Intent( "android.intent.action.VIEW" , uri) ;
                        intent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK) ;
                        mContext.startActivity(Intent. createChooser(intent, "安装应用")) ;
                    }
                }
            });
        } else {
            weiboApi.registerApp();

            ImageObject imageobj = new ImageObject();
            if (iconBitmap != null) {
                imageobj.setImageObject(iconBitmap);
            }

            WeiboMultiMessage multmess= new WeiboMultiMessage();
            TextObject textobj = new TextObject();
            textobj.text = descStr + urlStr;

            multmess.textObject = textobj;
            multmess.imageObject = imageobj;

            SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
            multRequest.multiMessage = multmess;
            multRequest.transaction = String.valueOf(System.currentTimeMillis());
            weiboApi.sendRequest(mContext, multRequest);
        }
    }

    /**
     * Uses its own arguments, not the taskId and taskStep fields. It posts the user id, the task
     * id and the step as JSON to the task execute url, and hands the returned request to the
     * activity through putNetworkTask. Both outcomes dismiss the loading dialog shown here.
     */
    public void doTask(int taskId, int taskStep){
        mContext.showLoadingDialog("请求中");
        String url = PFInterface.taskExecuteUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("taskId", taskId);
            object.put("taskStep", taskStep);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mContext.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mContext, url, object.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                // User properties are reloaded before the listener hears of success.
                AccountInfoManager.sharedManager().reloadUserProperty();
                mContext.dismissLoadingDialog();
                // The listener is optional. Without one, the result only dismisses the loading
                // dialog.
                if(listener != null){
                    listener.OnSeccess();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                mContext.dismissLoadingDialog();
                if(listener != null){
                    listener.Onfailed();
                }
            }
        }));
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public TaskShareListener getListener() {
        return listener;
    }

    public void setListener(TaskShareListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the outcome of doTask's request: OnSeccess on success, Onfailed on failure.
     */
    public interface TaskShareListener{
        public void OnSeccess();
        public void Onfailed();
    }
}
