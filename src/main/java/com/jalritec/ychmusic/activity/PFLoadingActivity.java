package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * The platform's splash: shown for a moment, then MainActivity opens and this screen closes.
 */
public class PFLoadingActivity extends BaseActivity {

	private static final long SHOW_MS = 1500;

	private Handler mHandler = new Handler();

	private Runnable mOpenMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(PFLoadingActivity.this, MainActivity.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_loading);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
		mHandler.postDelayed(mOpenMain, SHOW_MS);
	}

	@Override
	protected void onDestroy() {
		// left early (back key): MainActivity is not opened after all
		mHandler.removeCallbacks(mOpenMain);
		super.onDestroy();
	}
}
