/*
 * Login dialog that reads an account and password from LoginUI, checks them locally, and sends
 * them through BabyApi with itself as the callback listener. A reply with error code 0 stores the
 * returned user object, stores an empty device id, shows a success toast, syncs paid items and
 * closes; any other reply or a parse failure shows an error toast instead.
 */
package com.jalritec.pianolearn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.DialogActivity;
import com.jalritec.pianolearn.market.mode.ErrorInfo;
import com.jalritec.pianolearn.util.VerifyString;

import org.json.JSONObject;

public class LoginActivity extends DialogActivity implements
		DownloadPublication.myOnsendInfomationListener {
	EditText name;
	EditText password1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// LoginUI supplies the input fields that regist reads later.
		LoginUI rUI = new LoginUI(getApplicationContext());
		name = rUI.getInput1();
		password1 = rUI.getInput2();
		setContentView(rUI);
		rUI.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	protected void regist() {
		String n = name.getText().toString();
		String p1 = password1.getText().toString();

		if (n == null || p1 == null) {
			new AlertDialog.Builder(this).setMessage(
					R.string.piano_text_regist_incorrect_data_complete)
					.show();
		} else if (VerifyString.isNameString(n)||VerifyString.isEmailString(n)) {
			// The account must pass the nickname or the email check before the password is
			// checked; each failed check shows its own dialog.
			if (VerifyString.isCodeString(p1)) {					
				// The reply arrives in onSendSuccess or in the empty failure callbacks below,
				// which leave the dialog open without any message.
				BabyApi.getInstance(this).excuteUserLogin(
							name.getText().toString(),
							password1.getText().toString(),
							LoginActivity.this);
				
			} else {
				new AlertDialog.Builder(this).setMessage(
						R.string.piano_text_regist_incorrect_password).show();
			}

		} else {
			new AlertDialog.Builder(this).setMessage(
					R.string.piano_text_regist_incorrect_nickname).show();
		}
	}

	@Override
	public void onNetWorksError() {

	}

	@Override
	public void onSendFaild(Object result) {

	}

	@Override
	public void onFinaly() {

	}

	@Override
	public void onSendSuccess(Object result) {
		try {
			ErrorInfo<Long> errorInfo = ((Response) result)
					.asDataView(ErrorInfo.class);
			JSONObject jsonObject = ((Response) result).asJSONObject();
			if ((errorInfo != null) && errorInfo.getErrorCode() == 0) {
				UserInfoKeeper.setUser(this,
						jsonObject.optJSONObject("user"));
				UserInfoKeeper.setUserMac(this, "");
				Toast.makeText(this,
						getString(R.string.piano_text_regist_success, 8000l), Toast.LENGTH_SHORT).show();
				VipKeepor.synAllPaid(this);
				finish();
			} else {
				ErrorInfo.Toast(LoginActivity.this, errorInfo);
			}
		} catch (Exception e) {
			// A non-Response result or unparsable reply lands here and shows the generic error
			// toast by passing null.
			e.printStackTrace();
			ErrorInfo.Toast(LoginActivity.this, null);
		}
	}
}
