/*
 * Acts as the abstract base for this app's screens. On creation it initializes the application
 * singleton, records the caller's activity id from the intent, measures the display and makes sure
 * the shared spice manager is started. Subclasses register async tasks and network requests, which
 * are cancelled in onDestroy along with the loading dialog and any registered receiver. It also
 * offers toast, alert and DialogPlus list/grid helpers, plus login and phone checks that send the
 * user to login or binding screens. An inner receiver routes broadcasts: kick-off actions show a
 * reconnect dialog, the exit action closes the screen, and the rest go to onReceiveBroadcast.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.util.Log4Util;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.dialog.ConfirmDialog;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.almefen.demo.tools.CCPUtil;
import com.almefen.demo.ui.CCPHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends ActionBarActivity implements IBaseActivity {
	public static final int TONE_LENGTH_MS = 200;
	/**
	 * Intent extra key read in initialize to fill lastActivity.
	 */
	public static final String KEY_ACTIVITY_ID = "activityId";
	/**
	 * Every filter built by registerReceiver includes this action; receiving it exits CCP and
	 * finishes this activity.
	 */
	public static final String INTETN_ACTION_EXIT_CCP_DEMO = "exit_demo";

	/**
	 * Stays null when the launching intent has no KEY_ACTIVITY_ID extra.
	 */
	protected String lastActivity;
	protected MusicApplication mApplication;
	protected ProgressDialog mLoadingDialog;
	/**
	 * Filled through putAsyncTask; clearAsyncTask cancels and empties it in onDestroy.
	 */
	protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();
	/**
	 * Filled through putNetworkTask; clearNetworkTask cancels and empties it in onDestroy.
	 */
	protected List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();
	/**
	 * Pixel sizes and density of the default display, captured once in onCreate; for example a
	 * density of 2.0 means one dp equals two pixels.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected float mDensity;
	
	static {
		// Runs once when the class is first initialized, before any subclass instance exists; if
		// the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("savexml");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The application singleton is initialized with this activity before anything else in
		// onCreate uses it.
		MusicApplication.shareInstance().init(null, this);
		mApplication = (MusicApplication) getApplication();
	    // One dialog per activity, reused by showLoadingDialog and dismissLoadingDialog and
	    // dismissed again in onDestroy.
	    mLoadingDialog = new ProgressDialog(this);
	    mLoadingDialog.setCancelable(true);
	    initialize();
	    
	    DisplayMetrics metric = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(metric);  
	    mScreenWidth = metric.widthPixels;
	    mScreenHeight = metric.heightPixels; 
	    mDensity = metric.density;
	    
	    // The spice manager is shared, so it is started only when not already running, using this
	    // activity as its context; any exception is swallowed, so a failed start leaves onCreate
	    // running normally.
	    try {
			RoboSpiceManager.getInstance();
			if (!RoboSpiceManager.spiceManager.isStarted()) {
				RoboSpiceManager.getInstance();
				RoboSpiceManager.spiceManager.start(this);
			}
		} catch (Exception e) {
		}
	}

	private void initialize() {
		Intent intent = getIntent();
		if (intent.hasExtra(KEY_ACTIVITY_ID))
	    	lastActivity = intent.getStringExtra(KEY_ACTIVITY_ID);
	}
	
	/**
	 * 获取屏幕内容的高度
	 */
	protected int getScreenHeight() {
		// The content view's height is 0 before the first layout pass, so this only gives a useful
		// result after layout.
		int top = findViewById(android.R.id.content).getHeight();
		int statusBarHeight = 0;
		// On API 19 and above the status bar height is subtracted; for example a content height of
		// 1800 with a 75-pixel status bar returns 1725.
		if(MusicApplication.shareInstance().getSDKVersion() >= 19) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			statusBarHeight = config.getStatusBarHeight();
		}
		return top - statusBarHeight;
	}

	@Override
	protected void onDestroy() {
		// Tasks, requests and the dialog are torn down before super.onDestroy, and the receiver is
		// unregistered after it.
		clearAsyncTask();
		// cancel message requests
		clearNetworkTask();
		// dismiss dialog
		dismissLoadingDialog();
		super.onDestroy();
		// The receiver exists only if registerReceiver(String[]) was called with a non-null array.
		if (internalReceiver != null)
			unregisterReceiver(internalReceiver);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so analytics time this fixed page name while the
        // screen is in the foreground.
        MobclickAgent.onPageEnd("ychmusic");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ychmusic");
    }

	@Override
	public void putAsyncTask(AsyncTask asyncTask) {
		mAsyncTasks.add(asyncTask);
	}

	/**
	 * Null entries and tasks that are already cancelled are skipped; cancel(true) allows a running
	 * task to be interrupted, and the list is cleared so a second call does nothing.
	 */
	protected void clearAsyncTask() {
		Iterator<AsyncTask> iterator = mAsyncTasks.iterator();
		while (iterator.hasNext()) {
			AsyncTask asyncTask = iterator.next();
			if (asyncTask != null && !asyncTask.isCancelled()) {
				asyncTask.cancel(true);
			}
		}
		mAsyncTasks.clear();
	}

	public void putNetworkTask(RoboSpiceInstance request) {
		mNetworkRequests.add(request);
	}

	protected void clearNetworkTask() {
		// Each non-null request has its listener cleared and is then cancelled, and the list is
		// emptied afterwards.
		Iterator<RoboSpiceInstance> iterator = mNetworkRequests.iterator();
		while (iterator.hasNext()) {
			RoboSpiceInstance request = iterator.next();
			if (request != null) {
				request.setNullListener();
				request.cancel();
			}
		}
		mNetworkRequests.clear();
	}

	@Override
	public void showLoadingDialog(String message) {
		// The flag is set before the dialog shows; dismissLoadingDialog resets it.
		setDialogShowing(true);
		// Because the dialog is reused, a null message explicitly clears the text left from an
		// earlier call.
		if (message != null) mLoadingDialog.setMessage(message);
		else mLoadingDialog.setMessage(null);
		mLoadingDialog.setCancelable(true);
		// The back key can cancel the dialog, but touches outside it cannot.
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.show();
	}

	@Override
	public void dismissLoadingDialog() {
		setDialogShowing(false);
		// Dismisses only when showing, so calling this repeatedly (for example from onDestroy) is
		// harmless.
		if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
	}

	@Override
	public void showShortToast(int stringId) {
		// getString throws Resources.NotFoundException for an id that does not exist.
		String text = getString(stringId);
		showShortToast(text);
	}

	@Override
	public void showShortToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLongToast(int stringId) {
		String text = getString(stringId);
		showLongToast(text);
	}

	@Override
	public void showLongToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void showCustomToast(int stringId) {
		// Behaves the same as a short toast.
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void showCustomToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void showLogDebug(String label, String message) {
		Log.d(label, message);
	}

	protected void showLogError(String label, String message) {
		Log.e(label, message);
	}

	protected void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	/**
	 * Builds an explicit intent; extras are added only when a bundle is given.
	 */
	protected void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (bundle != null) intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void startActivity(String action) {
		startActivity(action, null);
	}

	/**
	 * Builds an implicit intent by action; if no activity matches, startActivity throws
	 * ActivityNotFoundException.
	 */
	protected void startActivity(String action, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		if (bundle != null) intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void showAlertDialog(String title, String content) {
		// Shows a one-button dialog whose click callback is null.
		showSingleButtonDialog(title, content, null);
	}
	
	/**
	 * 带一个button的dialog
	 * @param title
	 * @param content
	 */
	public void showSingleButtonDialog(String title, String content, CustomDialogInterface click) {
		// The button text is fixed, and the click callback may be null.
		final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
		builder.setTitle(title);
		builder.setContent(content);
		builder.setSingleButton("确定", click);
		final ConfirmDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 带一个button的dialog
	 * @param context
	 * @param title
	 * @param content
	 */
	public static void showSingleButtonDialog(Context context, String title, String content, CustomDialogInterface click) {
		// The static form lets code outside an activity subclass show the same dialog with any
		// Context.
		final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle(title);
		builder.setContent(content);
		builder.setSingleButton("确定", click);
		final ConfirmDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showAlertDialog(String title, String content, OnEnsureListener li) {
		// A new DialogCreator is built per call; the listener receives the ensure(boolean) result.
		DialogCreator mDialogCreator = new DialogCreator(this, title, content);
		mDialogCreator.setOnEnsureListener(li);
		mDialogCreator.showDialog();
	}
	
	public void showAlertDialog(String title, String content, String positiveMsg, OnEnsureListener li) {
		DialogCreator mDialogCreator = new DialogCreator(this, title, content);
		mDialogCreator.setOnEnsureListener(li);
		// Same as the three-argument form, but with a custom label for the ensure button.
		mDialogCreator.setEnsureButtonText(positiveMsg);
		mDialogCreator.showDialog();
	}
	
	protected void defaultFinish() {
		// Calls the framework finish directly, bypassing any finish override in a subclass.
		super.finish();
	}
		
	public Device getDeviceHelper() {
		// May return null; checkeDeviceHelper tests for exactly that.
		return CCPHelper.getInstance().getDevice();
	}

	public boolean checkeDeviceHelper() {
		return getDeviceHelper() != null;
	}

	public void launchCCP() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
		// removed and it is brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * A null array registers nothing. Otherwise the filter holds the exit action, the connect,
	 * disconnect and picture-message actions, and the given actions. The same receiver instance is
	 * reused, so each call registers it again with a new filter.
	 */
	protected final void registerReceiver(String[] validactions) {
		if (validactions != null) {
			IntentFilter intentfilter = new IntentFilter(INTETN_ACTION_EXIT_CCP_DEMO);

			intentfilter
					.addAction("com.almefen.demo.INTENT_CONNECT_CCP");
			intentfilter
					.addAction("com.almefen.demo.INTENT_DISCONNECT_CCP");
			intentfilter.addAction("NOTIFICATION_PICUTRE_MESSAGE");

			for (String action : validactions) intentfilter.addAction(action);

			if (internalReceiver == null) {
				internalReceiver = new InternalReceiver();
			}
			registerReceiver(internalReceiver, intentfilter);
		}
	}
	
	/**
	 * Empty hook that subclasses override; it receives every non-empty action other than the
	 * kick-off, invalid-proxy and exit actions.
	 */
	protected void onReceiveBroadcast(Intent intent) {
	}
	
	protected void handleNotifyMessage(Message info) {
		
	}
	
	class InternalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// These two actions reach the receiver only if a subclass passed them in
				// validactions. Both show a dialog whose reconnect button exits CCP and then
				// relaunches MainActivity.
				if ("com.almefen.demo.INTENT_KICKEDOFF".equals(intent.getAction())
						|| "com.almefen.demo.INTENT_INVALIDPROXY".equals(intent.getAction())) {
					// The default text covers the kicked-off case and is replaced when the action
					// is the invalid-proxy one.
					String kickoffText = "您的账号在其他地方已经登录";
					if("com.almefen.demo.INTENT_INVALIDPROXY".equals(intent.getAction())) {
						kickoffText = "无效的代理,与云通讯服务器断开";
					}
					Dialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle("掉线").setMessage(kickoffText)//设置内容
							.setPositiveButton("重连",// 设置确定按钮
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											CCPUtil.exitCCPDemo();
											launchCCP();
										}
									}).create();

					dialog.show();
				} else if (intent != null
						&& INTETN_ACTION_EXIT_CCP_DEMO.equals(intent
								.getAction())) {
					// The exit action shuts CCP down and then finishes only this activity.
					Log4Util.d("CCP_Helper", "Launcher destory.");
					CCPUtil.exitCCPDemo();
					finish();
				} else if (intent != null
						&& !(TextUtils.isEmpty(intent.getAction()))) {
					// Intents whose action is null or empty are ignored.
					onReceiveBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Created on the first registerReceiver(String[]) call with a non-null array; onDestroy checks
	 * it before unregistering.
	 */
	private InternalReceiver internalReceiver;
	
	public void showDialog(int[] icons, String[] titles, int position, int gravity, int header, int footer, OnItemClickListener li) {
		Holder dialogHolder = null;
		boolean isGrid = false;
		// Position 0 selects a list; any other value selects a grid sized from icons.length, so
		// icons must not be null in that case.
		switch (position) {
	         case 0: dialogHolder = new ListHolder(); 
	         		 isGrid = false;
	                 break;
	         default: dialogHolder = new GridHolder(icons.length); 
	         		  isGrid = true;
	        	 	break;
	     }
		// Empty listeners, so dismissing or cancelling triggers nothing beyond closing the dialog.
		OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };

        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };
        
        // No click listener is set, so only item clicks are reported, through li.
        OnClickListener clickListener = null;
		SimpleAdapter adapter = new SimpleAdapter(this, isGrid, icons, titles);
		// header and footer are layout resource ids; showCompleteDialog omits either one when it
		// is 0 or less.
		showCompleteDialog(header, footer, dialogHolder, gravity, adapter, clickListener, li, dismissListener, cancelListener);
	}
	
	public void showDialog(int[] icons, String[] titles, int position, int gravity, boolean showHeader, boolean showFooter, OnItemClickListener li) {
		Holder dialogHolder = null;
		boolean isGrid = false;
		
		switch (position) {
	         case 0: dialogHolder = new ListHolder();
	         		 isGrid = false;
	                 break;
	         default: dialogHolder = new GridHolder(icons.length); 
	         		  isGrid = true;
	        	 	break;
	     }
		
		OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };

        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };
        
        OnClickListener clickListener = null;
		SimpleAdapter adapter = new SimpleAdapter(this, isGrid, icons, titles);
		// The two flags pick one of four builders, which use the fixed header and footer layouts.
		if(showHeader && showFooter) showCompleteDialog(R.layout.header, R.layout.footer, dialogHolder, gravity, adapter, clickListener, li, dismissListener, cancelListener);
		else if(showHeader && !showFooter) showNoFooterDialog(R.layout.header, dialogHolder, gravity, adapter, clickListener, li, dismissListener, cancelListener);
		else if(!showHeader && showFooter) showNoHeaderDialog(R.layout.footer, dialogHolder, gravity, adapter, clickListener, li, dismissListener, cancelListener);
		else showOnlyContentDialog(dialogHolder, gravity, adapter, li, dismissListener, cancelListener);
	}
	
	private void showCompleteDialog(int hearderLayoutRes, int footerLayoutRes, Holder dialogHolder, int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		DialogPlusBuilder builder = DialogPlus.newDialog(this)
        .setContentHolder(dialogHolder)
        .setCancelable(true)
        .setGravity(gravity)
        .setAdapter(adapter)
        .setOnClickListener(clickListener)
        .setOnItemClickListener(itemClickListener)
        .setOnDismissListener(dismissListener)
        .setOnCancelListener(cancelListener);
		
		// Resource ids are positive, so values of 0 or less mean "no header" or "no footer".
		if(hearderLayoutRes > 0) builder.setHeader(hearderLayoutRes);
		if(footerLayoutRes > 0) builder.setFooter(footerLayoutRes);
        
        final DialogPlus dialog = builder.create();
        dialog.show();
	}
	
	private void showNoFooterDialog(int hearderLayoutRes, Holder dialogHolder, int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// A header is always attached in this variant.
		final DialogPlus dialog = DialogPlus.newDialog(this)
        .setContentHolder(dialogHolder)
        .setHeader(hearderLayoutRes)
        .setCancelable(true)
        .setGravity(gravity)
        .setAdapter(adapter)
        .setOnClickListener(clickListener)
        .setOnItemClickListener(itemClickListener)
        .setOnDismissListener(dismissListener)
        .setOnCancelListener(cancelListener)
        .create();
        dialog.show();
	}
	
	private void showNoHeaderDialog(int footerLayoutRes, Holder dialogHolder, int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		final DialogPlus dialog = DialogPlus.newDialog(this)
        .setContentHolder(dialogHolder)
        .setFooter(R.layout.footer)
        .setCancelable(true)
        .setGravity(gravity)
        .setAdapter(adapter)
        .setOnClickListener(clickListener)
        .setOnItemClickListener(itemClickListener)
        .setOnDismissListener(dismissListener)
        .setOnCancelListener(cancelListener)
        .create();
        dialog.show();
	}
	
	private void showOnlyContentDialog(Holder dialogHolder, int gravity, BaseAdapter adapter,
			OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// This variant sets no click listener, only the item-click listener.
		final DialogPlus dialog = DialogPlus.newDialog(this)
        .setContentHolder(dialogHolder)
        .setCancelable(true)
        .setGravity(gravity)
        .setAdapter(adapter)
        .setOnItemClickListener(itemClickListener)
        .setOnDismissListener(dismissListener)
        .setOnCancelListener(cancelListener)
        .create();
        dialog.show();
	}
	
	/**
	 * The onCreate here never calls initViews or initEvents, so subclasses must call them
	 * themselves.
	 */
	protected abstract void initViews();
	
	protected abstract void initEvents();
	
	protected boolean checkPhone() {
		// Uses a fixed prompt for the case where no phone number is bound.
		return checkPhone("还没有绑定手机哦");
	}
	
	protected boolean checkPhone(String content) {
		return checkPhone(content, this);
	}
	
	public static boolean checkLogin(String content, Activity activity) {
		// When no user is logged in, the login screen is started and false is returned right away.
		if(!AccountInfoManager.sharedManager().isUserLogined()) {
			activity.startActivity(new Intent(activity, PFPhoneLoginActivity.class));
			return false;
		}
		
		return true;
	}

	public static boolean checkPhone(String content, Activity activity) {
		// A null or empty phone number shows a prompt and returns false immediately without
		// waiting for the user; the bind screen opens only when ensure reports true.
		String userPhoneNum = AccountInfoManager.sharedManager().loginUserPhoneNum();
		if(TextUtils.isEmpty(userPhoneNum)) {
			DialogCreator mDialogCreator = new DialogCreator(activity, "提示", content);
			mDialogCreator.setOnEnsureListener(new OnEnsureListener() {
				@Override
				public void ensure(boolean state) {
					if (state) {
						activity.startActivity(new Intent(activity, PFBindPhoneActivity.class));
					}
				}
			});
			mDialogCreator.setEnsureButtonText("绑定");
			mDialogCreator.showDialog();
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Tracks only showLoadingDialog and dismissLoadingDialog calls.
	 */
	private boolean DialogShowing;

	public boolean isDialogShowing() {
		return DialogShowing;
	}

	public void setDialogShowing(boolean dialogShowing) {
		DialogShowing = dialogShowing;
	}
	
}
