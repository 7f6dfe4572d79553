/*
 * On creation the screen requests the user's invite code and tips. The share button sends the code
 * as plain text through a chooser, and the redeem button posts a friend's code. Both replies come
 * back through onRequestSuccess and are told apart by request tag. An error reply shows
 * errorDetail, and a failed or unparsable reply shows one generic network message.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's invite code from /invite ("code", with the reward "tips"), to share with friends,
 * and a field to redeem a friend's code through /invite/redeem. A redeemed code grants coins, so
 * the property is reloaded afterwards.
 */
public class PFInviteActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	/**
	 * These tags only tell the two replies apart in onRequestSuccess; what matters is that the
	 * values differ.
	 */
	static final String inviteRequestTag = "freshRequestTag";
	static final String redeemRequestTag = "loadRequestTag";

	private PFHeader mHeaderLayout;
	private TextView mCodeText;
	private TextView mTipsText;
	private Button mShareBtn;
	private EditText mRedeemEditText;
	private Button mRedeemBtn;

	/**
	 * mCode stays null until the invite reply arrives, and share does nothing before then.
	 */
	private String mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_invite);
		initViews();
		initEvents();
		// loadInvite runs after initViews because its reply writes to the code and tips views.
		loadInvite();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.invite_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("我的邀请", "");
		mCodeText = (TextView) findViewById(R.id.invite_code);
		mTipsText = (TextView) findViewById(R.id.invite_tips);
		mShareBtn = (Button) findViewById(R.id.invite_share);
		mRedeemEditText = (EditText) findViewById(R.id.invite_redeem_input);
		mRedeemBtn = (Button) findViewById(R.id.invite_redeem);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mShareBtn.setOnClickListener(this);
		mRedeemBtn.setOnClickListener(this);
	}

	private void loadInvite() {
		showLoadingDialog("加载中");
		String url = PFInterface.inviteUrl(AccountInfoManager.sharedManager().loginUserId());
		// The reply fills mCode and both text views.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, inviteRequestTag, 0, this));
	}

	private void redeem() {
		String code = mRedeemEditText.getText().toString().trim();
		// Empty or all-space input is rejected, and focus returns to the field.
		if (TextUtils.isEmpty(code)) {
			showCustomToast("请输入邀请码");
			mRedeemEditText.requestFocus();
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("code", code);
			// The dialog is shown only once the body has been built, so a JSON error never leaves
			// it open.
			showLoadingDialog("兑换中");
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.inviteRedeemUrl(),
					json.toString(), redeemRequestTag, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void share() {
		// Sharing does nothing before the code loads, or when the server returned an empty code.
		if (TextUtils.isEmpty(mCode)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "我的邀请码：" + mCode);
		startActivity(Intent.createChooser(intent, "分享邀请码"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.invite_share) {
			share();
		} else if (id == R.id.invite_redeem) {
			redeem();
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
		// The dialog is dismissed for both tags before the reply is parsed.
		dismissLoadingDialog();
		try {
			JSONObject json = new JSONObject(result);
			int errorCode = json.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(inviteRequestTag)) {
					mCode = json.optString("code");
					mCodeText.setText(mCode);
					mTipsText.setText(json.optString("tips"));
				} else if (request.getTag().equalsIgnoreCase(redeemRequestTag)) {
					// After a successful redeem the field is cleared, and the property is reloaded
					// so that the granted coins show.
					mRedeemEditText.setText("");
					AccountInfoManager.sharedManager().reloadUserProperty();
					showCustomToast("兑换成功");
				}
			} else if (errorCode != 5) {
				// errorCode 5 already shows errorDetail in a dialog.
				showCustomToast(json.optString("errorDetail"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that is not valid JSON is handled like a network failure and shows the
			// generic toast.
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		dismissLoadingDialog();
		// Both requests share this one message, whichever of them failed.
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
