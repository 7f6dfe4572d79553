/*
 * Collects a non-empty nickname and returns it by local broadcast rather than by an activity
 * result, using the action string the caller gave createActivity. The screen closes right after
 * sending, and closing it any other way sends nothing.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * Asks for a nickname when a Weibo or WeChat sign-up needs one, showing the server's tips. The
 * name goes out as a broadcast of the caller's action with "name"; the login screen keeps the
 * WeChat "code" it already has and retries with the name.
 */
public class PFResetNicknameActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener {

	/**
	 * Both keys are written in createActivity and read back in onCreate and initViews.
	 */
	private static final String INTENT_PARAM_TIPS = "tips";
	private static final String INTENT_PARAM_ACTION = "broadcastAction";

	private PFHeader mHeaderLayout;
	private TextView mTipsText;
	private EditText mNameEditText;
	private Button mSubmitBtn;
	private String mAction;

	/**
	 * The way to start this screen; without the action extra, onClick has no action to broadcast.
	 */
	public static Intent createActivity(Context context, String tips, String broadcastAction) {
		Intent intent = new Intent();
		intent.setClass(context, PFResetNicknameActivity.class);
		intent.putExtra(INTENT_PARAM_TIPS, tips);
		intent.putExtra(INTENT_PARAM_ACTION, broadcastAction);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are built, because onClick uses it.
		mAction = getIntent().getStringExtra(INTENT_PARAM_ACTION);
		setContentView(R.layout.activity_pf_reset_nickname);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.reset_nickname_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("设置昵称", "");
		mTipsText = (TextView) findViewById(R.id.reset_nickname_tips);
		mNameEditText = (EditText) findViewById(R.id.reset_nickname_input);
		mSubmitBtn = (Button) findViewById(R.id.reset_nickname_submit);
		// A missing tips extra gives null, and the TextView then shows empty text.
		mTipsText.setText(getIntent().getStringExtra(INTENT_PARAM_TIPS));
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mSubmitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = mNameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			showCustomToast("请输入用户昵称");
			mNameEditText.requestFocus();
			return;
		}
		// Only receivers registered with LocalBroadcastManager for this exact action get the name.
		Intent intent = new Intent(mAction);
		intent.putExtra("name", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	@Override
	public void onLeftClicked() {
		// Leaving by the back arrow sends no broadcast, so the caller receives no name.
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
