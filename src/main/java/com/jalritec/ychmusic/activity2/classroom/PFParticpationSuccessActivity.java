/*
 * Confirms a paid weike sign-up and offers to share it or to open the order list. The Bean,
 * options and trade id come only from the intent that createIntent builds, and nothing is loaded.
 * Each share button passes its channel to PFShare together with the options' share link.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

/**
 * Shown after a weike sign-up has been paid. It offers sharing options.shareLink to WeChat, the
 * WeChat timeline or Weibo, and opens the user's weike orders.
 */
public class PFParticpationSuccessActivity extends BaseActivity {

    /**
     * Read from the intent under "data"; it may be null, and the description then prints an empty
     * title.
     */
    private PFClassDetailActivity.Bean mData = null;
    private PFConcertDetailActivity.OptionsBean mOptions = null;
    /**
     * Shown in the description; it is 0 when the intent lacks "trade_id".
     */
    private int tradeId = 0;

    private TextView textButton = null;
    private TextView classDes = null;
    private Button shareWechatButton = null;
    private Button shareTimelineButton = null;
    private Button shareWeiboButton = null;
    private Button backButton = null;

    /**
     * One PFShare made in onCreate serves all three share buttons.
     */
    private PFShare mPFShare = null;

    public static Intent createIntent(Context context, PFClassDetailActivity.Bean data, PFConcertDetailActivity.OptionsBean options, int tradeId) {
        Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("options", options);
        intent.putExtra("trade_id", tradeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_class_particpation_success);
        Intent intent = getIntent();
        mData = intent.getParcelableExtra("data");
        // The options must have been put under "options", as createIntent does; without them the
        // share buttons do nothing.
        mOptions = intent.getParcelableExtra("options");
        tradeId = intent.getIntExtra("trade_id", 0);

        mPFShare = new PFShare(this);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        textButton = (TextView) findViewById(R.id.class_success_orders);
        classDes = (TextView) findViewById(R.id.class_success_des);
        shareWechatButton = (Button) findViewById(R.id.class_success_share_friends);
        shareTimelineButton = (Button) findViewById(R.id.class_success_share_timeline);
        shareWeiboButton = (Button) findViewById(R.id.class_success_share_weibo);
        backButton = (Button) findViewById(R.id.class_success_back);

        // For example, a Bean titled "Piano" with trade id 57 gives
        // "你已成功报名了《Piano》（订单57），赶快分享给好友吧！".
        classDes.setText("你已成功报名了《" + (mData != null ? mData.title : "") + "》（订单" + tradeId + "），赶快分享给好友吧！");
    }

    @Override
    protected void initEvents() {
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the order list in its non-teacher form and closes this screen, so going
                // back from the list does not return here.
                startActivity(PFWeikeTradesActivity.createActivity(PFParticpationSuccessActivity.this, false));
                finish();
            }
        });
        shareWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(PFShare.ShareType.TYPE_WeChat_TALK);
            }
        });
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(PFShare.ShareType.Type_WeChat_TIMELINE);
            }
        });
        shareWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(PFShare.ShareType.Type_WeiBo);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Does nothing when the options or their link are null; only null is checked, so an empty link
     * is still handed to PFShare.
     */
    private void share(PFShare.ShareType type) {
        if (mOptions != null && mOptions.shareLink != null) {
            mPFShare.shareLinkUrl(mOptions.shareLink, type);
        }
    }
}
