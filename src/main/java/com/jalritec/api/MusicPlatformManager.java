package com.jalritec.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFPublishActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;

import java.util.ArrayList;

/**
 * 进入各个页面的管理类
 */
public class MusicPlatformManager {

	/** 登录通知 */
	static String NOTIFICATION_USER_LOG_IN = "NOTIFICATION_USER_LOG_IN";

	/** 退出登录通知 */
	static String NOTIFICATION_USER_LOG_OUT = "NOTIFICATION_USER_LOG_OUT";

	/** 属性更新成功通知 */
	static String NOTIFICATION_PROPERTY_SUC = "NOTIFICATION_PROPERTY_SUC";

	public static void openHome(final Context c) {
		Intent intent = new Intent(c, MainActivity.class);
		c.startActivity(intent);
	}

	public static void openMusicFragment(Context c) {
		Intent intent = new Intent(c, MainActivity.class);
		c.startActivity(intent);
	}

	public static void openMessageFragment(final Context c) {

		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("fragment", 1);
		c.startActivity(intent);
	}

	public static void openPersonalCenterFragment(final Context c) {

		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("fragment", 2);
		c.startActivity(intent);
	}

	public static boolean openLoginActivity(final Context c) {
		boolean login = false;
		if (AccountInfoManager.sharedManager().isUserLogined()) {
			return login;
		}
		// 打开普通登录界面
		Intent intent = new Intent(c, PFPhoneLoginActivity.class);
		c.startActivity(intent);
		login = true;
		return login;

	}

	public static void openCoinActivity(final Context c) {
		Intent intent = new Intent(c, PFInsertCoinActivity.class);
		c.startActivity(intent);
	}

	/** 打开个人信息页面 */
	public static void openPersonalInfoActivity(final Context c, int userId) {
		Intent intent = PersonalInfoActivity.createActivity(c, userId, "");
		c.startActivity(intent);
	}

	/**
	 * 打开兑换页面
	 */
	public static void openShopActivity(final Context c) {
		Intent intent = new Intent(c, PFConvertActivity.class);
		c.startActivity(intent);
	}

	/**
	 * 打开搜谱页面
	 */
	public static void openMusicScoreSearchActivity(final Context c) {
		WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
		option.setMenuAble(false);
		String urlstr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER,
				"/Pu/search");
		Intent intent = SoupuActivity.createActivity(c, urlstr, option);
		c.startActivity(intent);
	}

	public static void openPublishActivity(final Context c, String recordPath,
			String path, long timeusedinsec) {
		Intent intent = new Intent(c, PFPublishActivity.class);
		intent.putExtra("record_path", recordPath);
		intent.putExtra("xml_path", path);
		intent.putExtra("duration", timeusedinsec);
		intent.putExtra("instrument", "钢琴");
		intent.putExtra("staveType", "digital");
		c.startActivity(intent);
	}

	public static void openDisplayActivity(final Context c, String recordPath,
			String path, long timeusedinsec) {
		Intent intent = new Intent(c, PFRecordDisplayActivity.class);
		intent.putExtra("record_path",
				recordPath.substring(0, recordPath.length() - 4));
		intent.putExtra("xml_path", path);
		intent.putExtra("duration", timeusedinsec);
		intent.putExtra("from", 1);
		c.startActivity(intent);
	}

	/** 拉取消息 */
	public static void pullMessage() {
		int uid = AccountInfoManager.sharedManager().loginUserId();

		String url = PFInterface.impullUrl(uid);
		RoboSpiceManager.getInstance().startGetRequest(null, url, false, "", 0,
				null);
	}

	public static void backToPianoCoach(Context context) {
		String applicationPackageName = MusicApplication.shareInstance()
				.getPackageName();
		String cls = "org.cocos2dx.cpp.AppActivity";
		final ComponentName componet = new ComponentName(
				applicationPackageName, cls);
		Intent i = new Intent();
		i.setComponent(componet);
		context.startActivity(i);
	}

	private int num; // 消息数

	public void getMessageNum(MessageListener l) {
		IMMsgAsyncTask getMsgSqlite = new IMMsgAsyncTask();
		getMsgSqlite.listener = l;
		getMsgSqlite.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR);
	}

	class IMMsgAsyncTask extends
			AsyncTask<Void, Void, ArrayList<IMConversation>> {
		public MessageListener listener;

		@Override
		protected ArrayList<IMConversation> doInBackground(Void... params) {
			ArrayList<IMConversation> runningTasks = null;
			try {
				runningTasks = CCPSqliteManager.getInstance()
						.queryIMConversation();
			} catch (Exception e1) {

				e1.printStackTrace();
			}

			return runningTasks;
		}

		@Override
		protected void onPostExecute(ArrayList<IMConversation> result) {

			super.onPostExecute(result);

			if (result == null || result.isEmpty()) {
				num = 0;
			} else {
				int count = 0;

				for (IMConversation temp : result) {
					count += Integer.valueOf(temp.getUnReadNum());
				}

				Log.i("onPostExecute msg ", "count " + count);
				if (listener != null)
					listener.onUnreadMessageNum(count);
				num = count;

			}
		}
	}

	public interface MessageListener {
		public void onUnreadMessageNum(int num);
	}

}
