package com.jalritec.ychmusic.activity2.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFAuthActivity extends BaseActivity {
	private static final String TAG = "PFAuthActivity";
	
	/**
	 * Filled lazily from getIntent; verifyApp sets it on each resume, before the request whose
	 * callback leads to the other methods that read it.
	 */
	private Intent intent = null;
	
	/**
	 * These codes travel back to the caller in the errorCode query parameter of backToApp's URI.
	 */
	public static int YCHMusicErrorCodeUnknown = -1;
	public static int YCHMusicErrorCodeSuccess = 0;
	public static int YCHMusicErrorCodeParamError = 10001;//参数错误
	public static int YCHMusicErrorCodeUserCancel = 11001;//用户取消授权
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_pfauth);
		
		initViews();
		initEvents();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Verification runs on every resume, including the return from the login or profile
		// screens started below, so those checks are repeated then.
		verifyApp();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	private void handleIntent() {
		if (intent == null) {
			intent = getIntent();
		}
		
		boolean isLogin = AccountInfoManager.sharedManager().isUserLogined();
		// A profile counts as complete only when loginUserPortrait() is greater than 0.
		boolean completeInfo = AccountInfoManager.sharedManager().loginUserPortrait() > 0 ? true : false;
		// 公共检查部分
		if (!isLogin) {//用户是否登录
			Intent i = new Intent(getApplicationContext(),PFPhoneLoginActivity.class);
			startActivityForResult(i, PFPhoneLoginActivity.requestCodeLogin);
			return;
		}
		
		if (!completeInfo) {//用户信息是否完善
			Intent i = new Intent(this,PFCompleteInfoActivity.class);
			startActivityForResult(i, 200);
			return;
		}
		
		openWebAuth();
		
		
	}
	
	private String getSign(String pkg) {
		
		return PFPackageUtils.getPackageSignMD5(this,pkg);
	}
	
	//验证app的合法性
	private void verifyApp() {
		
		
		if (intent == null) {
			intent = getIntent();
		}
		
		//验证app是否合法
		PFPackageUtils.isExsitActivity(this, MainActivity.class);
		String pkg = intent.getStringExtra("pkg");
		
		// With no "pkg" extra there is no caller to check, so the app's loading screen opens in a
		// new task and this activity finishes.
		if (TextUtils.isEmpty(pkg)) {
			Intent i = new Intent(this, PFLoadingActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			return;
		}
		
		String url = PFInterface.appVerifySignUrl(pkg, getSign(pkg));
		RoboSpiceManager.getInstance().startGetRequest(this,url,
				false, "", 0,
				new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(final RoboSpiceInstance request,final String msg, final String url) {
						PFAuthActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jobj = new JSONObject(msg);
								int errorCode = jobj.optInt("errorCode");								
								// Code 0 continues to the login checks, and code 201 returns to
								// the caller's package. Any other code, or unparsable JSON, goes
								// through onRequestFailed, which also calls backToSystem.
								if (errorCode == 0) {
									//进入授权首页
									handleIntent();
								}else if (errorCode == 201){
									backToSystem();
								}
								else {
									onRequestFailed(request,url);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onRequestFailed(request,url);
							}
						}
					});
				}
				@Override
				public void onRequestFailed(RoboSpiceInstance request,String url) {
					PFAuthActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							backToSystem();
						}
					});
				}
			});
	}
	
	private void openWebAuth() {
		
		// A request without a data URI is returned to the caller as a parameter error.
		if (intent.getData() == null) {
			backToApp(YCHMusicErrorCodeParamError);
			return;
		}
		String str = intent.getData().getQuery();
		
		boolean hasAllParams = false;
		
		// Both "pid" and "appId" must be present. For example, a query of "pid=1&appId=2" passes
		// whole to openAuthUrl, while "pid=1" alone gets errorCode 10001.
		if (intent.getData().getQueryParameterNames().contains("pid") && intent.getData().getQueryParameterNames().contains("appId")) {
			hasAllParams = true;
		}
		
		if (hasAllParams) {
			Intent i = PFAuthWebViewActivity.createActivity(this,PFInterface.openAuthUrl(str));
			i.putExtra("intent",intent.getExtras());
			// The original extras go along under "intent". NO_HISTORY keeps the web view out of
			// the back stack, and this activity finishes.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			finish();	
		}
		else {
			backToApp(YCHMusicErrorCodeParamError);
		}
		
	}
	
	
	private void backToSystem() {
		// finish only marks the activity to close, so the package is still opened from this
		// context afterwards.
		finish();
		PFPackageUtils.openPackage(this,intent.getStringExtra("pkg"));
	}
	
	private void backToApp(int errorCode) {
		String pkg = intent.getStringExtra("pkg");
		String host = intent.getStringExtra("host");
		
		PFPackageUtils.transToApp(this,Uri.parse(pkg + "://" + host + "?errorCode=" + errorCode));
		finish();
	}
	
	@Override
	protected void initViews() {
		
		Log.d(TAG, "pid = " + android.os.Process.myPid());
		
	}
	private LoginReceiver		mLoginReveiver;
	private AuthCancelReceiver mLoginCancelReceiver;
	private AuthCompleteReceiver authCompleteReceiver;
	
	@Override
	protected void initEvents() {
		mLoginReveiver = new LoginReceiver();
		registerReceiver(mLoginReveiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
		
		mLoginCancelReceiver = new AuthCancelReceiver();
		registerReceiver(mLoginCancelReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_CANCEL"));
		
		authCompleteReceiver = new AuthCompleteReceiver();
		registerReceiver(authCompleteReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_COMPLETE"));
	}
	
	/**
	 * A login broadcast goes straight to openWebAuth and skips the portrait check in handleIntent.
	 */
	class LoginReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent2) {
			openWebAuth();
		}
	 }
	
	class AuthCancelReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent2) {
			// A cancelled login returns the user-cancel code to the caller.
			backToApp(YCHMusicErrorCodeUserCancel);
		}
	}
	
	class AuthCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent2) {
			finish();
		}
	}
	

	@Override
	protected void onDestroy() {
		// Removes the three receivers registered in initEvents.
		unregisterReceiver(mLoginReveiver);
		unregisterReceiver(mLoginCancelReceiver);
		unregisterReceiver(authCompleteReceiver);
		super.onDestroy();
	}
	
}
