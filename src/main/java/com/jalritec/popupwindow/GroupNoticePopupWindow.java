/*
 * Popup that shows the current notice of one group. The constructor starts a GET request for the
 * group. On success, onRequestSuccess stores any notice it contains, then refreshes the views on
 * the UI thread through freshNotice. It also tells the listener when a notice arrives while the
 * popup is hidden. Tapping the shown notice opens its link in WebViewActivity.
 */
package com.jalritec.popupwindow;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticePopupWindow extends BasePopupWindow implements RoboSpiceInterface{
    private int gid;
    private final static String TAG = "GroupNoticePopupWindow";

    private View no_noticeView;
    private View has_noticeView;
    private InstrumentedDraweeView draweeView;
    private EmojiTextView title;
    private EmojiTextView content;

    /**
     * Null until a successful response carries a notice; a later response without one keeps the
     * previous value.
     */
    private PFGroupInfoActivity.NoticeBean noticeBean;
    private PFGroupInfoActivity.InfoBean infoBean;

    public interface GroupNoticeListener {
        void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean noticeBean);

        void onNoticeReaded(PFGroupInfoActivity.NoticeBean noticeBean);
    }

    private GroupNoticeListener listener;
    private BaseActivity activity;

    /**
     * The request starts during construction, so the listener may still be unset when the response
     * arrives, and it is then skipped.
     */
    public GroupNoticePopupWindow(BaseActivity activity, int gid) {
        super(LayoutInflater.from(activity).inflate(R.layout.layout_notice_popup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.gid = gid;
        loadNoticeInfo(this.gid);
        this.setOutsideTouchable(false);
    }

    @Override
    public void init() {

    }

    @Override
    public void initViews() {
        no_noticeView = findViewById(R.id.no_notice);
        has_noticeView = findViewById(R.id.has_notice);
        draweeView = (InstrumentedDraweeView) findViewById(R.id.icon);
        title = (EmojiTextView) findViewById(R.id.title);
        content = (EmojiTextView) findViewById(R.id.content);

        freshNotice();
    }

    @Override
    public void initEvents() {
        // Does nothing when there is no notice or its link is empty; FLAG_ACTIVITY_NEW_TASK is
        // added to the intent before it starts.
        has_noticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(noticeBean != null && !TextUtils.isEmpty(noticeBean.link)) {
                    Intent intent = WebViewActivity.createActivity(activity, noticeBean.link);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });
    }

    private void freshNotice() {
        // Reads the field once, so the checks and the view updates below all use the same object.
        PFGroupInfoActivity.NoticeBean noticeBean = this.noticeBean;
        if(noticeBean != null) {
            no_noticeView.setVisibility(View.GONE);
            has_noticeView.setVisibility(View.VISIBLE);

            // An empty title or content leaves the text the view already has.
            if(!TextUtils.isEmpty(noticeBean.title))title.setText(noticeBean.title);
            if(!TextUtils.isEmpty(noticeBean.content))content.setText(noticeBean.content);

            InstrumentedDraweeView simpleDraweeView = draweeView;
            // The dimension is truncated to whole pixels, so 48.6 px becomes 48, and a square
            // 48×48 size is requested.
            int sz = (int) simpleDraweeView.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);

            String url = PFInterface.imageAttachmentUrl(noticeBean.img, new PFInterface.Size(sz, sz));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .build();
            // Passing the old controller lets Fresco reuse it, and the view's own listener stays
            // attached to the new request.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(simpleDraweeView.getController())
                    .setControllerListener(simpleDraweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();

            simpleDraweeView.setController(controller);
        } else {
            no_noticeView.setVisibility(View.VISIBLE);
            has_noticeView.setVisibility(View.GONE);
        }
    }

    public void loadNoticeInfo(int gid) {
        String url = PFInterface.groupUrl(gid);
        // The tag "freshRequestTag" is what onRequestSuccess checks before it parses a notice.
        RoboSpiceManager.getInstance().startGetRequest(null, url, false, "freshRequestTag", 0, this);
    }

    public void setListener(GroupNoticeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String message, String url) {
        Log.i(TAG, message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // getInt throws JSONException when errorCode is missing, which leads to the same
            // failure path as a nonzero code.
            if(jsonObject.getInt("errorCode") == 0) {
                Gson gson = new Gson();
                if(roboSpiceInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    if(!jsonObject.isNull("notice")) {
                        noticeBean = gson.fromJson(jsonObject.optJSONObject("notice").toString(), PFGroupInfoActivity.NoticeBean.class);
                    }
                }
                // runOnUiThread runs the refresh at once if already on the UI thread, and
                // otherwise posts it there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        freshNotice();
                        if(listener != null) {
                            // The listener is told only while the popup is hidden, and it may get
                            // a null notice when the group has none.
                            if(!isShowing()) {
                                listener.onNewNoticeLoaded(noticeBean);
                            }
                        }
                    }
                });
            } else {
                onRequestFailed(roboSpiceInstance, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(roboSpiceInstance, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String url) {
        // Failures are only logged; the views keep whatever they showed before.
        Log.i(TAG, url);
    }
}
