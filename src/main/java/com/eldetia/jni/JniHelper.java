/*
 * Static entry points for the native game code, each forwarding to a Java-side manager or to the
 * running activity. Recording and playback go to the RecordManager singleton, HTTP requests to
 * RoboSpiceManager, sharing to WXManager, account data to AccountInfoManager, and screen changes
 * to MusicPlatformManager or AppActivity.instance. Nearly every call runs on the caller's thread;
 * uploadFile and transToHomePage post their work to the UI thread instead. AppActivity.instance
 * and the RecordManager instance must exist before the matching calls, since both are dereferenced
 * without a null check.
 */
package com.eldetia.jni;

import android.content.Intent;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.MusicPlatformManager;
import com.jalritec.pianolearn.wxapi.WXManager;
import com.eldetia.html.HtmlParser;
import com.eldetia.image.utils.CopyOfImageActivity;
import com.eldetia.image.utils.CopyOfImageScaleActivity;
import com.eldetia.qiniu.manager.QiniuManager;
import com.eldetia.record.RecordManager;
import com.eldetia.robospice.RoboSpiceManager;

import org.cocos2dx.cpp.AppActivity;

public class JniHelper {

	private static final String TAG = "JniHelper";
	
	public MusicPlatformManager mMusicPlatformManager;
	
    private static void MLOG(String msg) {
        Log.i(TAG, msg);
    }
    
    public JniHelper()
    {
    	mMusicPlatformManager = new MusicPlatformManager();
    }
    

    
    /**
     * Every record and playback call below goes through RecordManager.getInstance(), which stays
     * null until a RecordManager has been constructed, so these calls need that to happen first.
     */
    public static void prepareRecord(){
    	RecordManager.getInstance().prepareRecord();
    }
    
    public static void startRecord(String filePath){
    	RecordManager.getInstance().startRecord(filePath);
    }
    
    public static void pauseRecord(){
    	RecordManager.getInstance().pauseRecord();
    }
    
    public static void resumeRecord(){
    	RecordManager.getInstance().resumeRecord();
    }
    
    public static void stopRecord(){
    	RecordManager.getInstance().stopRecord();
    }
    
    public static int getCurTime(){
    	return RecordManager.getInstance().getCurTime();
    }
    
    public static int getTotalTime(){
    	return RecordManager.getInstance().getTotalTime();
    }
    
    public static void playRecord(){
    	RecordManager.getInstance().playRecord();
    }
    
    public static void pausePlayRecord(){
    	RecordManager.getInstance().pausePlayRecord();
    }
    
    public static void resumePlayRecord(){
    	RecordManager.getInstance().resumePlayRecord();
    }
    
    public static void stopPlayRecord(){
    	RecordManager.getInstance().stopPlayRecord();
    }
    
    public static void clearRecordFile(){
    	RecordManager.getInstance().clearRecordFile();
    }
    
    /**
     * The crop flag picks the activity: scaling variant when true, plain one when false. The
     * "takePic" extra set to true marks this as the camera path, and the target path travels as
     * the "path" extra.
     */
    public static void pickPhotoFromCamera(String path, boolean crop){
    	Intent intent = new Intent();
    	if(crop){
            intent.setClass(AppActivity.instance, CopyOfImageScaleActivity.class);
    	}else{
            intent.setClass(AppActivity.instance, CopyOfImageActivity.class);
    	}
        intent.putExtra("takePic", true);
        intent.putExtra("path", path);
        AppActivity.instance.startActivity(intent);
    }
    
    /**
     * Same as pickPhotoFromCamera but with "takePic" false, so one pair of activities serves both
     * photo sources and tells them apart by that extra.
     */
    public static void pickPhotoFromAlbum(String path, boolean crop){
    	Intent intent = new Intent();
    	if(crop){
            intent.setClass(AppActivity.instance, CopyOfImageScaleActivity.class);
    	}else{
            intent.setClass(AppActivity.instance, CopyOfImageActivity.class);
    	}
        intent.putExtra("takePic", false);
        intent.putExtra("path", path);
        AppActivity.instance.startActivity(intent);
    }
    
    /**
     * The upload is started from the UI thread; its outcome reaches native code later through
     * QiniuManager's callbacks, which are posted to the GL thread.
     */
    public static void uploadFile(final String filePath, final String upToken, final String key, final String mimeType){
    	AppActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		    	Log.i(TAG, "uploadFile " + filePath + " " + key + " " + mimeType);
				QiniuManager.uploadFile(filePath, upToken, key, mimeType);
			}
    	});
    }
    
    public static void showToast(String text){
    	AppActivity.instance.showToast(text);
    }
    
    /**
     * cacheTimeout arrives as a float and is truncated toward zero by the int cast, so 2.9 becomes
     * 2; the int returned is whatever RoboSpiceManager returns for the request.
     */
    public static int startGetRequest(final String url, final boolean useCache, final int storage, final String tag, final String userId, final String userToken, final String apiVersion, final String appId, float cacheTimeout, final String address){
    	Log.i("RoboSpiceManager", "address = " + address + ", userId = " + userId);
    	return RoboSpiceManager.getInstance().startGetRequest(url, useCache, storage, tag, userId, userToken, apiVersion, appId, (int)cacheTimeout, address);
    }
    
    /**
     * This overload always passes useCache as true and hands cachePolicy to the manager in the
     * storage position; cacheTimeout is truncated to int as in the other overload.
     */
    public static int startGetRequest(final String url, final int cachePolicy, final int cacheTime, final String tag, final String userId, final String userToken, final String apiVersion, final String appId, float cacheTimeout, final String address){
    	Log.i("RoboSpiceManager2", "address = " + address + " cacheTimeout = " + cacheTimeout + ", userId = " + userId);
    	return RoboSpiceManager.getInstance().startGetRequest(url, true, cachePolicy, tag, userId, userToken, apiVersion, appId, (int)cacheTimeout, address);
    }
    
    public static int startPostRequest(final String url, final String data, final String tag, final String userId, final String userToken, final String apiVersion, final String appId, final String address){
    	return RoboSpiceManager.getInstance().startPostRequest(url, data, tag, userId, userToken, apiVersion, appId, address);
    }
    
    public static void addWXShare(final String iconName, final String urlStr, final String title, final boolean isFriends){
    	// The argument order differs from WXManager's: urlStr and title are swapped so the call
    	// matches its (icon, title, url, friends) order.
    	WXManager.getInstance().addWXShare(iconName, title, urlStr, isFriends);
    }
    
    public static void addWXSharePic(final String iconPath, final String title, final String content, final boolean isCircle){
    	WXManager.getInstance().addWXSharePic(iconPath, title, content, isCircle);
    }
    
    public static void addWXShareUrl(final String iconName, final String url, final String title, final String content, final boolean isCircle){
    	// Reordered to WXManager's (icon, title, content, url, circle) order.
    	WXManager.getInstance().addWXShareUrl(iconName, title, content, url, isCircle);
    }
    
    public static void parseHtml(final String url) {
    	HtmlParser.getInstance().readElementWithUrl(url);
    }
    

	public static String getUserToken()
	{
		String tokenStr = AccountInfoManager.sharedManager().loginUserToken();
		return tokenStr;
	}

	public static int getUserId()
	{
		int userId = AccountInfoManager.sharedManager().loginUserId();
		return userId;
	}


	public static int getUnreadMsgNum()
	{
        MusicPlatformManager mPfManager = new MusicPlatformManager(); 
        mPfManager.getMessageNum(AppActivity.instance);
		return 0;
	}

	public static void reloadProperty()
	{
		Log.i("reloadProperty", "test");
		AccountInfoManager.sharedManager().reloadUserProperty();
	}

	public static int getPropertyCoin()
	{
		Log.i("getPropertyCoin", "test");
		int coinNum = AccountInfoManager.sharedManager().userPropertyCoin();
		return coinNum;
	}

	public static void setPropertyCoin(int coin)
	{
		Log.i("setPropertyCoin", "test");
		AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
	}

	public static int getSuperVip()
	{
		Log.i("getSuperVip", "test");
		int superVipInt = AccountInfoManager.sharedManager().userPropertySuperVip();
		return superVipInt;
	}

	public static int getVipExpire()
	{
		Log.i("getVipExpire", "test");
		// The user's VIP expiry from AccountInfoManager, narrowed to int by the cast before it
		// goes back to native code.
		int expire = (int)AccountInfoManager.sharedManager().userPropertyVipExpire();
		return expire;
	}

	public static boolean getIsInReview()
	{
		return false;
	}

	public static void transToHomePage()
	{
		Log.i("transToHomePage", "test");
		
		// Opening the home screen is posted to the UI thread; the other trans* methods call
		// MusicPlatformManager directly on the caller's thread.
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MusicPlatformManager.openHome(AppActivity.instance);
			}});
	}

	public static void transToMusicPage()
	{
		Log.i("transToMusicPage", "test");
		MusicPlatformManager.openMusicFragment(AppActivity.getContext());
	}

	public static boolean transToLoginPage()
	{
		Log.i("transToLoginPage", "test");
		// A positive id counts as logged in: with userId 42 this returns false and opens nothing,
		// while with 0 it opens the login activity and returns that call's result.
		int userId = getUserId();
		if(userId > 0)
		{
			return false;
		}
		return MusicPlatformManager.openLoginActivity(AppActivity.getContext());
	}

	public static void transToPurchasePage()
	{
		Log.i("transToPurchasePage", "test");
		MusicPlatformManager.openCoinActivity(AppActivity.getContext());
	}

	public static void transToPersonalCenter(int userId)
	{
		Log.i("transToPersonalCenter", "test");
		MusicPlatformManager.openPersonalInfoActivity(AppActivity.getContext(), userId);
	}

	public static void transToPFShop()
	{
		Log.i("transToPFShop", "test");
		MusicPlatformManager.openShopActivity(AppActivity.getContext());
	}

	public static void toMusicScoreSearch()
	{
		Log.i("toMusicScoreSearch", "test");
		MusicPlatformManager.openMusicScoreSearchActivity(AppActivity.getContext());
	}
	public static void transWith(String url){
	    // Both overloads hand the URL to AppActivity.openWeb; the second also passes onlyRefresh
	    // through.
	    AppActivity.instance.openWeb(url);
	}

	public static void transWith(String url,boolean onlyRefresh){
	    AppActivity.instance.openWeb(url,onlyRefresh);
	}
	

    public static void transToPFPublish(String recordPath, String path, long timeusedinsec){
    	MusicPlatformManager.openDisplayActivity(AppActivity.getContext(), recordPath, path, timeusedinsec);
    }

}
