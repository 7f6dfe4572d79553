/*
 * Provides a base for fragments whose background tasks return type E. Once the host activity
 * exists, it stores the activity, its application context, the application instance, a
 * ProgressDialog and the screen metrics, then calls the subclass hooks initViews, initEvents and
 * init in that order. Subclasses register AsyncTasks and network requests with it, and onDestroy
 * cancels and forgets them before the fragment is destroyed. It also offers helpers for toasts,
 * loading and alert dialogs, the phone-binding check, starting activities by class, and DialogPlus
 * menus; the fields these helpers use stay null until onActivityCreated has run.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * E is the result type of the AsyncTasks kept in mAsyncTasks; subclasses implement the three
 * hooks, which run each time onActivityCreated runs.
 */
public abstract class BaseFragment<E> extends Fragment {

    private static final String TAG = "PFDiscoveryFragment";

    /*
     * activity
     */
    protected Activity mActivity;
    /**
     * Application context of the host activity; it is used for toasts and as the source context of
     * intents built by startActivity(Class).
     */
    protected Context mContext;

    /**
     * Application
     */
    protected MusicApplication mApplication;

    /*
     * dialog
     */
    protected ProgressDialog mLoadingDialog;

    /*
     * window
     */
    protected int mScreenWidth;
    /**
     * Pixel size of the default display, set only in onActivityCreated.
     */
    protected int mScreenHeight;

    /*
     * density
     */
    protected float mDensity;

    /*
     *  池化
     */
    protected List<AsyncTask<Void, Void, E>> mAsyncTasks = new ArrayList<AsyncTask<Void, Void, E>>();

    /**
     * Unlike putAsyncTask, putNetworkTask does not start a request; this list only holds requests
     * so clearNetworkTask can detach and cancel them.
     */
    private List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApplication = MusicApplication.shareInstance();

        mActivity = getActivity();
        // getActivity() is non-null here because this runs inside onActivityCreated.
        mContext = getActivity().getApplicationContext();

        // Built on the activity, not mContext, because a dialog needs an activity window; it
        // starts non-cancelable, but showLoadingDialog changes that.
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setCancelable(false);

        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScreenWidth = metric.widthPixels;
        mScreenHeight = metric.heightPixels;
        mDensity = metric.density;

        // Views are looked up first so that initEvents and init can use them.
        initViews();
        initEvents();
        init();
    }

    @Override
    public void onDestroy() {
        // Pending work is cancelled before the fragment finishes destroying, so late results don't
        // reach a dead fragment.
        clearAsyncTask();
        clearNetworkTask();
        super.onDestroy();
    }

    protected abstract void initViews();

    protected abstract void initEvents();

    protected abstract void init();

    /*
    * View 查找封装
    */
    public View findViewById(int resId) {
        // Throws NullPointerException if called before onCreateView has returned a view or after
        // it is destroyed, because getView() is null then.
        return getView().findViewById(resId);
    }

    /*
    * 池化 管理
    * */
    protected void putAsyncTask(AsyncTask<Void, Void, E> asyncTask) {
        // execute() returns the task itself, so the list holds the running task; passing the same
        // task twice throws IllegalStateException, since an AsyncTask runs only once.
        mAsyncTasks.add(asyncTask.execute());
    }

    protected void clearAsyncTask() {
        Iterator<AsyncTask<Void, Void, E>> iterator = mAsyncTasks.iterator();
        while (iterator.hasNext()) {
            AsyncTask<Void, Void, E> asyncTask = iterator.next();
            // cancel(true) also interrupts the worker thread; a cancelled task gets onCancelled
            // instead of onPostExecute.
            if (asyncTask != null && !asyncTask.isCancelled()) {
                asyncTask.cancel(true);
            }
        }
        // Cleared after cancelling so the list can be reused and does not keep finished tasks
        // alive.
        mAsyncTasks.clear();
    }

    protected void putNetworkTask(RoboSpiceInstance request) {
        mNetworkRequests.add(request);
    }

    protected void clearNetworkTask() {
        Iterator<RoboSpiceInstance> iterator = mNetworkRequests.iterator();
        while (iterator.hasNext()) {
            RoboSpiceInstance request = iterator.next();
            // Null entries are skipped; every entry is removed by the clear below.
            if (request != null) {
                request.setNullListener();
                request.cancel();
            }
        }
        mNetworkRequests.clear();
    }

    /**
     * 显示弹窗
     *
     * @param title          弹窗标题
     * @param message        弹窗的内容，
     * @param onEnsureListen 弹窗的监听器
     */
    public void showAlertDialog(String title, String message, OnEnsureListener onEnsureListen) {
        // A new DialogCreator is made on each call; if the fragment is detached, getActivity() is
        // null here.
        DialogCreator mDialogCreator = new DialogCreator(getActivity(), title, message);
        mDialogCreator.setOnEnsureListener(onEnsureListen);
        mDialogCreator.showDialog();
    }

    /**
     * show the custom progress dialog
     *
     * @param message message tips from String value
     */
    protected void showLoadingDialog(String message) {
        // Both branches pass the argument through, so a null message also reaches setMessage.
        if (message != null) {
            mLoadingDialog.setMessage(message);
        } else {
            mLoadingDialog.setMessage(null);
        }
        // Overrides the non-cancelable setting from onActivityCreated: from now on the back key
        // can dismiss the dialog, but touching outside it cannot.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        // Checked first, so calling this while the dialog is hidden does nothing.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * show the custom toast content
     *
     * @param content toast content from String value
     */
    protected void showCustomToast(String content) {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(mContext, content, 0).show();
    }

    /**
     * Start activity, directly passing in the target {@link Class} object
     *
     * @param targetActivity The target {@link Class} object that wants to start
     */
    protected void startActivity(Class<?> targetActivity) {
        // Explicit intent sent through the fragment's own startActivity(Intent), which hands it to
        // the host activity.
        Intent intent = new Intent();
        intent.setClass(mContext, targetActivity);
        startActivity(intent);
    }

    /**
     * 只用于校验绑定手机
     *
     * @return true 表示 绑定了手机，否则，弹窗提示去绑定手机
     */
    protected boolean checkPhone() {
        // Uses the default prompt text.
        return checkPhone("还没有绑定手机哦");
    }

    /**
     * 只用于校验绑定手机
     *
     * @return true 表示 绑定了手机，否则，弹窗提示去绑定手机
     */
    protected boolean checkPhone(String text) {
        // The result is decided before the user answers: with an empty or null phone number this
        // shows the dialog and returns false at once, so callers should stop on false.
        boolean isBand = true;
        if (TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())) {
            isBand = false;
            DialogCreator mDialogCreator = new DialogCreator(getActivity(), "提示", text);
            mDialogCreator.setOnEnsureListener(new OnEnsureListener() {
                @Override
                public void ensure(boolean ensure) {
                    // Only a confirm opens the bind-phone screen; dismissing it does nothing.
                    if (ensure) {
                        startActivity(PFBindPhoneActivity.class);
                    }
                }
            });
            mDialogCreator.setEnsureButtonText("绑定");
            mDialogCreator.showDialog();
        }
        return isBand;
    }

    /**
     * A diplayType of 0 gives a vertical list, and any other value gives a grid with one column
     * per image. For example, 4 images give 4 columns. menuItemImg must then be non-null.
     */
    public void showDialog(int[] menuItemImg, String[] menuItemTitle, int diplayType,
                            int gravity, int header, int footer, OnItemClickListener listener) {
        Holder mHolder;
        boolean isHorizontal;
        switch (diplayType) {
            case 0:
                mHolder = new ListHolder();
                isHorizontal = false;
                break;
            default:
                mHolder = new GridHolder(menuItemImg.length);
                isHorizontal = true;
                break;
        }
        //dismiss listener
        OnDismissListener mOnDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {

            }
        };
        //cancel listener
        OnCancelListener mOnCancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };

        // No general click listener is set, so only item clicks reach the caller's listener.
        OnClickListener mOnClickListener = null;
        BaseAdapter mBaseAdapter = new SimpleAdapter(getActivity(), isHorizontal, menuItemImg, menuItemTitle);
        showCompleteDialog(header, footer, mHolder, gravity, mBaseAdapter, mOnClickListener, listener, mOnDismissListener, mOnCancelListener);
    }

    /**
     * 显示弹出
     *
     * @param header          头部
     * @param footer          尾部
     * @param holder          样式
     * @param gravity         出现位置
     * @param baseAdapter     填充样式
     * @param onClickListener 点击事件
     * @param onItemListener  事件监听
     * @param dismissListener 样式监听
     * @param cancelListener  取消事件
     */
    private void showCompleteDialog(int header, int footer, Holder holder, int gravity,
                                    BaseAdapter baseAdapter, OnClickListener onClickListener, OnItemClickListener onItemListener,
                                    OnDismissListener dismissListener, OnCancelListener cancelListener) {
        DialogPlusBuilder builder = DialogPlus.newDialog(getActivity())
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(baseAdapter)
                .setOnClickListener(onClickListener)
                .setOnItemClickListener(onItemListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener);

        // header and footer are layout resource ids; 0 or a negative value means none.
        if (header > 0) {
            builder.setHeader(header);
        }
        if (footer > 0) {
            builder.setFooter(footer);
        }

        // The dialog is shown but not kept, so only the user or the dialog itself can dismiss it.
        final DialogPlus mDialogPlus = builder.create();
        mDialogPlus.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs, then defers to the default handling.
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
