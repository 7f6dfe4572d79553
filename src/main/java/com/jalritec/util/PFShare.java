/*
 * Fetches a web page in the background, reads its share title, description and thumbnail from the
 * page's head, and sends the page as a link to a WeChat chat, the WeChat timeline or Weibo, or
 * shows a picker for these. Each shareLinkUrl call either reuses the last HtmlTask, when it
 * finished successfully for the same url, or shows a loading dialog and starts a new HtmlTask.
 * onPostExecute then dismisses that dialog and dispatches on the ShareType stored in the task. The
 * task field is the shared state: the picker's click listener and the cache check both read the
 * share data from it, so they rely on a finished, successful fetch. Subclasses can override
 * shareLinkToWechat and shareLinkToWeibo to change what is sent.
 */
package com.jalritec.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalritec.menu.OnEnsureListener;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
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

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PFShare {
    /**
     * The most recent page fetch. It holds the requested url, the resolved url, the title, the
     * description and the thumbnail. A cache miss replaces it, and showDialog's listener reads
     * from it when an item is tapped.
     */
    private HtmlTask task;

    protected BaseActivity mContext;

    /**
     * Type_Null means the user picks the target from the dialog. The other three values send
     * straight to one target.
     */
    public enum ShareType {
        Type_Null,
        TYPE_WeChat_TALK,
        Type_WeChat_TIMELINE,
        Type_WeiBo
    }

    public PFShare(BaseActivity context) {
        mContext = context;
    }

    /**
     * The cast picks the Bitmap overload. A bare null would be ambiguous between the Bitmap and
     * ShareType overloads.
     */
    public void shareLinkUrl(String url) {
        shareLinkUrl(url, (Bitmap)null);
    }
    /**
     * The icon is only the starting thumbnail: HtmlTask replaces it when the page has an
     * app-share-img-link meta tag. On a cache hit the argument is ignored and the cached task's
     * bitmap is used. The new task gets Type_Null, so it always ends in the picker.
     */
    public void shareLinkUrl(String url, Bitmap icon) {
        try {
            // task.get() is called only once the previous fetch has finished. Its results are reused
            // only if it returned true and was started with this exact url, not with the redirected
            // urlString.
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED && task.get() && task.url.equals(url)) {
                showDialog();
            } else {
                // onPostExecute dismisses this loading dialog on both success and failure.
                mContext.showLoadingDialog("加载中");
                task = new HtmlTask(icon);
                // The page url is the task's only parameter and is read back as strings[0].
                task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, url);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a cache miss the type is stored in the new task and applied in onPostExecute. On a hit it
     * is applied straight away by the switch below.
     */
    public void shareLinkUrl(String url, ShareType type) {
        try {
            // On a cached hit a Type_Null request opens the chooser through the default
            // branch.
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED && task.get() && task.url.equals(url)) {
                switch (type) {
                    case Type_WeChat_TIMELINE:
                        shareLinkToWechat(true, task.urlString, task.app_share_description, task.app_share_title,
                                task.bitmap);
                        break;
                    case TYPE_WeChat_TALK:
                        shareLinkToWechat(false, task.urlString, task.app_share_description, task.app_share_title,
                                task.bitmap);
                        break;
                    case Type_WeiBo:
                        shareLinkToWeibo(task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    default:
                        showDialog();
                        break;
                }
            } else {
                mContext.showLoadingDialog("加载中");
                // This constructor leaves bitmap null, so a thumbnail comes only from the page's
                // image meta tag.
                task = new HtmlTask(type);
                task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, url);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions in iconArray and titlesArray must match the listener's cases: 0 is WeChat chat, 1
     * is the timeline and 2 is Weibo. The listener reads task at tap time, so task must be
     * non-null and filled in.
     */
    private void showDialog() {
        int iconArray[] = { R.drawable.icon_weixin_hd, R.drawable.icon_pyquan_hd, R.drawable.icon_weibo_hd, };
        String[] titlesArray = { "微信聊天", "朋友圈", "新浪微博" };

        OnItemClickListener itemClickListenler = new OnItemClickListener() {

            @Override
            public void onItemClick(DialogPlus dialogPlus, Object o, View view, int i) {
                switch (i) {
                    case 0:
                        shareLinkToWechat(false, task.urlString, task.app_share_description, task.app_share_title,
                                task.bitmap);
                        break;
                    case 1:
                        shareLinkToWechat(true, task.urlString, task.app_share_description, task.app_share_title,
                                task.bitmap);
                        break;
                    case 2:
                        shareLinkToWeibo(task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after any tap, including an index outside 0 to 2.
                dialogPlus.dismiss();
            }
        };

        mContext.showDialog(iconArray, titlesArray, 2, android.view.Gravity.BOTTOM, true, false, itemClickListenler);
    }

    /**
     * Returns true only when the page was fetched and parsed without an IOException. Its public
     * fields are the cached share data that PFShare reads after it finishes.
     */
    class HtmlTask extends AsyncTask<String, Integer, Boolean> {
        public Document doc;
        public String description;
        public String app_share_title;
        public String app_share_description;
        public String app_share_img_link;
        public String urlString;
        /**
         * Defaults to the picker unless the ShareType constructor sets a target.
         */
        public ShareType type = ShareType.Type_Null;
        /**
         * The requested url is the cache key in shareLinkUrl, while urlString, the final location
         * after redirects, is what actually gets shared.
         */
        public String url;
        public Bitmap bitmap;

        public HtmlTask() {
            super();
            type = ShareType.Type_Null;
        }

        public HtmlTask(Bitmap bitmap) {
            super();
            this.type = ShareType.Type_Null;
            this.bitmap = bitmap;
        }

        public HtmlTask(ShareType type) {
            super();
            this.type = type;
        }

        // Loads the page and reads the share title, description and image from its meta tags
        @Override
        protected Boolean doInBackground(String... strings) {
            // Stays false when the fetch throws an IOException.
            Boolean b = false;
            try {
                // Recorded before connecting, so a failed task also carries a url. The cache check
                // also requires get() to be true, so a failure is never reused.
                url = strings[0];
                // The fetch waits at most 5000 ms. ignoreContentType lets Jsoup accept non-HTML
                // responses instead of rejecting them.
                doc = Jsoup.connect(strings[0]).timeout(5000).ignoreContentType(true).get();
                // The title and meta tags are read from this re-parsed copy. The location must
                // come from doc, because a document parsed from a string has no location.
                Document content = Jsoup.parse(doc.toString());
                Element head = content.head();
                // Gives an empty string when the page has no title element.
                String title = head.getElementsByTag("title").text();
                Elements metas = head.getElementsByTag("meta");
                urlString = doc.location();
                Log.i("HTML", "urlString = " + urlString);
                // Each of the four names is checked on its own, and a later meta tag with the same
                // name overwrites an earlier one.
                for (Element links : metas) {
                    if (links.attr("name").equals("description")) {
                        description = links.attr("content");
                        Log.i("HTML", description);
                    }
                    if (links.attr("name").equals("app-share-title")) {
                        app_share_title = links.attr("content");
                        Log.i("HTML", app_share_title);
                    }
                    if (links.attr("name").equals("app-share-description")) {
                        app_share_description = links.attr("content");
                        Log.i("HTML", app_share_description);
                    }
                    if (links.attr("name").equals("app-share-img-link")) {
                        app_share_img_link = links.attr("content");
                        // ImageLoader is initialised on first use with its default configuration
                        // and the application context. The image then loads synchronously on this
                        // background thread, replacing any bitmap given to the constructor.
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        if (!imageLoader.isInited()) {
                            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
                        }
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.pic_load_hd).showImageOnFail(R.drawable.ic_delete)
                                .resetViewBeforeLoading().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                                .bitmapConfig(Bitmap.Config.RGB_565).build();
                        bitmap = imageLoader.loadImageSync(app_share_img_link.toString(), options);
                        Log.i("HTML", app_share_img_link);
                    }
                }
                // Fallbacks for missing share tags: a page with only a title element "Song" and a
                // description meta "A" gives the title "Song" and the description "A". With
                // neither description source present, the description stays null.
                if (TextUtils.isEmpty(app_share_title)) {
                    app_share_title = title;
                }
                if (TextUtils.isEmpty(app_share_description)) {
                    app_share_description = description;
                }
                // Reached only when no IOException was thrown above.
                b = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mContext.dismissLoadingDialog();
            if (result) {
                switch (type) {
                    case Type_WeChat_TIMELINE:
                        shareLinkToWechat(true, urlString, app_share_description, app_share_title, bitmap);
                        break;
                    case TYPE_WeChat_TALK:
                        shareLinkToWechat(false, urlString, app_share_description, app_share_title, bitmap);
                        break;
                    case Type_WeiBo:
                        shareLinkToWeibo(urlString, app_share_description, app_share_title, bitmap);
                        break;
                    case Type_Null:
                        showDialog();
                        break;
                    default:
                        showDialog();
                        break;
                }
            } else {
                // The failed task stays in the task field, but its get() is false, so the next
                // call fetches again.
                mContext.showCustomToast("加载失败，请重试");
            }
        }

        @Override
        protected void finalize() throws Throwable {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            super.finalize();
        }
    }

    /**
     * Builds a JSON string with "time" set to the type followed by the current millis, plus
     * "object" when json is non-empty. For example, type "webpage" at millis 1000 with a null json
     * gives {"time":"webpage1000"}. The json goes in as a string value, not as a nested object.
     */
    protected String buildTransaction(String type, String json) {
        String txt = (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try{
            object.put("time", txt);
            if(!TextUtils.isEmpty(json)){
                object.put("object", json);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Creates and registers the WeChat API on every call, then wraps the url in a webpage message.
     * timeLine selects the timeline scene and blanks the description; otherwise the message goes
     * to a chat with the description.
     */
    protected void shareLinkToWechat(boolean timeLine, String urlStr, String descStr, String titleStr,
            Bitmap iconBitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = titleStr;
        msg.description = timeLine ? "" : descStr;

        // The thumbnail is optional, and without it the message has no image.
        if (iconBitmap != null) {
            msg.setThumbImage(iconBitmap);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // No extra object is attached here. PFTaskShare's override puts the task data in this
        // transaction.
        req.transaction = buildTransaction("webpage", null);
        req.message = msg;

        req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * If the Weibo app is missing, it offers to open the market page for it. Otherwise it sends
     * the description immediately followed by the url, with no separator: a description "abc" and
     * a url "u" give "abcu".
     */
    protected void shareLinkToWeibo(String urlStr, String descStr, String titleStr, Bitmap iconBitmap) {
        IWeiboShareAPI	weiboApi	= WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");

        if(!weiboApi.isWeiboAppInstalled()){
            mContext.showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean status) {
                    if(status){
                        // Opens the Weibo app's market details page through a chooser. The
                        // new-task flag is set on the intent.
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
            // The image part is attached only when a bitmap exists.
            if(iconBitmap != null){
                multmess.imageObject = imageobj;
            }

            SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
            multRequest.multiMessage = multmess;
            // The Weibo transaction is just the current millis, unlike the JSON built for WeChat.
            multRequest.transaction = String.valueOf(System.currentTimeMillis());
            weiboApi.sendRequest(mContext, multRequest);
        }
    }
}
