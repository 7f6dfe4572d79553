/*
 * The screen runs a small state machine in mCallState: calling, then connected, then ended. The
 * device's callbacks act only when their call id matches mCallId, the id returned by makeCall.
 * Entering the ended state disables 挂断 and posts a finish after CLOSE_DELAY. The hang-up button
 * and the back key only ask the device to release the call; the state changes when onCallReleased
 * arrives. onDestroy drops the pending finish and detaches the listener.
 */
package com.jalritec.ychmusic.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almefen.demo.sqlite.CCPSqliteManager;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.hisun.phone.core.voice.Device;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * The outgoing voice call to a voip account (extra "VoIPInput", from the chat's call button): who
 * is called, the call's state (呼叫中 / 通话中 / 通话结束) and 挂断. The call is placed through the
 * logged-in account's IM device: it rings (呼叫中) until answered (onCallAnswered) or hung up; a
 * refused call (unknown account, no IM log-in) ends at once.
 */
public class PFCallOutActivity extends BaseActivity implements View.OnClickListener, Device.OnCallListener {

	/**
	 * Intent extra with the voip account to call; without it the call ends at once in initEvents.
	 */
	public static final String INTENT_PARAM_VOIP = "VoIPInput";

	static final int CALL_STATE_CALLING = 0;
	static final int CALL_STATE_CONNECTED = 1;
	/**
	 * Once the call has ended, no callback here changes the state again: each one checks for the
	 * ended state or needs the calling state.
	 */
	static final int CALL_STATE_ENDED = 2;

	/** How long the ended call stays on screen. */
	private static final long CLOSE_DELAY = 1000;

	private String mVoip;
	private String mCallId;
	private int mCallState = CALL_STATE_CALLING;
	private TextView mStateText;
	private Button mHangUp;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfcall_out);
		mVoip = getIntent().getStringExtra(INTENT_PARAM_VOIP);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		TextView nameText = (TextView) findViewById(R.id.pfcall_name);
		InstrumentedDraweeView portrait = (InstrumentedDraweeView) findViewById(R.id.pfcall_portrait);
		mStateText = (TextView) findViewById(R.id.pfcall_state);
		mHangUp = (Button) findViewById(R.id.pfcall_hangup);
		// The name and portrait come from the IM store, and only when there is an account to look
		// up.
		if (!TextUtils.isEmpty(mVoip)) {
			nameText.setText(CCPSqliteManager.getInstance().queryNicknameOfVoip(mVoip));
			int portraitId = CCPSqliteManager.getInstance().queryPortraitOfVoip(mVoip);
			// A portrait id of 0 or less leaves the view as laid out.
			if (portraitId > 0) {
				PFFrescoUtils.loadImageIconWithAttachmentId(portraitId + "", portrait, this);
			}
		}
	}

	@Override
	protected void initEvents() {
		mHangUp.setOnClickListener(this);
		if (TextUtils.isEmpty(mVoip)) {
			showCustomToast("呼叫失败，没有对方的号码");
			setCallState(CALL_STATE_ENDED);
		} else if (!checkeDeviceHelper()) {
			showCustomToast("呼叫失败，请登录！");
			setCallState(CALL_STATE_ENDED);
		} else {
			// The state is set before the call is placed, so that the first onCallAlerting finds
			// it still calling.
			setCallState(CALL_STATE_CALLING);
			getDeviceHelper().setOnCallListener(this);
			// mCallId stays null until makeCall returns, and callId.equals(null) is false, so
			// callbacks before then are ignored.
			mCallId = getDeviceHelper().makeCall(mVoip);
		}
	}

	@Override
	public void onCallAlerting(String callId) {
		// Only the text changes; ringing does not move the state.
		if (callId.equals(mCallId) && mCallState == CALL_STATE_CALLING) {
			mStateText.setText("呼叫中，等待对方接听...");
		}
	}

	@Override
	public void onMakeCallFailed(String callId, int reason) {
		// The ended check keeps a late failure from toasting again and posting a second finish.
		if (callId.equals(mCallId) && mCallState != CALL_STATE_ENDED) {
			showCustomToast("呼叫失败");
			setCallState(CALL_STATE_ENDED);
		}
	}

	@Override
	public void onCallReleased(String callId) {
		if (callId.equals(mCallId) && mCallState != CALL_STATE_ENDED) {
			setCallState(CALL_STATE_ENDED);
		}
	}

	/** The called party answered: the call is connected. */
	void onCallAnswered() {
		if (mCallState == CALL_STATE_CALLING) {
			setCallState(CALL_STATE_CONNECTED);
		}
	}

	int getCallState() {
		return mCallState;
	}

	/**
	 * Every state change goes through here, so the text always matches mCallState.
	 */
	private void setCallState(int state) {
		mCallState = state;
		switch (state) {
			case CALL_STATE_CALLING:
				mStateText.setText("呼叫中...");
				break;
			case CALL_STATE_CONNECTED:
				mStateText.setText("通话中");
				break;
			default:
				mStateText.setText("通话结束");
				// Disabled at the end, so a press during the closing delay does nothing.
				mHangUp.setEnabled(false);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, CLOSE_DELAY);
				break;
		}
	}

	/** Hangs up: the call ends when the device says it was released. */
	private void hangUp() {
		if (mCallState == CALL_STATE_ENDED) {
			return;
		}
		// With no call id (the call was never placed or makeCall returned none), there is nothing
		// to release, so the call ends locally.
		if (mCallId == null) {
			setCallState(CALL_STATE_ENDED);
		} else {
			// The button stays disabled while the release is pending, so a second press is not
			// sent to the device.
			mHangUp.setEnabled(false);
			getDeviceHelper().releaseCall(mCallId);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pfcall_hangup) {
			hangUp();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hangs up instead of leaving; the screen closes through the ended state.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hangUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed finish, so it does not run on a screen that is already destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if (checkeDeviceHelper()) {
			getDeviceHelper().setOnCallListener(null);
		}
		super.onDestroy();
	}
}
