/*
 * Checks the three password fields on the submit click, then posts the signed-in user id, the old
 * password and the new password as one JSON body while a loading dialog shows. The reply comes
 * back to onRequestSuccess or onRequestFailed, and both of them close the dialog. Only errorCode 0
 * closes the screen; any other outcome leaves the fields filled for another try.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password: the old one and the new one (typed twice) are posted to
 * /user/changepwd.
 */
public class PFModifyPasswordActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	private PFHeader mHeaderLayout;
	private EditText mOldEditText;
	private EditText mNewEditText;
	private EditText mConfirmEditText;
	private Button mSubmitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_modify_password);
		// initViews must run before initEvents, because initEvents sets listeners on the header
		// and button that initViews looks up; in the other order those fields would still be null.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.modify_pwd_header);
		// The right header button has no use on this screen, which is why onRightClicked is empty.
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("修改密码", "");
		mOldEditText = (EditText) findViewById(R.id.modify_pwd_old);
		mNewEditText = (EditText) findViewById(R.id.modify_pwd_new);
		mConfirmEditText = (EditText) findViewById(R.id.modify_pwd_confirm);
		mSubmitBtn = (Button) findViewById(R.id.modify_pwd_submit);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mSubmitBtn.setOnClickListener(this);
	}

	/**
	 * The new password follows the registration rule: 4 to 16 characters after trimming.
	 */
	@Override
	public void onClick(View v) {
		// The checks run in order and stop at the first failure, focusing the field at fault; for
		// example, a new password "abc" with a different confirmation reports only the length.
		String oldPwd = mOldEditText.getText().toString().trim();
		String newPwd = mNewEditText.getText().toString().trim();
		String confirmPwd = mConfirmEditText.getText().toString().trim();
		// Only emptiness is checked for the old password; whether it is correct is left to the
		// server's errorCode.
		if (TextUtils.isEmpty(oldPwd)) {
			showCustomToast("请输入原密码");
			mOldEditText.requestFocus();
		} else if (newPwd.length() < 4) {
			showCustomToast("密码不能小于4位");
			mNewEditText.requestFocus();
		} else if (newPwd.length() > 16) {
			showCustomToast("密码不能大于16位");
			mNewEditText.requestFocus();
		} else if (!newPwd.equals(confirmPwd)) {
			showCustomToast("两次输入的新密码不一致");
			// The confirmation is trimmed like the new password before comparing, so "abcd " and
			// "abcd" count as equal.
			mConfirmEditText.requestFocus();
		} else {
			try {
				JSONObject json = new JSONObject();
				json.put("userId", AccountInfoManager.sharedManager().loginUserId());
				json.put("oldPassword", oldPwd);
				json.put("newPassword", newPwd);
				showLoadingDialog("提交中");
				// This activity is passed as the RoboSpiceInterface listener, so the reply arrives
				// in onRequestSuccess or onRequestFailed below.
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
						PFInterface.userModifyPasswordUrl(), json.toString(), "freshRequestTag", this));
			} catch (JSONException e) {
				// A put failure happens before showLoadingDialog, so no dialog is left open on
				// this path.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
		dismissLoadingDialog();
		try {
			JSONObject json = new JSONObject(result);
			// optInt yields 0 when "errorCode" is absent, so a reply without that key is taken as
			// success.
			int errorCode = json.optInt("errorCode");
			if (errorCode == 0) {
				showCustomToast("密码修改成功");
				finish();
			} else if (errorCode != 5) {
				// errorCode 5 already shows errorDetail in a dialog.
				showCustomToast(json.optString("errorDetail"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparsable reply is treated like a network failure and gets the same retry toast.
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
		// The back arrow leaves without submitting anything.
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
