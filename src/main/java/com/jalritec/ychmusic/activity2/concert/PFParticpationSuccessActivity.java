/*
 * Confirmation screen shown after the user signs up for a concert. createIntent packs the concert,
 * its options and the trade id into the intent, and onCreate reads them back before building the
 * views. The text button opens the trade details for that id and closes this screen. The share
 * buttons send options.shareLink to the WeChat chat, WeChat timeline or Weibo targets through one
 * PFShare instance.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFParticpationSuccessActivity extends BaseActivity
{
	private PFConcertDetailActivity.Bean									mData					= null;
	private PFConcertDetailActivity.OptionsBean 							mOptions				= null;

	private TextView							textButton				= null;
	private TextView							concertDes 				= null;
	private ImageButton 						shareWechatButton 		= null;
	private ImageButton 						shareTimelineButton 	= null;
	private ImageButton 						shareWeiboButton 		= null;
	private Button 								backButton		 		= null;

	/**
	 * Stays 0 when the intent has no "trade_id" extra.
	 */
	private int									concertTradeId				= 0;

	private PFShare								mPFShare 				= null;

	/**
	 * The extra keys "data", "options" and "trade_id" must match the ones read in onCreate.
	 */
	public static Intent createIntent(Context context, PFConcertDetailActivity.Bean data, PFConcertDetailActivity.OptionsBean options, int mConcertTradeId) {
		Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("options", options);
		intent.putExtra("trade_id", mConcertTradeId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concert_success);
		Intent intent = getIntent();
		mData = (PFConcertDetailActivity.Bean) intent.getParcelableExtra("data");
		mOptions = (PFConcertDetailActivity.OptionsBean) intent.getParcelableExtra("options");
		concertTradeId = intent.getIntExtra("trade_id", 0);


		// Both the share helper and mData have to be set before initViews, which uses mData.title
		// and sets up the listeners that use mPFShare.
		mPFShare = new PFShare(this);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews()
	{
		textButton = (TextView) findViewById(R.id.text_button);
		concertDes = (TextView)findViewById(R.id.concert_des);

		shareWechatButton = (ImageButton) findViewById(R.id.share_friends);
		shareTimelineButton = (ImageButton) findViewById(R.id.share_timeline);
		shareWeiboButton = (ImageButton) findViewById(R.id.share_weibo);

		backButton = (Button) findViewById(R.id.back_button);
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(PFConcertTradeDetailsActivity.createActivity(PFParticpationSuccessActivity.this, concertTradeId));
				// This screen finishes after opening the trade details, so pressing back from
				// there does not return here.
				finish();
			}
		});
		// Requires the "data" extra, because a missing bean makes mData null and this line throws.
		concertDes.setText("你已成功报名了《" + mData.title + "》，赶快分享给好友，越多人参加价格越优惠哦！");
		shareWechatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToWechat();
			}
		});
		shareTimelineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToTimeline();
			}
		});
		shareWeiboButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToWeibo();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initEvents()
	{
	}

	private void shareToWechat() {
		// Each share method sends the same link and differs only in the ShareType target. All of
		// them need the "options" extra to be present.
		this.mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.TYPE_WeChat_TALK);
	}
	private void shareToTimeline() {
		this.mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.Type_WeChat_TIMELINE);
	}
	private void shareToWeibo() {
		this.mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.Type_WeiBo);
	}
}
