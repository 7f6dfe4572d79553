/*
 * Gives the game one shared object that starts WXEntryActivity for each kind of WeChat share: each
 * method copies its arguments into intent extras under the keys WXEntryActivity reads, and adds a
 * "type" extra that picks the share builder there.
 */
package com.jalritec.pianolearn.wxapi;

import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;

public class WXManager {
    public static WXManager wxManager = null;
    private static String ImagePath = "";
    private static String Content = "";

    /**
     * Created on the first call and reused after that.
     */
    public static WXManager getInstance() {
        if (wxManager == null) {
            wxManager = new WXManager();
        }
        return wxManager;
    }

    public void addWXShare(String iconName, String text, String urlStr, boolean timeLine) {

        Intent intent = new Intent();
        intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
        intent.putExtra("iconName", iconName);
        intent.putExtra("text", text);
        intent.putExtra("urlStr", urlStr);
        intent.putExtra("timeLine", timeLine);
        // "share" sends a web page with a thumbnail read from the iconName file.
        intent.putExtra("type", "share");

        AppActivity.getContext().startActivity(intent);
    }

    public void addWXSharePic(String picPath, String text, String urlStr, boolean timeLine) {

        Intent intent = new Intent();
        intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
        intent.putExtra("picPath", picPath);
        intent.putExtra("text", text);
        intent.putExtra("urlStr", urlStr);
        intent.putExtra("timeLine", timeLine);
        intent.putExtra("type", "sharePic");

        AppActivity.getContext().startActivity(intent);
    }

    public void addWXShareUrl(String iconUrlStr, String titleStr, String descStr, String docUrlStr, boolean timeLine) {

        Intent intent = new Intent();
        intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
        // Given a non-null value, WXEntryActivity downloads this icon before sending the link
        // share.
        intent.putExtra("iconUrlStr", iconUrlStr);
        intent.putExtra("titleStr", titleStr);
        intent.putExtra("descStr", descStr);
        intent.putExtra("docUrlStr", docUrlStr);
        intent.putExtra("timeLine", timeLine);
        // "shareUrl" leads to addWXShareUrl, which uses the downloaded icon if there is one.
        intent.putExtra("type", "shareUrl");

        AppActivity.getContext().startActivity(intent);
    }

}
