package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * Shows the bound phone number, masked. The platform has no unbind call: a number is replaced by
 * binding another one, so the button leads to PFBindPhoneActivity.
 */
public class PFUnbindPhoneActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener {

	private PFHeader mHeaderLayout;
	private TextView mPhoneText;
	private Button mChangeBtn;

	/**
	 * Keeps the first three and the last four characters, e.g. "13812345678" gives
	 * "138****5678". Numbers of fewer than 8 characters come back unchanged.
	 */
	public static String getHidePhoneNum(String phone) {
		if (phone == null || phone.length() < 8) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pf_unbind_phone);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.unbind_phone_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("绑定手机", "");
		mPhoneText = (TextView) findViewById(R.id.unbind_phone_number);
		mChangeBtn = (Button) findViewById(R.id.unbind_phone_change);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mChangeBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String num = AccountInfoManager.sharedManager().loginUserPhoneNum();
		if (TextUtils.isEmpty(num)) {
			mPhoneText.setText("未绑定");
		} else {
			mPhoneText.setText("已绑定 " + getHidePhoneNum(num));
		}
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, PFBindPhoneActivity.class));
		finish();
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
