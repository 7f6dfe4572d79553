/*
 * Shows a withdrawable amount at once from the cached account property, then refreshes it from the
 * info request, which can also fill in the payee name, the account and a tips text. apply() checks
 * the three fields on the device and posts them. Both replies come back through onRequestSuccess
 * and are told apart by tag: "freshRequestTag" is the info request and any other tag is the
 * withdrawal. A successful withdrawal reloads the account property, opens the history screen and
 * closes this one.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdraws money from the balance to an Alipay account. /cash/info gives what can be withdrawn
 * and the account used last time; /cash/apply files the withdrawal, which then shows in
 * PFEnchashmentHistoryActivity.
 */
public class PFEnchashmentActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private PFHeader mHeaderLayout;
    private TextView balance;
    private TextView tips;
    private EditText amountEdit;
    private EditText nameEdit;
    private EditText accountEdit;
    private Button applyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_enchashment);
        // initViews must run before initEvents, because initEvents sets a listener on applyButton,
        // and that view is only looked up in initViews.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.enchashment_header);
        mHeaderLayout.setDefaultTitle("提现", "");
        mHeaderLayout.getmRightBtn().setText("提现记录");
        mHeaderLayout.setListener(this);

        balance = (TextView) findViewById(R.id.enchashment_balance);
        tips = (TextView) findViewById(R.id.enchashment_tips);
        amountEdit = (EditText) findViewById(R.id.enchashment_amount);
        nameEdit = (EditText) findViewById(R.id.enchashment_alipay_name);
        accountEdit = (EditText) findViewById(R.id.enchashment_alipay_account);
        applyButton = (Button) findViewById(R.id.enchashment_apply);

        // The cached value fills the screen until /cash/info answers, and that reply may then
        // replace it.
        balance.setText("可提现金额: " + PFNumberFormat.getMoney(AccountInfoManager.sharedManager().userPropertyRMB()) + "元");
    }

    @Override
    protected void initEvents() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        // The info request starts once per onCreate. Its failure is silent (see onRequestFailed),
        // so the cached balance stays on screen.
        String url = PFInterface.cashInfoUrl(AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    private void apply() {
        String amount = amountEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        String account = accountEdit.getText().toString().trim();
        // The check runs on trimmed text, so a field that holds only spaces counts as empty.
        if (TextUtils.isEmpty(amount) || TextUtils.isEmpty(name) || TextUtils.isEmpty(account)) {
            showCustomToast("请填写提现金额、支付宝姓名和账号");
            return;
        }
        float rmb;
        try {
            // The number is parsed only for this check. The trimmed text itself is what goes out
            // as "rmb", so "12.50" is sent as typed, not as 12.5.
            rmb = Float.valueOf(amount);
        } catch (NumberFormatException e) {
            showCustomToast("请输入正确的金额");
            return;
        }
        // Zero and negative amounts such as "0" or "-3" are rejected here.
        if (rmb <= 0) {
            showCustomToast("请输入正确的金额");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("rmb", amount);
            json.put("alipayName", name);
            json.put("alipayAccount", account);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body can't be built, nothing is sent and no loading dialog is shown.
            return;
        }
        // The withdrawal branch of either callback dismisses this dialog.
        showLoadingDialog("提交中,请稍后...");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.cashApplyUrl(), json.toString(), "otherRequestTag", this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Replies flagged as pre-cache are skipped, so only a real reply updates the fields or
        // closes the dialog.
        if (request.isPreCache()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                if (errorCode == 0) {
                    // The balance is replaced only when the key is present. A value that is not
                    // numeric becomes 0 through optDouble's default.
                    if (json.has("rmb")) {
                        balance.setText("可提现金额: " + PFNumberFormat.getMoney(json.optDouble("rmb", 0)) + "元");
                    }
                    // The name and account are prefilled only into empty fields, so a late reply
                    // never overwrites what the user has already typed.
                    if (TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(json.optString("alipay_name"))) {
                        nameEdit.setText(json.optString("alipay_name"));
                    }
                    if (TextUtils.isEmpty(accountEdit.getText()) && !TextUtils.isEmpty(json.optString("alipay_account"))) {
                        accountEdit.setText(json.optString("alipay_account"));
                    }
                    // An empty tips value leaves the layout's own text in place.
                    if (!TextUtils.isEmpty(json.optString("tips"))) {
                        tips.setText(json.optString("tips"));
                    }
                }
            } else {
                // Every reply without the info tag is handled as the withdrawal reply.
                dismissLoadingDialog();
                if (errorCode == 0) {
                    // The property is reloaded so that the reduced balance shows on other screens.
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    showCustomToast("提现申请已提交");
                    // The history screen opens and this one finishes, so going back from the
                    // history does not return to the filled-in form.
                    startActivity(PFEnchashmentHistoryActivity.class);
                    finish();
                } else if (errorCode != 5) {
                    // errorCode 5 (more than the balance) is shown by the request manager's dialog.
                    showCustomToast("提现失败" + "\n错误详情:" + json.optString("errorDetail"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Only a failed withdrawal is reported; a failed info request changes nothing on screen.
        if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
            dismissLoadingDialog();
            showCustomToast("提现失败，请检查网络");
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // The header's right button leads to the same history screen that a successful withdrawal
        // opens.
        startActivity(PFEnchashmentHistoryActivity.class);
    }
}
