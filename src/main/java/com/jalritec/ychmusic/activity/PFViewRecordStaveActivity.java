/*
 * Shows a stave in a WebView by copying bundled HTML, script and image assets into the app's
 * private files directory and loading one of two local pages, with the target file passed as a
 * URL-encoded filename query parameter. onCreate reads the extras, resolves the app data
 * directory, copies the assets, configures the WebView in initViews, and then initEvents picks the
 * page from toPublish. The static instance field points at the live activity and is cleared in
 * onDestroy only while it still refers to this one.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PFViewRecordStaveActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    private static final String TAG = "PFViewRecordStaveActivity";
    private PFHeader mHeaderLayout = null;
    private WebView mWebView = null;
    private String filePath = "";
    private boolean toPublish = true;
    private String basePath = "";
    private String xmlPath = "";
    public static PFViewRecordStaveActivity instance = null;

    /**
     * This overload always sets toPublish to false, so the octave_web.html page is loaded.
     */
    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent();
        intent.setClass(context, PFViewRecordStaveActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("toPublish", false);
        return intent;
    }

    public static Intent createIntent(Context context, String filePath, boolean toPublish) {
        Intent intent = new Intent();
        intent.setClass(context, PFViewRecordStaveActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("toPublish", toPublish);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_view_record_stave);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        // Defaults to true when the extra is absent, which selects octave.html.
        toPublish = intent.getBooleanExtra("toPublish", true);
        xmlPath = intent.getStringExtra("xmlPath");
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // basePath is the app data directory; openFileOutput writes into its files subdirectory,
        // which is why both page URLs append /files/.
        basePath = packageInfo.applicationInfo.dataDir;
        copyTestFiles();
        initViews();
        initEvents();
    }

    /**
     * Runs before initEvents loads a page, so the page files are in place under files/ when the
     * WebView opens them.
     */
    private void copyTestFiles() {
        copyFile("octave.html");
        copyFile("octave_web.html");
        copyFile("bg_webview_ipad.png");
        copyFile("jquery.js");
        copyFile("vexflow-min.js");
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)findViewById(R.id.view_record_header);
        mHeaderLayout.setDefaultTitle(getString(R.string.view_record_stave),"");
        mHeaderLayout.setListener(this);
        mWebView = (WebView)findViewById(R.id.stave_web_view);
        // JavaScript and file access are enabled so the local page can run its scripts and use the
        // other files copied next to it. On API 16 and above, file URLs are also allowed to reach
        // other file and universal origins.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= 16) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Makes the WebView background transparent and renders it with a software layer.
        mWebView.setBackgroundColor(0x00000000);
        mWebView.getBackground().setAlpha(2);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // copies an asset into the app's private files directory
    private void copyFile(String fileName){
        File file = new File(fileName);
        if (!file.exists()) {
            int bytesum = 0;
            int byteread = 0;
            InputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                // Streams the asset in 1 KB chunks into a private file of the same name, replacing
                // any earlier copy. Any exception is printed and swallowed, and the finally block
                // closes both streams whether or not the copy succeeded.
                inStream = getAssets().open(fileName);
                outStream = openFileOutput(fileName, MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    outStream.write(buffer, 0, byteread);
                }
                outStream.close();
            } catch (Exception e) {
                System.out.println("复制单个文件操作出错");
                e.printStackTrace();
            } finally {
                StreamUtil.closeQuietly(inStream);
                StreamUtil.closeQuietly(outStream);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer instance, created before this one is destroyed, from having its
        // reference cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        if (toPublish) {
            showStave(filePath);
        } else {
            showWebStave(filePath);
        }
    }

    private void showStave(String filename) {
        String url = "file://"+basePath+"/files/octave.html?filename="+Uri.encode(filename, "/:");
        System.out.print(url);
        mWebView.loadUrl(url);
    }

    private void showWebStave(String url){
        // Uses the same encoding as showStave, so a full URL argument keeps its scheme colon and
        // slashes inside the filename parameter for octave_web.html.
        String urlStr = "file://" + basePath + "/files/octave_web.html?filename=" + Uri.encode(url, "/:");
        System.out.print(urlStr);
        mWebView.loadUrl(urlStr);
    }

    @Override
    public void onLeftClicked() {

        finish();
    }

    @Override
    public void onRightClicked() {

    }
}
