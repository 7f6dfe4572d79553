package com.jalritec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.eldetia.robospice.MD5;

import java.util.List;

/**
 * Other apps on the device: whether one is installed, opening it, calling back into it through its
 * own uri scheme, and the MD5 of its signing certificate.
 */
public class PFPackageUtils {

    private static final String TAG = "PFPackageUtils";

    /**
     * Opens uri (e.g. "pkg://host?errorCode=0") in the app that handles it.
     */
    public static void transToApp(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + uri);
        }
    }

    public static boolean isPkgInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher activity of the package; nothing happens when it has none.
     */
    public static void openPackage(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.w(TAG, "no launcher activity in " + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Lowercase hex MD5 of the package's first signing certificate, "" when the package is not
     * installed or unsigned.
     */
    public static String getPackageSignMD5(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            return MD5.encode(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether the activity belongs to this app and is the root of one of its running tasks.
     */
    public static boolean isExsitActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        if (component == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info != null && component.equals(info.baseActivity)) {
                return true;
            }
        }
        return false;
    }
}
