/*
 * Shows user feedback for downloads and other app actions: toasts with a smiling or crying icon,
 * alert dialogs with OK or OK/Cancel buttons, and a progress prompt passed to AppHelper. Methods
 * that take a resource id resolve it through the context given to the constructor. Toasts and
 * dialogs are built on getContext(), which reads the static AppHelper.CurrentActivity at each
 * call. Each of start, success, failed, cancel, warn and warn2 calls hideProgressDialog, so
 * whatever send began through AppHelper.showProgress is ended through AppHelper.stopProgress.
 * getInstance keeps one shared instance and replaces it when the current activity no longer
 * matches the application's context.
 */
package com.jalritec.pianolearn.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.R;

import java.util.List;

/**
 * Implements Feedback; callers normally get the shared instance through getInstance, though the
 * public constructor also allows separate instances.
 */
public final class DownloadFeedback implements Feedback {

    public static final int MAX = 100; // 最大进度

    private static final String TAG = "DownloadFeedback";

    public static final CharSequence LOADING = "";

    public static final CharSequence OK =  "";

    public static final CharSequence NET_BAD =  "";
    public static final CharSequence BAD_NET =  "";

    public static final CharSequence BAD_READ =  "读取错误";

    public static final CharSequence NODATA =  "";
    public static final CharSequence SENDING =  "";

    public static final CharSequence LOADING_TIMERULER = "时间轴加载中...";
    public static final CharSequence LOGIN_EMPTY = "账号或密码不能为空";
    public static final CharSequence LOGIN_ERROR = "密码错误";

    public static final CharSequence REGISTER_PHONE_EMPTY = "昵称或手机号码不能为空";
    public static final CharSequence REGISTER_PHONE_ERROR = "手机号码格式不对,请重新输入";
    public static final CharSequence REGISTER_EMAIL_EMPTY = "昵称或邮箱地址不能为空";
    public static final CharSequence REGISTER_EMAIL_ERROR = "邮箱地址格式不对,请重新输入";
    public static final CharSequence DIARYVIEW_REFRESH = "动态刷新";
    public static final CharSequence DIARYVIEW_RESULT_SUCCESS =  "回复成功";
    public static final CharSequence DIARYVIEW_RESULT_EMPTY =  "回复内容不能为空";
    public static final CharSequence DIARYVIEW_RESULT_ERROR =  "回复出错";

    public static final CharSequence DYNAMICS_NEW_REFRESH =  "最新消息刷新";
    public static final CharSequence DYNAMICS_HOT_REFRESH =  "最热消息刷新";

    public static final CharSequence FAMILY_EMPTY = "您还没有家人,添加一个吧";
    public static final CharSequence FAMILY_ADD_SUCCESS = "已发送家人邀请,等待对方回复";
    public static final CharSequence FAMILY_ADD_ERROR =  "对方已经是你的家人或好友";
    public static final CharSequence FAMILY_REFRESH =  "家人刷新";

    public static final CharSequence FRIEND_REFRESH =  "朋友刷新";
    public static final CharSequence FRIEND_INVITE =  "已发送朋友邀请,等待对方回复";
    public static final CharSequence FRIEND_INVITE_ERROR =  "对方已经是你的好友或家人";
    public static final CharSequence FRIEND_DELETE_SUCCESS =  "删除好友成功";
    public static final CharSequence FRIEND_DELETE_ERROR =  "删除好友出错";

    public static final CharSequence PUBLISH_SUCCESS =  "记录发表成功";
    public static final CharSequence PUBLISH_ERROR =  "记录发表出错";
    public static final CharSequence PUBLISH_LOCATION_ERROR =  "无法确定你的位置";

    public static final CharSequence PHOTO_UPLOADING_SUCCESS =  "照片上传成功";
    public static final CharSequence PHOTO_UPLOADING_ERROR =  "照片上传出错";
    public static final CharSequence PHOTO_HOMEPAGE_SUCCESS =  "设为主页封面成功";
    public static final CharSequence PHOTO_HOMEPAGE_ERROR =  "设为主页封面出错";
    public static final CharSequence PHOTO_ALBUM_SUCCESS =  "设为相册封面成功";
    public static final CharSequence PHOTO_ALBUM_ERROR =  "设为相册封面出错";
    public static final CharSequence VACCINE_REFRESH =  "疫苗库是最新的了";
    public static final CharSequence DAILY_REFRESH =  "健康记录刷新";
    public static final CharSequence DAILY_FOOD_INPUT =  "切换自行输入食物名称";
    public static final CharSequence EVENT_REFRESH =  "大事件刷新";
    public static final CharSequence EVENT_SUCCESS =  "大事件发送成功";
    public static final CharSequence EVENT_ERROR =  "大事件发送出错";
    public static final CharSequence LETTER_REFRESH =  "私信刷新";
    public static final CharSequence FAVORITES_REFRESH =  "最喜欢的刷新";
    public static final CharSequence FEEDBACK_SUCCESS =  "意见反馈发送成功,我们会很认真地看并及时作出相应举措,谢谢您的反馈";

    /**
     * Used only to resolve string resource ids in the int overloads; toasts and dialogs use
     * getContext() instead, so the two can refer to different objects.
     */
    private Context context;

    public DownloadFeedback(Context context) {
        this.context = context;
    }




    /** 发出消息提示 */
    public void send(int id) {
        // context.getText needs a non-null constructor context and a valid id; an unknown id
        // throws Resources.NotFoundException.
        send(context.getText(id));
    }

    /** 发出消息提示 */
    public void send(CharSequence message) {
        // Passes the text on as a String; a null message throws NullPointerException here, whereas
        // the toast paths skip null.
        AppHelper.showProgress(message.toString());  // 自己写提报框
    }

    /** 发出警告 */
    public void warn(int id, final DialogInterface.OnClickListener l) {
        warn(context.getText(id), l);
    }

    /** 发出警告 */
    public void warn(CharSequence message,
            final DialogInterface.OnClickListener l) {
        // Progress is stopped before the dialog appears. The dialog is built on the current
        // activity, and a null listener leaves OK to simply dismiss it.
        hideProgressDialog();
        new AlertDialog.Builder(getContext()).setTitle(R.string.piano_dlg_tips)
                .setMessage(message).setPositiveButton(R.string.piano_text_ok, l)
                .show();
    }

    /** 发出警告 */
    public void warn2(int id, final DialogInterface.OnClickListener l,
            final DialogInterface.OnClickListener l2) {
        warn2(context.getText(id), l, l2);
    }

    /** 发出警告 */
    public void warn2(CharSequence message,
            final DialogInterface.OnClickListener l,
            final DialogInterface.OnClickListener l2) {
        hideProgressDialog();
        // Same as warn plus a Cancel button; l2 may also be null, in which case Cancel only
        // dismisses.
        new AlertDialog.Builder(getContext()).setTitle(R.string.piano_dlg_tips)
                .setMessage(message).setPositiveButton(R.string.piano_text_ok, l)
                .setNegativeButton(R.string.text_cancel, l2).show();
    }

    /** 开始 */
    public void start(CharSequence message) {
        // start and cancel behave alike: stop progress, then show the smiling toast. A null or
        // empty message only stops progress.
        hideProgressDialog();
        showMessage(message);
    }

    /** 成功 */
    public void success(int id) {
        success(context.getText(id));
    }

    /** 成功 */
    public void success(CharSequence message) {
        // Here the toast comes before hideProgressDialog, the reverse of start and failed.
        // getInstance calls success("") for this reason: the empty text skips the toast, so only
        // the progress is stopped.
        showMessage(message);
        hideProgressDialog();
        resetProgressBar();
    }

    /** 失败 */
    public void failed(int id) {
        failed(context.getText(id));
    }

    /** 失败 */
    public void failed(CharSequence message) {
        hideProgressDialog();
        // Failure uses showMessage2, the crying-face form of the same toast.
        showMessage2(message);

    }

    /** 令重置 */
    public void cancel(CharSequence message) {
        hideProgressDialog();
        showMessage(message);

    }

    /** 令更新 */
    public void update(Object data) {
        // Only text is shown. An Integer such as a progress count, any other type, and null
        // (instanceof fails on null) are all ignored.
        if (!(data instanceof Integer) && data instanceof CharSequence) {
            showMessage((CharSequence) data);
        }
    }

    /** 设置不定状态 */
    public void setIndeterminate(boolean indeterminate) {
        return;
    }

    public Context getContext() {
        // Reads AppHelper.CurrentActivity on every call rather than the stored context, so UI
        // follows whichever activity is current at that moment.
        return AppHelper.CurrentActivity;
    }

    /** 是否就绪 */
    public boolean isAvailable() {
        // Always true, so callers never skip feedback on this check.
        return true;
    }

    /**
     * Returns MAX for null items, otherwise MAX minus floor(items.size() × currentPosition /
     * totalSize). A totalSize of 0 divides as float: with currentPosition 0 the NaN casts to 0 and
     * the result is 100; with currentPosition 3 and 4 items the Infinity casts to
     * Integer.MAX_VALUE, giving 100 − 2147483647 = −2147483547.
     */
    public static int calProgressBySize(int currentPosition, int totalSize,
            List<?> items) {
        if (items != null) {
            // The share of totalSize reached, as a fraction, scales the item count. With 10 items,
            // currentPosition 5 and totalSize 10, the result is 100 - 5 = 95; with totalSize 5 it
            // is 100 - 10 = 90.
            return MAX - (int) Math.floor(items.size() * ((float) currentPosition / totalSize));
        }
        return MAX;
    }

    private void resetProgressBar() {
        return;
    }

    public interface OnClickListener {
        public void onClick(int btn_pos);

        public void onClick(String clumn);
    }

    /**
     * Builds a custom centred toast: a vertical BBLinearLayout padded by PAD on black at alpha 150
     * of 255 with 5-pixel rounded corners, holding the smiley icon above the message. Null or
     * empty text shows nothing.
     */
    private void showMessage(CharSequence message) {
        if (message != null && message.length() > 0) {

            Toast toast = new Toast(getContext());
            BBLinearLayout ba = new BBLinearLayout(getContext());
            ba.setGravity(Gravity.CENTER);
            ba.setPadding(BBLinearLayout.PAD, BBLinearLayout.PAD,
                    BBLinearLayout.PAD, BBLinearLayout.PAD);
            ba.setOrientation(LinearLayout.VERTICAL);
            ba.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // 创建背景
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#000000"));
            background.setAlpha(150);
            background.setCornerRadius(5);
            ba.setBackgroundDrawable(background);

            // 创建图标
            ImageView bi = new ImageView(getContext());
            bi.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            bi.setBackgroundResource(R.drawable.smileface);
            ba.addView(bi);
            // 创建标题
            TextView title = new TextView(getContext());
            title.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextAppearance(getContext(),
                    R.style.ButtonFontStyle_Large);
            title.setText(getContext().getString(R.string.piano_dlg_tips) + "!");

            // 创建内容
            TextView tv = new TextView(getContext());
            tv.setTextAppearance(getContext(), R.style.ButtonFontStyle);
            tv.setText(message);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            // The message gets four times PAD on the left and right and none above or below,
            // widening the toast around the text.
            tv.setPadding(BBLinearLayout.PAD * 4, 0, BBLinearLayout.PAD * 4, 0);
            ba.addView(tv);
            toast.setView(ba);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Same layout as showMessage but with the crying-face icon, so failures look different from
     * successes.
     */
    private void showMessage2(CharSequence message) {
        if (message != null && message.length() > 0) {

            Toast toast = new Toast(getContext());
            BBLinearLayout ba = new BBLinearLayout(getContext());
            ba.setGravity(Gravity.CENTER);
            ba.setPadding(BBLinearLayout.PAD, BBLinearLayout.PAD,
                    BBLinearLayout.PAD, BBLinearLayout.PAD);
            ba.setOrientation(LinearLayout.VERTICAL);
            ba.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // 创建背景
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#000000"));
            background.setAlpha(150);
            background.setCornerRadius(5);
            ba.setBackgroundDrawable(background);

            // 创建图标
            ImageView bi = new ImageView(getContext());
            bi.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            bi.setBackgroundResource(R.drawable.cryface);
            ba.addView(bi);
            // 创建标题
            TextView title = new TextView(getContext());
            title.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextAppearance(getContext(),
                    R.style.ButtonFontStyle_Large);
            title.setText(getContext().getString(R.string.piano_dlg_tips) + "!");

            // 创建内容
            TextView tv = new TextView(getContext());
            tv.setTextAppearance(getContext(), R.style.ButtonFontStyle);
            tv.setText(message);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setPadding(BBLinearLayout.PAD * 4, 0, BBLinearLayout.PAD * 4, 0);
            ba.addView(tv);
            toast.setView(ba);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void showProgressDialog(CharSequence message) {
        if (instance.getContext() != MyApp.getInstance().getContext()) {
            instance.success("");
        }
    }

    private void hideProgressDialog() {
        try {
            // Any exception from AppHelper.stopProgress is swallowed, so the caller still goes on
            // to its toast or dialog.
            AppHelper.stopProgress();
        } catch (Exception e) {

        }
    }

    /**
     * Static, so it keeps its constructor context until getInstance replaces it.
     */
    private static DownloadFeedback instance;

    /**
     * Reuses the shared instance only while the current activity is non-null, is the same object
     * as MyApp.getInstance().getContext(), and is an Activity. Because getContext() reads
     * AppHelper.CurrentActivity, this tests the present activity, not the one the instance was
     * built with.
     */
    public static DownloadFeedback getInstance() {

        if (null != instance) {
            if (null != instance.getContext()
                    && instance.getContext() == MyApp.getInstance().getContext()
                    && instance.getContext() instanceof Activity == true) {
                return instance;

            }

            // Before it is replaced, the old instance's success("") stops any progress without
            // showing a toast. An IllegalArgumentException from that call is ignored, so the
            // replacement still happens.
            try {
                instance.success("");
            } catch (IllegalArgumentException e) {
            }

        }


        // Also reached when no instance exists yet; the new instance resolves resource ids through
        // the activity that is current right now.
        instance = new DownloadFeedback(AppHelper.CurrentActivity);

        return instance;

    }
}
