package com.jalritec.pianolearn.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.util.MyStyle;

import stubs.billing.Billing;

/**
 * The VIP offer, shown as a dialog: the player's VIP state and what can be bought. VIP unlocks
 * every lesson and removes the ads; the ads can also be removed alone. A purchase is recorded by
 * VipKeepor.comfirmVipPaid only when the payment provider answers paid.
 */
public class VipActivity extends DialogActivity {
	/** Months of VIP per offer, as VipKeepor takes them: a negative number removes the ads only. */
	private static final int[] MONTHS = { 1, 12, -1 };
	private static final String[] OFFERS = { "开通VIP一个月", "开通VIP一年", "只去除广告" };

	private TextView state;

	public static void launch(Context context) {
		context.startActivity(new Intent(context, VipActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getApplicationContext();
		BBLinearLayout layout = new BBLinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		state = MyStyle.getTextView(ctx, 30, MyStyle.COLOR_TEXT_WHITE);
		state.setGravity(Gravity.CENTER);
		layout.addView(state);
		for (int i = 0; i < MONTHS.length; i++) {
			final int months = MONTHS[i];
			Button offer = MyStyle.getButton(ctx, 26, MyStyle.COLOR_TEXT_GRAY, R.drawable.login_bt_s);
			offer.setText(OFFERS[i]);
			offer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(months);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = AppHelper.scale2Ios_H(20);
			layout.addView(offer, params);
		}
		setContentView(layout);
		showState();
	}

	private void showState() {
		if (VipKeepor.isVipPaid(this)) {
			state.setText("你已是VIP，全部课程已解锁");
		} else if (VipKeepor.isAdsPaid(this)) {
			state.setText("已去除广告；开通VIP，解锁全部课程");
		} else {
			state.setText("开通VIP，解锁全部课程");
		}
	}

	private void buy(int months) {
		if (Billing.buyVip(months)) {
			VipKeepor.comfirmVipPaid(this, months);
			showState();
		} else {
			Toast.makeText(this, "支付未完成，未付款", Toast.LENGTH_SHORT).show();
		}
	}
}
