/*
 * Two buttons drive two tagged requests: 发送 asks /phone/checkcode for an SMS code, and 绑定 posts
 * number and code. Both actions first run validatePhone, which sets mPhone. Sending a code also
 * starts a 60-second countdown through mHandler and mTick, so the button cannot be pressed again
 * at once. Both replies end in onRequestSuccess or onRequestFailed. Each of these closes the
 * loading dialog opened before the request; the request's tag decides what a success means.
 */
package com.jalritec.ychmusic.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a phone number to the logged-in account: the number gets an SMS code through
 * /phone/checkcode, then number and code are posted to /binding/phone. On success the number is
 * stored in AccountInfoManager (which announces NOTIFICATION_BIND_PHONE_SUC for a first number)
 * and the property is reloaded.
 */
public class PFBindPhoneActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	/**
	 * Request tags that onRequestSuccess compares, ignoring case, to tell the two replies apart.
	 */
	static final String checkCodeRequestTag = "checkCodeRequestTag";
	static final String bindRequestTag = "bindRequestTag";

	private PFHeader mHeaderLayout;
	private EditText mPhoneEditText;
	private EditText mCheckCodeEditText;
	private Button mBtnSend;
	private Button mBtnBind;

	/**
	 * The number that passed validatePhone last, or null after a failed check; the bind success
	 * stores this value.
	 */
	private String mPhone;

	private final Handler mHandler = new Handler();
	/**
	 * Seconds left before a new code may be asked for; getCheckCode sets it to 61.
	 */
	private int mReSendTime = 0;

	/**
	 * Counts the resend wait down once a second; the button is usable again at 0.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// The count goes down before it is shown. Starting from 61, the first run shows
			// "重发(60)", the last shows "重发(1)", and the run after that enables the button.
			mReSendTime--;
			if (mReSendTime > 0) {
				mBtnSend.setEnabled(false);
				mBtnSend.setText("重发(" + mReSendTime + ")");
				mHandler.postDelayed(this, 1000);
			} else {
				mBtnSend.setEnabled(true);
				mBtnSend.setText("重    发");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_bind_phone);
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		// Stops a pending tick, so it does not touch the button after the screen is gone.
		mHandler.removeCallbacks(mTick);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.bind_phone_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("绑定手机", "");
		mPhoneEditText = (EditText) findViewById(R.id.bind_phone_input);
		mCheckCodeEditText = (EditText) findViewById(R.id.bind_phone_code);
		mBtnSend = (Button) findViewById(R.id.bind_phone_send);
		mBtnBind = (Button) findViewById(R.id.bind_phone_submit);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mBtnSend.setOnClickListener(this);
		mBtnBind.setOnClickListener(this);
	}

	/**
	 * The same rule as phone registration: 11 digits, or '+' and at least three digits.
	 */
	private boolean validatePhone() {
		// Cleared first, so a failed check never leaves an older number in mPhone.
		mPhone = null;
		String phoneString = mPhoneEditText.getText().toString().trim();
		if (TextUtils.isEmpty(phoneString)) {
			showCustomToast("请输入手机号码");
			mPhoneEditText.requestFocus();
			return false;
		}
		// Pattern.matches must match the whole input. "12345678901" passes, "+8612" passes, and a
		// 10-digit number or one with spaces inside fails.
		if (!Pattern.matches("(\\d{11})|(\\+\\d{3,})", phoneString)) {
			showCustomToast("手机号不正确");
			mPhoneEditText.requestFocus();
			return false;
		}
		mPhone = phoneString;
		return true;
	}

	private void getCheckCode() {
		if (!validatePhone()) {
			return;
		}
		showLoadingDialog("加载中");
		String url = PFInterface.checkCodeUrl(mPhone);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false,
				checkCodeRequestTag, 0, this));
		// The countdown starts when the request is sent, whatever the reply is.
		mReSendTime = 61;
		// Removing any queued tick first keeps a second press from running two countdowns at once.
		mHandler.removeCallbacks(mTick);
		mTick.run();
	}

	private void bindPhone() {
		if (!validatePhone()) {
			return;
		}
		String checkCode = mCheckCodeEditText.getText().toString().trim();
		// The number is checked before the code, so an empty number is reported first.
		if (TextUtils.isEmpty(checkCode)) {
			showCustomToast("请输入验证码");
			mCheckCodeEditText.requestFocus();
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("phone", mPhone);
			json.put("checkCode", checkCode);
			showLoadingDialog("正在绑定");
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					PFInterface.bindingPhoneUrl(), json.toString(), bindRequestTag, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bind_phone_send) {
			getCheckCode();
		} else if (id == R.id.bind_phone_submit) {
			bindPhone();
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
		dismissLoadingDialog();
		try {
			JSONObject json = new JSONObject(result);
			int errorCode = json.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
					showCustomToast("验证码已发送");
				} else if (request.getTag().equalsIgnoreCase(bindRequestTag)) {
					// Stores the validated number, not the text now in the field.
					AccountInfoManager.sharedManager().saveLoginUserPhoneNum(mPhone);
					AccountInfoManager.sharedManager().reloadUserProperty();
					showCustomToast("绑定成功");
					finish();
				}
			} else if (errorCode != 5) {
				// errorCode 5 already shows errorDetail in a dialog.
				showCustomToast(json.optString("errorDetail"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparseable reply gets the same network-failure toast as a failed request.
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		dismissLoadingDialog();
		showCustomToast("网络请求失败，请稍后重试");
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
