/*
 * Phone sign-up screen: it checks the phone, password, nickname and check-code fields, sends the
 * check-code and registration requests, and handles their responses by request tag. A registration
 * success saves the account, broadcasts a login, then loads the user's info. That info response
 * either closes the screen or opens a profile-completion screen. Static fields keep the entered
 * phone, nickname and resend countdown across activity instances. The static handler drives the
 * one-second countdown on the resend button.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPhoneRegisterActivity extends BaseActivity implements
        View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {

    private PFHeader mHeaderLayout;

    private Button mLoginBtn;
    private EditText mPhoneEditText;
    private EditText mPwdEditText;
    private EditText mNicknameEditText;
    private EditText mCheckCodeEditText;

    private CheckBox teacherCheck;

    private String mPassword;
    private String mCheckCode;

    private Button mBtnResend;

    /**
     * Shared by every instance and by ResendHandler. A value of 60 means no countdown is running;
     * 1 to 59 means a countdown is in progress. Because it is static, a recreated screen can
     * restore the disabled button.
     */
    private static int mReSendTime = 60;
    /**
     * Replaced in each initViews call. ResendHandler schedules its next tick through this field,
     * so later ticks reach the newest instance.
     */
    static Handler handler;

    /**
     * Static, so input survives into the next instance. validatePhone resets and sets it, and
     * onDestroy saves the field text into it.
     */
    private static String mPhone;
    private static String mNickname;

    /**
     * Makes the teacher screen open at most once per instance. The next result of 200 then
     * finishes registration.
     */
    private boolean mTeacherModified = false;

    static final String infoRequestTag = "infoRequestTag";
    static final String registerRequestTag = "registerRequestTag";
    static final String checkCodeRequestTag = "checkCodeRequestTag";

    /**
     * Passed to setResult as a result code, not used as a request code.
     */
    public final static int requestCodeRegister = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfphone_register);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Captures the typed phone and nickname before destruction so the next instance's
        // initViews can prefill them.
        mPhone = mPhoneEditText.getText().toString();
        mNickname = mNicknameEditText.getText().toString();
        super.onDestroy();
    }

    @Override
    protected void initViews() {

        mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeaderLayout.setDefaultTitle("注册", "subtitlebsubtitle");
        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);

        mBtnResend = (Button) findViewById(R.id.btn_register_resend);
        mPhoneEditText = (EditText) findViewById(R.id.input_email);
        mPwdEditText = (EditText) findViewById(R.id.input_pwd);
        mNicknameEditText = (EditText) findViewById(R.id.input_nickname);
        mCheckCodeEditText = (EditText) findViewById(R.id.input_verify);
        teacherCheck = (CheckBox) findViewById(R.id.has_read);
        if (!TextUtils.isEmpty(mPhone)) {
            mPhoneEditText.setText(mPhone);
        }
        if (!TextUtils.isEmpty(mNickname)) {
            mNicknameEditText.setText(mNickname);
        }

        // Binds a fresh handler to this instance's button through a weak reference. Ticks already
        // queued from an older handler still run, and they redraw that handler's button, not this
        // one.
        handler = new ResendHandler(mBtnResend);
    }

    @Override
    protected void initEvents() {

        mHeaderLayout.setListener(this);
        mLoginBtn.setOnClickListener(this);
        mBtnResend.setOnClickListener(this);

        // Restores a countdown still running from an earlier instance. For example, if mReSendTime
        // is 42, the button is disabled and shows 42. At 60 the initial label is shown instead.
        if (mReSendTime > 0 && mReSendTime < 60) {
            mBtnResend.setEnabled(false);
            mBtnResend.setText("重发(" + mReSendTime + ")");
        } else {
            mBtnResend.setText("获取验证码");
        }
    }

    private boolean matchPhone(String inputStr) {
        // The whole string must be exactly 11 digits, or a '+' followed by at least three digits.
        // So "+861" passes, while "+86" and a 10-digit string fail.
        String phoneRegex = "(\\d{11})|(\\+\\d{3,})";
        Pattern p = Pattern.compile(phoneRegex);
        Matcher m = p.matcher(inputStr);
        return m.matches();
    }

    private boolean isNull(EditText editText) {
        // Trimming first means a field of only spaces counts as empty.
        String textString = editText.getText().toString().trim();
        if (textString == null || textString.length() <= 0) {
            return true;
        }
        return false;
    }

    private boolean validatePhone() {
        // Cleared first, so a failed check leaves it null rather than holding a stale earlier
        // number.
        mPhone = null;

        boolean ret = false;
        if (isNull(mPhoneEditText)) {
            showCustomToast("请输入手机号码");
            mPhoneEditText.requestFocus();
        } else {
            String phoneString = mPhoneEditText.getText().toString().trim();
            if (matchPhone(phoneString)) {
                mPhone = phoneString;
                ret = true;
            } else {
                showCustomToast("手机号不正确");
                mPhoneEditText.requestFocus();
            }
        }

        return ret;
    }

    private boolean validateNickname() {
        mNickname = null;

        boolean ret = false;
        if (isNull(mNicknameEditText)) {
            showCustomToast("请输入用户昵称");
            mNicknameEditText.requestFocus();
        } else {
            String ns = mNicknameEditText.getText().toString().trim();
            mNickname = ns;
            ret = true;
        }

        return ret;
    }

    private boolean validatePwd() {
        mPassword = null;

        boolean ret = false;
        String pwdString = mPwdEditText.getText().toString().trim();
        // The length bounds apply after trimming and are inclusive. A 3-character password is
        // rejected; 4 and 16 characters are accepted.
        if (pwdString.length() < 4) {
            showCustomToast("密码不能小于4位");
            mPwdEditText.requestFocus();
        } else if (pwdString.length() > 16) {
            showCustomToast("密码不能大于16位");
            mPwdEditText.requestFocus();
        } else {
            mPassword = pwdString;
            ret = true;
        }

        return ret;
    }

    private boolean validateCheckCode() {
        mCheckCode = null;

        boolean ret = false;
        String ccString = mCheckCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(ccString)) {
            showCustomToast("请输入验证码");
            mCheckCodeEditText.requestFocus();
        } else {
            mCheckCode = ccString;
            ret = true;
        }

        return ret;
    }

    private void register() {
        // Short-circuit order is phone, password, nickname, check code. Only the first invalid
        // field shows a toast and takes focus, and later fields keep their previous stored values.
        if (!validatePhone() || !validatePwd() || !validateNickname()
                || !validateCheckCode()) {
            return;
        }

        registerWithPhone(mPhone, mNickname, mPassword, mCheckCode);
    }

    private void getCheckCode() {
        if (!validatePhone()) {
            return;
        }

        getCheckCodeWithPhone(mPhone);
        // Starts the countdown as soon as the request is queued, whatever the response. The first
        // tick runs immediately and lowers 60 to 59.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {

        case R.id.button_login_activity_main:
            register();
            break;

        case R.id.btn_register_resend:
            getCheckCode();
            break;
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        setResult(requestCodeRegister);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens are started with request code 200, so only the result code decides
        // what happens. On 200 with the box ticked, the teacher screen opens once; otherwise
        // registration finishes. On 500 the screen also finishes, and any other result leaves it
        // open.
        if (resultCode == 200) {

            if (isTeacherChecked() && !mTeacherModified) {
                toPFTeacherModifyActivity();
                mTeacherModified = true;
            } else {
                setResult(requestCodeRegister);
                finish();
            }
        } else if (resultCode == 500) {
            setResult(requestCodeRegister);
            finish();
        }
    }

    public void toCompleteActivity() {
        Intent intent = new Intent(this, PFCompleteInfoActivity.class);
        startActivityForResult(intent, 200);
    }

    private boolean isTeacherChecked() {
        return teacherCheck.isChecked();
    }

    public void toPFTeacherModifyActivity() {
        Intent intent = PFTeacherModifyActivity.createActivity(this, "REGIST_MODE");
        startActivityForResult(intent, 200);
    }

    public void registerWithPhone(String phone, String nickname, String pwd,
            String checkcode) {

        showLoadingDialog("正在注册,请稍后...");
        try {
            // Drops any stored login before registering, so the saved account afterwards comes
            // only from this response.
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
            String url = PFInterface.registPhoneUrl();
            JSONObject json = new JSONObject();
            json.put("phone", phone);
            json.put("password", pwd);
            json.put("nickname", nickname);
            json.put("checkCode", checkcode);
            // The tag given here is how onRequestSuccess and onRequestFailed tell this response
            // apart from the others.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                this, url, json.toString(), registerRequestTag, this));
        } catch (Exception e) {

        }
    }

    public void loadUserInfoWithLogined(int userId) {
        showLoadingDialog("正在注册,请稍后...");
        try {
            String url = PFInterface.userInfoUrl(userId);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                this, url, false, infoRequestTag, 0, this));
        } catch (Exception e) {

        }

    }

    private void getCheckCodeWithPhone(String phone) {
        showLoadingDialog("加载中");
        // The phone number is passed into the URL builder, and the request is sent as a GET with
        // the check-code tag.
        String url = PFInterface.checkCodeUrl(phone);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
            this, url, false, checkCodeRequestTag, 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, String result,
            String url) {

        // The dialog is dismissed on the UI thread whatever thread delivers the callback, and
        // before the response is parsed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });

        try {
            JSONObject json = new JSONObject(result);
            // optInt gives 0 when the key is missing, so a response without errorCode is treated
            // as success.
            int errCode = json.optInt("errorCode");
            if (errCode == 0) {
                // Registration success saves the login, reads the new user id, and requests that
                // user's info under infoRequestTag. It also broadcasts the login notification.
                // Finishing waits for the info response.
                if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(
                        json);
                    int userId = AccountInfoManager.sharedManager().loginUserId();
                    this.loadUserInfoWithLogined(userId);
                    Intent intent = new Intent("NOTIFICATION_USER_LOG_IN");
                    this.sendBroadcast(intent);
                } else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(
                        json);

                    // The portrait is read after the loaded info is saved and the properties are
                    // reloaded.
                    AccountInfoManager.sharedManager().reloadUserProperty();

                    int portraitId = AccountInfoManager.sharedManager().loginUserPortrait();
                    // A positive portrait id means the profile is already complete, so the screen
                    // returns requestCodeRegister. Otherwise the user is sent to complete their
                    // info, and that screen's result comes back through onActivityResult.
                    if (portraitId > 0) {
                        setResult(requestCodeRegister);
                        finish();
                    } else {
                        toCompleteActivity();
                    }
                } else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
                    showCustomToast("验证码已发送");
                }
            } else if (errCode != 5) {
                // error code 5 is ignored silently
                this.onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON is reported like a network failure, using the same per-tag toast.
            this.onRequestFailed(request, url);
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        // Both registration and info-loading failures show the same registration-failed message; a
        // check-code failure shows a network message.
        if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
            showCustomToast("注册失败，请稍后重试");
        } else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
            showCustomToast("注册失败，请稍后重试");
        } else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
            showCustomToast("网络请求失败，请稍后重试");
        }
    }

    /**
     * Static, so it holds no reference to the activity. It reaches the button only through the
     * weak reference and reads the static counter.
     */
    static class ResendHandler extends Handler {

        public WeakReference<Button> resendBtn;

        ResendHandler(Button btn) {
            resendBtn = new WeakReference<Button>(btn);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // May be null once the button is collected. The counter still advances, so the
            // countdown keeps time even with no visible button.
            Button mBtnResend = resendBtn.get();
            // Trace: at 2 it drops to 1 and shows 1, then the next tick sees 1, resets to 60 and
            // re-enables the button. The label counts 59 down to 1, for about 60 seconds in total.
            if (mReSendTime > 1) {
                mReSendTime--;
                if (mBtnResend != null) {
                    mBtnResend.setEnabled(false);
                    mBtnResend.setText("重发(" + mReSendTime + ")");
                }
                // Reschedules through the static field, so the next tick goes to whichever handler
                // is current.
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                mReSendTime = 60;
                if (mBtnResend != null) {
                    mBtnResend.setEnabled(true);
                    mBtnResend.setText("重    发");
                }
            }
        }
    }
}
