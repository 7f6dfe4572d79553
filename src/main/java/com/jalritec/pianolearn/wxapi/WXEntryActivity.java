/*
 * Shares to WeChat and receives WeChat's replies in one activity. Started with a "type" extra, it
 * sends a web page, picture or link share built from the intent's extras and then finishes, first
 * downloading the link icon on a background thread when "iconUrlStr" is given. Started without
 * one, it hands the intent to the WeChat API, which calls onReq or onResp. The icon is kept in a
 * static field that the download thread writes and addWXShareUrl reads on the main thread once the
 * handler message arrives. onResp turns the result code into a toast, broadcasts a login code
 * locally and may open the task screen.
 */
package com.jalritec.pianolearn.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.jalritec.pianolearn.R;
import com.jalritec.ychmusic.activity2.PFTaskActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SdCardPath")
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created and registered in onCreate before any send or handleIntent call; the send methods
     * and the callbacks rely on it.
     */
    private IWXAPI api;

    /**
     * Width and height in pixels of the picture-share thumbnail; the picture is squeezed to this
     * square whatever its shape.
     */
    private static final int THUMB_SIZE = 150;

    private static Bitmap iconBitmap = null;
    private Handler shareHandler = null;

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        api.registerApp("WX_APP_ID_PLACEHOLDER");

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // No type means the intent came back from WeChat rather than from WXManager; handleIntent
        // dispatches it to onReq or onResp, which also finish.
        if (type == null) {
            api.handleIntent(intent, this);
            finish();
            return;
        }

        // Created on the main thread in onCreate, so handleMessage runs there and the share is
        // sent from the main thread after the download thread signals.
        shareHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Intent intent = getIntent();
                shareWithIntent(intent);
            }
        };

        // a share whose icon is not given or not downloaded goes without one, not with an earlier share's
        iconBitmap = null;
        String iconUrlStr = intent.getStringExtra("iconUrlStr");
        // WXManager sets this extra only for link shares, so its other share types skip the
        // download and are sent at once.
        if (iconUrlStr != null) {
            // 先下载图片
            new Thread(new Runnable() {
                public void run() {
                    URL picUrl;
                    InputStream is;
                    try {
                        picUrl = new URL(iconUrlStr);
                        is = picUrl.openStream();
                        iconBitmap = BitmapFactory.decodeStream(is);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Sent also after a failed download, so the share still goes out; iconBitmap
                    // then stays null and the link share has no thumbnail.
                    Message msg = new Message();
                    shareHandler.sendMessage(msg);
                }

            }).start();
        } else {
            shareWithIntent(intent);
        }
    }

    /**
     * Picks the share builder from the "type" extra; a type matching none of the three sends
     * nothing and leaves the activity open.
     */
    public void shareWithIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if (type.equals("share")) {
            addWXShare(intent);

        } else if (type.equals("sharePic")) {
            addWXSharePic(intent);

        } else if (type.equals("shareUrl")) {
            addWXShareUrl(intent);

        }
    }

    public void addWXShare(Intent intent) {
        String iconName = intent.getStringExtra("iconName");
        String text = intent.getStringExtra("text");
        String urlStr = intent.getStringExtra("urlStr");
        boolean timeLine = intent.getBooleanExtra("timeLine", false);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // With timeLine true the text becomes the title and the description is empty; otherwise
        // the title is empty and the text is the description.
        msg.title = timeLine ? text : "";
        msg.description = timeLine ? "" : text;
        // iconName is read as a file path on the device, and the decoded image becomes the
        // thumbnail bytes.
        Bitmap thumb = BitmapFactory.decodeFile(iconName);
        msg.thumbData = WXUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // timeLine true posts to the Moments timeline, false to a chat session.
        req.scene = timeLine?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        finish();
    }

    /**
     * Shares the picture at "picPath" with a THUMB_SIZE thumbnail; the game's title comes as
     * "text" and its words in the "urlStr" slot (JniHelper.addWXSharePic).
     */
    public void addWXSharePic(Intent intent) {
        String picPath = intent.getStringExtra("picPath");
        String text = intent.getStringExtra("text");
        String urlStr = intent.getStringExtra("urlStr");
        boolean timeLine = intent.getBooleanExtra("timeLine", false);

        Bitmap bmp = BitmapFactory.decodeFile(picPath);
        // The full-size bitmap is the shared image; the scaled copy below is only its thumbnail.
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
        msg.title = text;
        msg.description = urlStr;
        msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = timeLine?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        finish();
    }

    public void addWXShareUrl(Intent intent) {
        String iconUrlStr = intent.getStringExtra("iconUrlStr");
        String titleStr = intent.getStringExtra("titleStr");
        String descStr = intent.getStringExtra("descStr");
        String docUrlStr = intent.getStringExtra("docUrlStr");
        boolean timeLine = intent.getBooleanExtra("timeLine", false);

        WXMediaMessage msg = new WXMediaMessage();
        // Same title and description swap as addWXShare: descStr is the title on the timeline,
        // while titleStr is the title in a chat.
        msg.title = timeLine ? descStr : titleStr;
        msg.description = timeLine ? "" : descStr;

        // Set by the download thread before the handler message; null when no icon URL was given
        // or the download failed, and then the share has no thumbnail.
        if (iconBitmap != null) {
            msg.setThumbImage(iconBitmap);
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = docUrlStr;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = timeLine?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        finish();
    }

    public void sendToWXSceneSession() {
        BitmapDrawable drawable = new BitmapDrawable("");
        WXImageObject imgObj = new WXImageObject(
                drawable.getBitmap());

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appdata");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        Log.i("sendToWXSceneSession", "Sent");
        finish();
    }

    public void sendToWXSceneTimeline() {
        if (!checkTimelineSupport()) {
            Toast.makeText(WXEntryActivity.this, "不支持分享到朋友圈，请更新微信版本", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable("");
        WXImageObject imgObj = new WXImageObject(
                drawable.getBitmap());

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appdata");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
        Log.i("sendToWXSceneTimeline", "Sent");
        finish();
    }

    /**
     * Prefixes the share kind to the current millisecond clock, so "img" gives "img" followed by
     * those digits; onResp gets the same string back as resp.transaction.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    boolean checkTimelineSupport() {
        return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("onNewIntent", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a later handler message reads the newest intent
        // rather than the one that started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Types 3 and 4 are only logged; every request ends by opening the main game activity and
        // closing this one.
        switch (req.getType()) {
            case 3:
                Log.i("onReq", "COMMAND_GETMESSAGE_FROM_WX");
                break;
            case 4:
                Log.i("onReq", "COMMAND_SHOWMESSAGE_FROM_WX");
                break;
            default:
                break;
        }

        Log.i("onReq", "onReq");
        Intent intent = new Intent();
        intent.setClass(WXEntryActivity.this, org.cocos2dx.cpp.AppActivity.class);
        startActivity(intent);
          finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("onResp", "onResp");
        int result = 0;

        // ErrCode ERR_OK = 0; ERR_COMM = -1; ERR_USER_CANCEL = -2; ERR_SENT_FAILED = -3;
        // ERR_AUTH_DENIED = -4; ERR_UNSUPPORT = -5;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        // A successful login hands its code to local broadcast listeners under this action name;
        // the activity does not use the code itself.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent codeIntent = new Intent("NOTIFICATION_FRESH_WEIXIN_CODE");
            codeIntent.putExtra("code", ((SendAuth.Resp) resp).code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(codeIntent);
        }
        // Transactions built by buildTransaction here, such as "webpage" followed by digits, are
        // not JSON, so the JSONObject constructor throws and the catch leaves such shares with
        // only the toast.
        if (resp instanceof SendMessageToWX.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && resp.transaction != null) {
            try {
                // a task's share (PFTaskShare) carries the task: its screen does it, as for Weibo
                JSONObject task = new JSONObject(new JSONObject(resp.transaction).getString("object"));
                Intent taskIntent = new Intent(this, PFTaskActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a task screen already in the stack instead of
                // stacking a new one.
                taskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Both taskId and taskStep must be integers in the embedded object; a missing one
                // throws JSONException and the task screen is not opened.
                taskIntent.putExtra("taskId", task.getInt("taskId"));
                taskIntent.putExtra("taskStep", task.getInt("taskStep"));
                startActivity(taskIntent);
            } catch (JSONException e) {
                // no task's share
            }
        }
        // result is a string resource id chosen above; any code other than success, cancel or
        // denial shows the unknown message.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        finish();
    }

}
