/*
 * Runs an account login screen. It checks the typed account, posts the credentials as JSON through
 * RoboSpiceManager, then fetches the user's info. After that it either finishes with a result or
 * opens a profile-completion screen. Network replies come back through onRequestSuccess and
 * onRequestFailed and are told apart by request tag, so a successful login reply starts the info
 * request. mAccount and mPassword are filled by validation just before login reads them.
 * Child-screen results arrive in onActivityResult, which ends this screen on codes 100 or 200 and
 * also hands each result to WeiboManager when it exists.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.weibo.WeiboInterface;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is its own click, header, network and Weibo listener, so every callback below
 * lands here.
 */
public class PFLoginActivity extends BaseActivity implements
		View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface,
		WeiboInterface {

	private PFHeader mHeaderLayout;

	private Button mLoginBtn;

	private EditText mEmailEditText;

	private EditText mPwdEditText;

	/**
	 * Passed to setResult as the result code when this screen closes after a successful login or a
	 * finished child screen.
	 */
	public static final int requestCodeLogin = 10;

	/**
	 * Reset to null at the start of validateAccount and set only when the account passes.
	 */
	private String mAccount;

	private String mPassword;

	/**
	 * Compared case-insensitively against the reply's tag in onRequestSuccess to route the login
	 * reply.
	 */
	final static String loginRequestTag = "loginRequestTag";

	/**
	 * Routes the user-info reply that the login reply triggers.
	 */
	final static String infoRequestTag = "infoRequestTag";

	/***************************** ACTIVITY ******************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// WeiboManager is set up before the Weibo button is wired, because that button's handler
		// calls auth on the same singleton.
		WeiboManager.getInstance().init(this, this, "WEIBO_APP_KEY",
				"http://www.login.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write",
				this);
		Button btnWeiboLogin = (Button) findViewById(R.id.weiboLoginBtn);
		btnWeiboLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WeiboManager.getInstance().auth();
			}
		});
		// initViews must run first: initEvents uses mHeaderLayout and mLoginBtn, which are only
		// assigned there.
		initViews();
		initEvents();
	}

	/********************************************
	 * Configuration
	 ********************************************/
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
		// Hides the header's right button, whose click would open registration through
		// onRightClicked.
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("昵称邮箱登录", "subtitlebsubtitle");

		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
		mEmailEditText = (EditText) findViewById(R.id.input_email);
		mPwdEditText = (EditText) findViewById(R.id.input_pwd);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	/*************************************************************
	 * Validation
	 *************************************************************/

	private boolean matchEmail(String email) {
		String pattern = "\\w[\\w.-]*@[\\w.-]+\\.\\w+";
		Pattern pat = Pattern.compile(pattern);
		return pat.matcher(email).matches();
	}

	private boolean matchPhone(String phone) {
		// Accepts exactly eleven digits, or a plus sign followed by three or more digits; "12345"
		// fails both.
		String pattern = "(\\d{11})|(\\+\\d{3,})";
		Pattern pat = Pattern.compile(pattern);
		return pat.matcher(phone).matches();
	}

	private boolean isNull(EditText editText) {
		String content = editText.getText().toString().trim();
		// Because of trim, input that is only whitespace counts as empty.
		if (content == null || content.length() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true for any non-empty account that is not rejected by the phone branch, and stores
	 * it in mAccount.
	 */
	private boolean validateAccount() {
		boolean pass = false;
		mAccount = null;
		if (isNull(mEmailEditText)) {
			this.showCustomToast("请输入用户名或登录邮箱");
			mEmailEditText.requestFocus();
		} else {
			String account = mEmailEditText.getText().toString().trim();
			if (matchEmail(account)) {
				pass = true;
				mAccount = account;
			} else if (matchPhone(account)) {
				if (account.length() < 3) {
					this.showCustomToast("账号格式不正确");
					mEmailEditText.requestFocus();
				} else {
					String pattern = "(\\d{3,})|(\\+\\d{3,})";
					Pattern pat = Pattern.compile(pattern);
					if (pat.matcher(account).matches()) {
						pass = true;
						mAccount = account;
					} else {
						this.showCustomToast("账号格式不正确");
						mEmailEditText.requestFocus();
					}
				}
			} else {
				// Input that is neither an email nor phone-shaped, for example "alice", is
				// accepted unchanged.
				pass = true;
				mAccount = account;
			}
		}
		return pass;
	}

	/**
	 * Always returns true: the password is trimmed and stored even when empty.
	 */
	private boolean validatePwd() {
		mPassword = null;
		String password = mPwdEditText.getText().toString().trim();
		mPassword = password;
		return true;
	}

	private void login() {
		// The && short-circuits, so the password is read only after the account passes.
		if (validateAccount() && validatePwd()) {
			// The started check only writes a log line; the request is sent either way.
			if (!RoboSpiceManager.spiceManager.isStarted()) {
				Log.i("RoboSpicePost", "Not Started");
			} else {
				Log.i("RoboSpicePost", "Started");
			}
			loginWithAccount(mAccount, mPassword);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login_activity_main:
			login();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftClicked() {
		// Clears the stored account and closes without setting a result.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
		finish();
	}

	@Override
	public void onRightClicked() {
		Intent intent = new Intent(getApplicationContext(),
				PFRegisterActivity.class);
		startActivityForResult(intent, PFRegisterActivity.requestCodeRegister);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The check uses only the result code, whatever the requestCode, so either child screen
		// ending with 100 or 200 closes this one too.
		if (resultCode == 100) {
			setResult(requestCodeLogin);
			finish();
		} else if (resultCode == 200) {
			setResult(requestCodeLogin);
			finish();
		}

		// The Weibo auth flow returns through this callback as well, so every result is passed on
		// to it.
		if (WeiboManager.getInstance() != null)
		{
			WeiboManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	/***************************** ACTIVITY ******************************/

	public void toCompleteActivity() {
		Intent intent = new Intent(this, PFCompleteInfoActivity.class);
		// Request code 200 marks the profile-completion screen.
		startActivityForResult(intent, 200);
	}

	/****************************************************************
	 * load
	 ****************************************************************/
	public void loginWithAccount(String account, String password) {
		showLoadingDialog("正在登录");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String url = PFInterface.loginAccountUrl();
			JSONObject body = new JSONObject();
			body.put("account", account);
			body.put("password", password);
			this.putNetworkTask(RoboSpiceManager.getInstance()
					.startPostRequest(this, url, body.toString(),
							loginRequestTag, this));
		} catch (Exception e) {

		}
	}

	public void loadUserInfoWithLogined(int userID) {
		showLoadingDialog("正在登录");
		try {
			String url = PFInterface.userInfoUrl(userID);
			this.putNetworkTask(RoboSpiceManager.getInstance()
					.startGetRequest(this, url, false, infoRequestTag, 0, this));
		} catch (Exception e) {

		}
	}

	/*****************************************************************
	 * RoboSpiceInterface
	 *****************************************************************/

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			String content, String url) {
		// Posted to the UI thread so the dialog can be dismissed whichever thread delivers the
		// reply.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});

		try {
			JSONObject jo = new JSONObject(content);
			// optInt yields 0 when the key is missing, so a reply without errorCode is handled as
			// a success.
			int errorCode = jo.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(loginRequestTag)) {
					// The login reply is saved first, so loginUserId can read the new id for the
					// chained info request.
					AccountInfoManager.sharedManager().saveAccountInfoWithLogin(
							jo);
					int user_id = AccountInfoManager.sharedManager()
							.loginUserId();
					this.loadUserInfoWithLogined(user_id);
					Intent loginIntent = new Intent("NOTIFICATION_USER_LOG_IN");
					this.sendBroadcast(loginIntent);
				} else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
					AccountInfoManager.sharedManager()
							.saveAccountInfoWithLoadedUserInfo(jo);
					// Reloads the user properties after the loaded info is saved, then broadcasts
					// NOTIFICATION_PROPERTY_SUC.
					AccountInfoManager.sharedManager().reloadUserProperty();

					Intent propertyIntent = new Intent("NOTIFICATION_PROPERTY_SUC");
					this.sendBroadcast(propertyIntent);

					int check_uid = AccountInfoManager.sharedManager()
							.loginUserPortrait();
					// Users without a portrait still have to complete their profile
					if (check_uid > 0) {
						// Finishes with requestCodeLogin, the same result code onActivityResult
						// sets.
						setResult(requestCodeLogin);
						finish();
					} else {
						this.toCompleteActivity();
					}
				}
			} else if (errorCode == 5) {

			} else {
				// Any error code other than 0 or 5 shows the same failure toast as a network
				// error.
				this.onRequestFailed(request, url);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			// An unparsable body is reported the same way.
			this.onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// Called both by the network layer and directly from onRequestSuccess for rejected or
		// unparsable replies.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}
		});

	}

	@Override
	public void onUserAPIInfoGet() {
		// Only logs the Weibo nickname, gender and picture URL; no login request is made with them
		// here.
		String weiboId = WeiboManager.getInstance().getWeiboNickname();
		String weiboGender = WeiboManager.getInstance().getWeiboGender();
		String weiboUrl = WeiboManager.getInstance().getWeiboPicUrl();
		Log.i("WeiboManager", "name = " + weiboId + ", gender = " + weiboGender + ", picUrl = " + weiboUrl);
	}

	@Override
	public void onUserAPIInfoFailed() {

	}

}
