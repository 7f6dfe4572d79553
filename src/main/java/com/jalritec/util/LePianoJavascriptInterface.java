/*
 * Exposes an object to pages in a WebView under the name lePiano so page JavaScript can open app
 * URIs, share links, open Qupu screens, close the hosting activity and read the app version. The
 * hosting activity is held through a SoftReference and read with get() on each call. Methods
 * marked JavascriptInterface are invoked on a WebView background thread, which is why shareWithUri
 * and openQupuWithData post their work to the activity's UI thread before touching views or
 * starting activities.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalritec.model.QupuBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;

import java.lang.ref.SoftReference;

public class LePianoJavascriptInterface {
    private static final String LEPIANO = "lePiano";
    private static final String TAG = LePianoJavascriptInterface.class.getSimpleName();

    private SoftReference<Activity> activity;
    private WebView webView;
    private PFShare mShare;

    public LePianoJavascriptInterface(
            Activity activity,
            WebView webView) {
        assert activity != null && webView != null ;
        this.webView = webView;

        this.activity = new SoftReference<Activity>(activity);
        // Registering in the constructor means creating the object is enough to publish it to
        // pages the WebView loads afterwards.
        this.webView.addJavascriptInterface(this, LEPIANO);
    }

    @JavascriptInterface
    public void transToAppWithUri(String transString) {
        Intent intent = new Intent("NOTIFICATION_USER_LOG_IN_COMPLETE");
        Uri uri = Uri.parse(transString);
        // Hands the parsed URI to PFPackageUtils.transToApp, then finishes the hosting activity.
        PFPackageUtils.transToApp(activity.get(),uri);
        activity.get().finish();
    }

    @JavascriptInterface
    public void shareWithUri(final String shareUri) {
        // Sharing needs a BaseActivity to build PFShare; with any other activity the call does
        // nothing.
        if(activity.get() instanceof BaseActivity){
            activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String shareUrl = shareUri;
                    // PFShare is created on the first share and reused for later ones.
                    if (mShare == null) {
                        mShare = new PFShare((BaseActivity)activity.get());
                    }
                    if(webView != null){
                        // A null argument from the page falls back to the URL the WebView
                        // currently shows, shared with its favicon.
                        if(shareUrl == null){
                            shareUrl = webView.getUrl();
                        }
                        mShare.shareLinkUrl(shareUrl,webView.getFavicon());
                    }
                }
            });

        }
    }
    @JavascriptInterface
    public void openQupuWithId(int qid) {

        // Opens the Qupu screen by numeric id straight from the JavaScript thread.
        Intent intent = QupuActivity.getIntent(activity.get(), qid);
        activity.get().startActivity(intent);
    }

    @JavascriptInterface
    public void openQupuWithData(final String data) {

        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                // The page passes the Qupu as a JSON string, which Gson maps onto QupuBean before
                // it is handed to the Qupu screen.
                QupuBean bean =  gson.fromJson(data,QupuBean.class);
                Intent intent = QupuActivity.getIntent((Context) activity.get(), bean);
                activity.get().startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void closeWindow() {
        activity.get().finish();
    }

    @JavascriptInterface
    public String getVersion() {
        // Returns the application's version string to the calling script.
        return MusicApplication.shareInstance().getVersion();
    }

}
