/*
 * Drives a login screen offering phone-and-password, Sina Weibo and WeChat sign-in, plus links to
 * registration, email login and password recovery. Each login path clears stored account info and
 * posts a JSON body through RoboSpiceManager under its own tag. onRequestSuccess then dispatches
 * on that tag and the server's errorCode. A successful login saves the account and fetches the
 * user's info with a second tagged request, whose reply either finishes the screen or opens
 * profile completion. WeChat codes and chosen nicknames arrive through local broadcasts whose
 * receivers are registered in onCreate and removed in onDestroy.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.weibo.WeiboInterface;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPhoneLoginActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener,RoboSpiceInterface,WeiboInterface{

	/**
	 * Used as this screen's result code whenever it finishes after a login, and also matched as an
	 * incoming result code in onActivityResult.
	 */
	public static final int requestCodeLogin = 10;
	/**
	 * Each outgoing request carries one of these tags so onRequestSuccess can tell which call a
	 * reply answers; those comparisons are case-insensitive except the Sina login fallback check,
	 * which uses equals.
	 */
	static final String loginRequestTag = "loginRequestTag";
	static final String loginSinaRequestTag = "loginSinaRequestTag";
	static final String loginWeixinRequestTag = "loginWeixinRequestTag";
	static final String infoRequestTag = "infoRequestTag";
	static final String registerSinaRequestTag = "registerSinaRequestTag";
	private PFHeader mHeaderLayout;
	private Button mLoginBtn, mRegistBtn,mMailLoginBtn;
	private EditText mEmailEditText, mPwdEditText;
	private String mAccount, mPassword;
	private WeixinCodeReciever mWeixinCodeReciever;
	private IWXAPI mWeixinAPI;
	private WeiboNameReciever mWeiboNameReciever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfphone_login);
		
		// Passes this activity, which implements WeiboInterface, so Weibo results can reach
		// onUserAPIInfoGet and onUserAPIInfoFailed.
		WeiboManager.getInstance().init(this,this, "YOUR_WEIBO_APP_KEY", "http://www.app-site.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write",
				this);
		
		Button weiboButton = (Button)this.findViewById(R.id.weiboLoginBtn);
		weiboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading dialog stays up while authorization runs; here it is dismissed only
				// when auth() reports failure, otherwise by the Weibo callbacks or the request
				// handlers.
				showLoadingDialog("连接中");
				if (!WeiboManager.getInstance().auth()) {
					dismissLoadingDialog();
					showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
						
						@Override
						public void ensure(boolean isOK) {
							if (isOK) {
								//安装新浪微博
								Uri uri = Uri.parse("market://details?id=com.sina.weibo");  
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
								// FLAG_ACTIVITY_NEW_TASK lets the store page open in its own task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
								startActivity(Intent.createChooser(intent, "安装应用"));
							}
						}
					});
				}
			}
		});
		
		Button weixinButton = (Button)this.findViewById(R.id.weixinLoginBtn);
		weixinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithWeixin();
			}
		});
		
		initViews();
		initEvents();
		
		// Both receivers use LocalBroadcastManager, so they hear only broadcasts sent through that
		// manager in this process, not ones sent with Context.sendBroadcast.
		mWeixinCodeReciever = new WeixinCodeReciever();
		LocalBroadcastManager.getInstance(this).registerReceiver(mWeixinCodeReciever, new IntentFilter("NOTIFICATION_FRESH_WEIXIN_CODE"));
		
		mWeiboNameReciever = new WeiboNameReciever();
		LocalBroadcastManager.getInstance(this).registerReceiver(mWeiboNameReciever, new IntentFilter("NOTIFICATION_FRESH_WEIBO_CODE"));
	}
	
	@Override
	protected void onDestroy() {
	    // Removes the receivers registered in onCreate so their onReceive cannot call into this
	    // activity after it is destroyed.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mWeixinCodeReciever);
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mWeiboNameReciever);
	    super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("", "subtitlebsubtitle");
		// A color of 0 is fully transparent in ARGB.
		mHeaderLayout.setBackgroundColor(0);
		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
		mRegistBtn = (Button) findViewById(R.id.button_regist_activity_main);
		mMailLoginBtn =(Button) findViewById(R.id.mailLoginBtn);
		mEmailEditText = (EditText) findViewById(R.id.input_email);
		mPwdEditText = (EditText) findViewById(R.id.input_pwd);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
		mRegistBtn.setOnClickListener(this);
		mMailLoginBtn.setOnClickListener(this);
	}

	/**
	 * Accepts exactly 11 digits, or a plus sign followed by at least three digits; for example
	 * 13800138000 and +861 match, while 1380013800 (10 digits) and 86-1 do not.
	 */
	private boolean matchPhone(String account) {
		Pattern p = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
		Matcher m = p.matcher(account);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isNull(EditText etext) {
		String text = etext.getText().toString().trim();
		if (text == null || text.length() <= 0)
			return true;
		return false;
	}

	/**
	 * mAccount is reset to null first and set only on success, so a failed check never leaves an
	 * earlier value for login(). Example: 13800138000 passes matchPhone, is longer than 3
	 * characters and matches the second pattern, so it is stored.
	 */
	private boolean validatePhone() {
		mAccount = null;
		if (isNull(mEmailEditText)) {
			showCustomToast("请输入手机号码");
			mEmailEditText.requestFocus();
			return false;
		} else {
			String account = mEmailEditText.getText().toString().trim();

			if (matchPhone(account)) {
				if (account.length() < 3) {
					showCustomToast("手机格式不正确");
					mEmailEditText.requestFocus();
					return false;
				} else {
					String format = "(\\d{3,})|(\\+\\d{3,})";
					Pattern p = Pattern.compile(format);
					Matcher m = p.matcher(account);
					if (m.matches()) {
						mAccount = account;
						return true;
					} else {
						showCustomToast("手机格式不正确");
						mEmailEditText.requestFocus();
						return false;
					}
				}
			} else {
				showCustomToast("手机格式不正确");
				mEmailEditText.requestFocus();
				return false;
			}
		}

	}

	/**
	 * Trims the password and fails without any toast when it is empty, so login() then does
	 * nothing visible.
	 */
	private boolean validatePwd() {
		mPassword = null;
		String pwd = mPwdEditText.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			return false;
		} else {
			mPassword = pwd;
			return true;
		}
	}

	private void login() {
		// Short-circuit evaluation means the password is read only after the phone number has
		// passed.
		if (validatePhone() && validatePwd()) {
			
			// Only logs whether the shared spice manager has started; the login request is sent
			// either way.
			if(!RoboSpiceManager.spiceManager.isStarted()){
				Log.i("RoboSpicePost", "Not Started");
			}else{
				Log.i("RoboSpicePost", "Started");
			}
			loginWithPhone(mAccount, mPassword);
		}
	}

	private void regist() {
		// With phone_force set to true, the phone registration screen is the one opened.
		boolean phone_force = true;
		if (!phone_force) {
			Intent intent = new Intent(getApplicationContext(),
					PFRegisterActivity.class);
			startActivityForResult(intent, PFRegisterActivity.requestCodeRegister);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					PFPhoneRegisterActivity.class);
			startActivityForResult(intent, PFPhoneRegisterActivity.requestCodeRegister);
		}
	}
	
	private void loginWithAccount(){
		Intent intent = new Intent(getApplicationContext(),
				PFLoginActivity.class);
		startActivityForResult(intent, PFLoginActivity.requestCodeLogin);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login_activity_main:
			login();
			break;
		case R.id.button_regist_activity_main:
			regist();
			break;
		case R.id.mailLoginBtn:
			loginWithAccount();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
	}
	
	@Override
	public void onBackPressed() {		
		// Backing out clears any stored account and announces the cancelled login through
		// Context.sendBroadcast, which receivers registered with LocalBroadcastManager do not get.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
		Intent intent = new Intent("NOTIFICATION_USER_LOG_IN_CANCEL");
		this.sendBroadcast(intent);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 100, 200 and 10 from a child screen are treated alike: this screen finishes
		// with requestCodeLogin as its own result.
		if (resultCode == 100) {
				setResult(requestCodeLogin);
				finish();
		}else if(resultCode == 200){
			setResult(requestCodeLogin);
			finish();
		}else if(resultCode == 10){
				setResult(requestCodeLogin);
				finish();
		}
		// Forwarding happens for every result, even after finish() above, because finish() does
		// not end this method.
		if(WeiboManager.getInstance()!=null){
			WeiboManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void toCompleteActivity(){
		Intent intent = new Intent(this,
				PFCompleteInfoActivity.class);
		// Uses request code 200; if the completion screen returns result code 200,
		// onActivityResult finishes this screen.
		startActivityForResult(intent, 200);
	}
	
	/**
	 * The Weibo user id goes in the sinaToken field. A nonzero errorCode other than 5, 12 or 120
	 * on this request makes onRequestSuccess fall back to registerWithSinaUserId.
	 */
	public void loginWithSinaUserId(String wbUserId){
		showLoadingDialog("正在登录");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String requestUrl = PFInterface.loginSinaUrl();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sinaToken", wbUserId);
			
			RoboSpiceInstance instance = RoboSpiceManager.getInstance()
					.startPostRequest(this, requestUrl, jsonObject.toString(),
					loginSinaRequestTag, this);
			putNetworkTask(instance);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Error code 5 on this request opens the nickname screen with the server's errorDetail. That
	 * screen is given the action WeiboNameReciever listens for, and the receiver calls this method
	 * again with the broadcast name.
	 */
	public void registerWithSinaUserId(String wbUserId,String nickname){
		showLoadingDialog("正在登录");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String requestUrl = PFInterface.registSinaUrl();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sinaToken", wbUserId);
			jsonObject.put("nickname", nickname);
			
			RoboSpiceInstance instance = RoboSpiceManager.getInstance()
					.startPostRequest(this, requestUrl, jsonObject.toString(),
					registerSinaRequestTag, this);
			putNetworkTask(instance);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the WeChat API once and reuses it. When WeChat is missing, the store prompt is shown
	 * instead; otherwise an authorization request with the userinfo scope is sent, and the loading
	 * dialog appears only if sendReq accepted it.
	 */
	private void loginWithWeixin() {
		if(mWeixinAPI == null){
			mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		}
		if (!mWeixinAPI.isWXAppInstalled()) {
			dismissLoadingDialog();
			showAlertDialog("提示", "在你的设备中没有找到微信，请确认安装", new OnEnsureListener() {
				
				@Override
				public void ensure(boolean isOK) {
					if (isOK) {
						//安装微信
						Uri uri = Uri.parse("market://details?id=com.tencent.mm");  
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						startActivity(Intent.createChooser(intent, "安装应用"));
					}
				}
			});
		}else{
			mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");

			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "WEIXIN_STATE";
			if (mWeixinAPI.sendReq(req)) {
				showLoadingDialog("加载中");
			} else {
				showCustomToast("登录异常");
			}
		}
	}

	/**
	 * Posts the authorization code to the WeChat registration URL, adding a nickname only when one
	 * is known. A reply with error 14 opens the nickname screen, and error 13 shows the server's
	 * message.
	 */
	public void loginWithWeixinCode(String weixinCode,String weixinName) {
		showLoadingDialog("正在登录");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String requestUrl = PFInterface.registWeixinUrl();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", weixinCode);
			jsonObject.put("appId", "YOUR_WEIXIN_APP_ID");
			if (weixinName != null) {
				jsonObject.put("nickname", weixinName);
			}
			
			RoboSpiceInstance instance = RoboSpiceManager.getInstance()
					.startPostRequest(this, requestUrl, jsonObject.toString(),
					loginWeixinRequestTag, this);
			putNetworkTask(instance);
		} catch (Exception e) {
		}
	}

	public void loginWithPhone(String phone, String password) {
		showLoadingDialog("正在登录");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String requestUrl = PFInterface.loginPhoneUrl();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			jsonObject.put("password", password);
			
			RoboSpiceInstance instance = RoboSpiceManager.getInstance()
					.startPostRequest(this, requestUrl, jsonObject.toString(),
					loginRequestTag, this);
			putNetworkTask(instance);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Second step after any successful login: fetches the user's info by id. The reply, tagged
	 * infoRequestTag, decides whether this screen finishes or opens the profile completion screen.
	 */
	public void loadUserInfoWithLogined(int userID) {
		showLoadingDialog("正在登录");
		try {
			String requestUrl = PFInterface.userInfoUrl(userID);
			
			RoboSpiceInstance instance = RoboSpiceManager.getInstance()
					.startGetRequest(this, requestUrl, false,
					infoRequestTag,0, this);
			putNetworkTask(instance);
		} catch (Exception e) {
		}
	}
	
	public void showSinaNicknameInputAlert(String tips){
		startActivity(PFResetNicknameActivity.createActivity(this, tips, "NOTIFICATION_FRESH_WEIBO_CODE"));
	}
	
	public void showWeixinNicknameInputAlert(String tips){
		startActivity(PFResetNicknameActivity.createActivity(this, tips, "NOTIFICATION_FRESH_WEIXIN_CODE"));
	}
	
	/**
	 * The fields persist between broadcasts, so a broadcast carrying only a name reuses the code
	 * from an earlier one. A login is attempted on every broadcast, even when no code has arrived
	 * yet and weixinCode is still null.
	 */
	public class WeixinCodeReciever extends BroadcastReceiver{
		
		public String weixinCode,weixinName;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("code")) {
				weixinCode = intent.getStringExtra("code");
			}
			if(intent.hasExtra("name")){
				weixinName = intent.getStringExtra("name");
			}
			loginWithWeixinCode(weixinCode,weixinName);
		}
	}
	
	/**
	 * Ignores broadcasts without a name; otherwise registers the stored Weibo id under the chosen
	 * nickname.
	 */
	public class WeiboNameReciever extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("name")){
				String nickName= intent.getStringExtra("name");
				registerWithSinaUserId(WeiboManager.getInstance().getWeiboId(),nickName);
			}
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String baseUrl) {
		// Every reply dismisses the loading dialog on the UI thread first; loadUserInfoWithLogined
		// may show it again for the follow-up request.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		
		try {
			JSONObject jsonObj =new JSONObject(result);
			
			// optInt returns 0 when errorCode is absent, so a reply without that field is handled
			// as a success.
			int errorCode = jsonObj.optInt("errorCode");
			if (errorCode == 0) {
				// For example, a phone login reply with errorCode 0 saves the account, reads its
				// user id, starts the info request and broadcasts NOTIFICATION_USER_LOG_IN.
				if (request.getTag().equalsIgnoreCase(loginRequestTag)|| request.getTag().equalsIgnoreCase(loginSinaRequestTag)||request.getTag().equalsIgnoreCase(registerSinaRequestTag)||request.getTag().equalsIgnoreCase(loginWeixinRequestTag)) {
					AccountInfoManager.sharedManager().saveAccountInfoWithLogin(jsonObj);
					int userId = AccountInfoManager.sharedManager().loginUserId();
					loadUserInfoWithLogined(userId);

					Intent cintent_user_login = new Intent("NOTIFICATION_USER_LOG_IN");
					this.sendBroadcast(cintent_user_login);
				}else if(request.getTag().equalsIgnoreCase(infoRequestTag)){
					AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jsonObj);
					AccountInfoManager.sharedManager().reloadUserProperty();
					Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
					this.sendBroadcast(intent);
					
					// Users without a portrait are sent on to complete their profile
					int photoID = AccountInfoManager.sharedManager().loginUserPortrait();
					if(photoID > 0){
						setResult(requestCodeLogin);
						finish();
					}else{
						toCompleteActivity();
					}
				}
			}else if(errorCode == 5){
				// Error 5 is acted on only for Sina registration, where the nickname screen opens
				// with the server's errorDetail; for any other tag nothing further happens.
				if (request.getTag().equalsIgnoreCase(registerSinaRequestTag)) {
					showSinaNicknameInputAlert(jsonObj.optString("errorDetail"));
				}
			}else{
				if(errorCode == 5 || errorCode == 12 || errorCode == 120){
					onRequestFailed(request, baseUrl);
				}else{
					// Any other nonzero code on a Sina login falls back to registering with the
					// Weibo id and nickname. WeChat replies with codes other than 13 and 14
					// produce no message.
					if (request.getTag().equals(loginSinaRequestTag)) {
						registerWithSinaUserId(WeiboManager.getInstance().getWeiboId(),WeiboManager.getInstance().getWeiboNickname());
					}else if (request.getTag().equalsIgnoreCase(loginWeixinRequestTag)) {
						if(errorCode == 14){
							showWeixinNicknameInputAlert(jsonObj.optString("errorDetail"));
						}else if(errorCode == 13){
							showCustomToast(jsonObj.optString("errorDetail"));
						}
					}else{
						onRequestFailed(request, baseUrl);
					}
				}
			}
		} catch (JSONException e) {
			// A reply that cannot be parsed as JSON is reported the same way as a network failure.
			e.printStackTrace();
			onRequestFailed(request, baseUrl);
		}
		
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String baseUrl) {
		// runOnUiThread lets this method be called from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}
		});
	}

	@Override
	public void onUserAPIInfoGet() {
		// Runs once Weibo user info is available. The nickname, gender and picture URL are only
		// logged; only the Weibo id is sent to the server.
		dismissLoadingDialog();

		String name = WeiboManager.getInstance().getWeiboNickname();
		String gender = WeiboManager.getInstance().getWeiboGender();
		String picUrl = WeiboManager.getInstance().getWeiboPicUrl();
		String wbToken = WeiboManager.getInstance().getWeiboId();
		Log.i("WeiboManager", "name = "+name+", gender = "+gender+", picUrl = "+picUrl);
		
		loginWithSinaUserId(wbToken);
	}

	@Override
	public void onUserAPIInfoFailed() {
		// A failed Weibo lookup only closes the dialog and logs, with no message to the user.
		dismissLoadingDialog();
		Log.i("WeiboManager", "failed");
	}
	
	public void onForgetpwd(View v){
		// Opens the password recovery page in WebViewActivity with its menu turned off.
		WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
		option.setMenuAble(false);
		startActivity(WebViewActivity.createActivity(PFPhoneLoginActivity.this, PFInterface.accountForgetpwd(), option));
	}
}
