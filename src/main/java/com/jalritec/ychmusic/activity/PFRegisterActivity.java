/*
 * Registers a new account by email: the form is checked, a JSON POST creates the account, and on
 * success the login is saved, a login broadcast is sent and the full profile is fetched with a
 * second request. The two requests share onRequestSuccess and are told apart by their tags. Once
 * the profile is saved, the screen either finishes with result 100 or, when no portrait is set,
 * opens the complete-info screen and finishes when that returns 200.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRegisterActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {

    private PFHeader mHeaderLayout;
    private Button mLoginBtn;
    private EditText mEmailEditText;
    private EditText mPwdEditText;
    private EditText mNicknameEditText;
    private String mEmail;
    private String mPassword;
    private String mNickname;

    /**
     * The two tags let onRequestSuccess tell the registration reply from the profile reply.
     */
    static final String registerRequestTag = "registerRequestTag";
    static final String infoRequestTag = "infoRequestTag";

    /**
     * Used as this screen's result code; plus 100, giving 200, it is both the request code for the
     * complete-info screen and the result that closes this one.
     */
    public static final int requestCodeRegister = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeaderLayout.setDefaultTitle("注册", "subtitlebsubtitle");

        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
        mEmailEditText = (EditText) findViewById(R.id.input_email);
        mPwdEditText = (EditText) findViewById(R.id.input_pwd);
        mNicknameEditText = (EditText) findViewById(R.id.input_nickname);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mLoginBtn.setOnClickListener(this);
    }

    private boolean matchEmail(String email) {
        String emailPatternStr = "\\w[\\w.-]*@[\\w.-]+\\.\\w+";
        Pattern pattern = Pattern.compile(emailPatternStr);
        Matcher match = pattern.matcher(email);
        return match.matches();
    }

    /**
     * Input is trimmed first, so a field holding only spaces counts as empty.
     */
    private boolean isNull(EditText editText) {
        String text = editText.getText().toString().trim();
        boolean ret = (text == null || text.length() <= 0);
        return ret;
    }

    private boolean validateEmail() {
        boolean valid = false;
        mEmail = null;

        if (isNull(mEmailEditText)) {
            showCustomToast("请输入邮箱");
            mEmailEditText.requestFocus();
        } else {
            String email = mEmailEditText.getText().toString().trim();
            if (!matchEmail(email)) {
                showCustomToast("邮箱格式不正确");
                mEmailEditText.requestFocus();
            } else {
                valid = true;
                mEmail = email;
            }
        }

        return valid;
    }

    private boolean validateNickname() {
        boolean valid = false;
        mNickname = null;

        if (isNull(mNicknameEditText)) {
            showCustomToast("请输入用户昵称");
            mNicknameEditText.requestFocus();
        } else {
            valid = true;
            mNickname = mNicknameEditText.getText().toString().trim();
        }

        return valid;
    }

    /**
     * The trimmed password must be 4 to 16 characters inclusive, so abc fails; the trimmed value
     * is what gets sent.
     */
    private boolean validatePwd() {
        boolean valid = false;
        mPassword = null;

        String pwd = mPwdEditText.getText().toString().trim();
        if (pwd.length()<4) {
            showCustomToast("密码不能小于4位");
            mPwdEditText.requestFocus();
        } else if (pwd.length()>16) {
            showCustomToast("密码不能大于16位");
            mPwdEditText.requestFocus();
        } else {
            valid = true;
            mPassword = pwd;
        }

        return valid;
    }

    private void register() {
        // Checks run email, password, nickname and stop at the first failure, so only one toast
        // and one focus change happen per tap.
        if (!validateEmail() || !validatePwd() || !validateNickname()) {
            return;
        }
        registerWithEmail(mEmail, mNickname, mPassword);
    }

    @Override
    public void onClick(View arg0) {
        int vId = arg0.getId();
        switch (vId) {
            case R.id.button_login_activity_main:
                register();
                break;
            default:
                break;
        }

    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {
        setResult(requestCodeRegister);
        finish();
    }

    /**
     * Only the result code is compared, against 200; a match passes result 100 on and closes this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { //跳转到CompleteInfoActivity设置个人资料后返回的结果
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == PFRegisterActivity.requestCodeRegister+100) {
            setResult(requestCodeRegister);
            finish();
        }
    }

    public void toCompleteActivity() {
        Intent intent = new Intent(PFRegisterActivity.this, PFCompleteInfoActivity.class);
        startActivityForResult(intent, PFRegisterActivity.requestCodeRegister+100);
    }

    public void registerWithEmail(String email, String nickname, String pwd) {
        showLoadingDialog("正在注册,请稍后...");

        try {
            // Stored account info is cleared before the new account is requested.
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
            String requestUrl = PFInterface.registAccountUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("password", pwd);
            jsonObject.put("nickname", nickname);
            RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance().startPostRequest(PFRegisterActivity.this,
                    requestUrl, jsonObject.toString(), registerRequestTag, PFRegisterActivity.this);
            putNetworkTask(requestInstance);
        } catch (Exception e) {
            //register failed
        }
    }

    public void loadUserInfoWithLogined(int userId) {
        showLoadingDialog("正在注册,请稍后...");

        try {
            String requestUrl = PFInterface.userInfoUrl(userId);
            RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance().startGetRequest(PFRegisterActivity.this,
                    requestUrl, false, infoRequestTag, 0, PFRegisterActivity.this);
            putNetworkTask(requestInstance);
        } catch (Exception e) {
            //register failed
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, final String result, String url) {
        // The loading dialog is closed on the UI thread whatever the reply holds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });

        try {
            JSONObject jo = new JSONObject(result);
            // optInt returns 0 when errorCode is absent, so such a reply counts as success. Code 5
            // takes neither path: the dialog closes and no toast is shown.
            int errorCode = jo.optInt("errorCode");
            if(errorCode == 0) {
                // Tags are compared ignoring case. After registration the login is saved first so
                // loginUserId can supply the id for the profile request, and the broadcast is sent
                // without waiting for that request.
                if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(jo); // 先保存登录信息
                    int userId = AccountInfoManager.sharedManager().loginUserId();
                    loadUserInfoWithLogined(userId); //再读取完整的用户信息
                    Intent intent = new Intent("NOTIFICATION_USER_LOG_IN");
                    sendBroadcast(intent); //发送用户登录成功的通知

                } else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jo); // 保存完整的用户信息
                    AccountInfoManager.sharedManager().reloadUserProperty();

                    // A portrait id above 0 ends registration with result 100; otherwise this
                    // screen stays open beneath the complete-info screen until it returns.
                    int userPortrait = AccountInfoManager.sharedManager().loginUserPortrait();
                    if (userPortrait > 0) { //已经上传了头像
                        setResult(requestCodeRegister);
                        finish();
                    } else { //没有上传头像,本页面不直接finish，跳到下个页面
                        toCompleteActivity();
                    }
                }
            }
            else if(errorCode != 5){
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is handled like a network failure.
            e.printStackTrace();
            onRequestFailed(request, url);
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Closes the dialog and shows the retry toast on the UI thread; the form keeps what was
        // typed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

}
