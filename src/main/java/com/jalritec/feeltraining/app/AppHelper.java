/*
 * Static helpers shared by the app's screens. initAppInfo records the current activity, its
 * resources, the calling thread and a Handler, then measures the window, and most other methods
 * read that state, so it must run before any of them. Dialog, toast and progress methods wrap
 * their work in a Runnable and pass it to RunRunnable, which runs it at once on the recorded
 * thread or posts it there from any other thread. Layout helpers map coordinates from a 1280 by
 * 800 design space onto the measured window. The remaining methods wrap shared preferences, the
 * telephony service and the soft keyboard.
 */
package com.jalritec.feeltraining.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.types.WYPoint;

import java.util.Timer;
import java.util.TimerTask;

/**
 * main helper, include dialog,Toast and layout Porp
 * */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppHelper {
	 /**
	  * Reference width and height of the design space that the scale methods divide by, so a
	  * design value equal to OR_WIDTH maps to the full window width.
	  */
	 public static final float OR_WIDTH=1280;
	 public static final float OR_HEIGHT=800;
	/** actually application Name ,be used to create class SharedPreferences instance **/
	public static final String ApplicationName="www.51K7.com";
	/**
	 * Set by initAppInfo and used as the context for dialogs, toasts, preferences and system
	 * services; it is null until that call.
	 */
	public static Activity CurrentActivity;	
	public static Resources Resource;
	/**
	 * Id of the thread that called initAppInfo, which RunRunnable compares against; it stays 0
	 * until initAppInfo runs.
	 */
	private static long MainThreadID=0 ;
	/**
	 * Created in initAppInfo on the calling thread, so posted Runnables run on that thread's
	 * looper.
	 */
	public static Handler mainHandler ;
	
	/**
	 * Window size converted into design units by scale2Ios_W and scale2Ios_H; for example, a
	 * 1920-pixel width gives 1920*1920/1280 = 2880.
	 */
	public static Size winSizedp ;
	/**
	 * Window size in pixels, with the action bar height already taken off the height.
	 */
	public static Size winSizepx;
	public static float density;
	public static int densityDPI;
	/**
	 * call application firstly ,for initialize some global vars 
	 * */
	@SuppressLint({ "NewApi", "NewApi" })
	public static void initAppInfo(Activity context)
	{
		Resource=context.getResources(); 
		CurrentActivity=context;
		MainThreadID=Thread.currentThread().getId();
		mainHandler=new Handler();
		
		int width=0,height=0; 
		 DisplayMetrics dm=new DisplayMetrics();			   
		 context.getWindowManager().getDefaultDisplay().getMetrics(dm) ;			      
		 width=dm.widthPixels;
		 height=dm.heightPixels;
		// On Honeycomb and later, the action bar height is removed when the activity has an action
		// bar, so layouts measure only the content area; for example, 800 px minus a 48 px bar
		// leaves 752.
		height-=(Utils.hasHoneycomb() ? (CurrentActivity.getActionBar()!=null ? CurrentActivity.getActionBar().getHeight():0):0);
		 winSizepx=new Size(width, height);
		 density=dm.density ; 
		 densityDPI=dm.densityDpi;
		 // Must come after winSizepx is assigned, because scale2Ios_W and scale2Ios_H read
		 // winSizepx.
		 winSizedp=new Size(scale2Ios_W(width), scale2Ios_H(height));
		
	}
	
	
	public static void setFullScreen(Activity c)
	{
		 c.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 c.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
    public static void setHideTileBar(Activity c)
    {
    	 c. requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
	
    /**
 	 * safe simple dialog for display information
 	 * */  
	public static void showDialog(final String message) {
		 showDialog(message,new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			} 
		});
		
	}
	/**
	 * Run cur Runnable On UI thread
	 * @param nowRun
	 */
	public static void RunRunnable(Runnable nowRun)
	{
		 // On the thread recorded by initAppInfo the Runnable runs synchronously; any other thread
		 // only queues it, so it runs later and the caller does not wait for it.
		 if( MainThreadID==Thread.currentThread().getId())
			 nowRun.run() ;
		 else
			 mainHandler.post(nowRun);
	}
	/**
	 * run cur Runnable On mainThread with delay time 
	 * @param nowRun
	 * @param delayMSec
	 */
	public static void RunRunnable(Runnable nowRun,long delayMSec)
	{
		 // Always posts, even from the main thread, so the Runnable runs no sooner than delayMSec
		 // later.
		 mainHandler.postDelayed(nowRun, delayMSec);
	}
	/**
	 * Builds and shows the dialog through RunRunnable, so worker threads can call it.
	 * clickListener handles the single positive button and must dismiss the dialog itself, as the
	 * one-argument overload does.
	 */
	public static void showDialog(final String message,final DialogInterface.OnClickListener clickListener){
		 Runnable nowRun= new Runnable() { 
				@Override
				public void run() { 
					new AlertDialog.Builder(CurrentActivity).setTitle("提示！").setMessage(message)
						.setPositiveButton(" 确  认 ", clickListener)
			    		.create()
			    		 .show(); 
				}  
			};
			RunRunnable(nowRun);
		
		 
		
	}
    /**
     * Shows a confirm and cancel dialog. event runs on the UI thread only after the positive
     * button is pressed and the dialog is dismissed; the negative button only dismisses.
     */
    public static void showDialog2(final String message, final Runnable event){
    	 Runnable nowRun= new Runnable() { 
				@Override
				public void run() { 
					new AlertDialog.Builder(CurrentActivity).setTitle("提示！").setMessage(message)
						.setPositiveButton(" 确  认 ",  new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										event.run();
									}  
								})
						.setNegativeButton(" 取  消 ", new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}  
						})
			    		.create()
			    		 .show(); 
				}  
			};
			RunRunnable(nowRun);
			
	}
 
	/**
	 * show InfoToast which must ownner MainThread
	 */
	public static void  showToast(final  String message){
		 
		RunRunnable(new Runnable() {
			
			@Override
			public void run() {
				 Toast.makeText(CurrentActivity, message, 3).show(); 
			}
		});
		
		
	}
	/**
	 * 长度转化
	 */
	
	public static int dip2px_W(float dpValue) {
	    // Converts into design units first, then multiplies by density; for example, 640 on a
	    // 1920-pixel-wide window at density 2 gives 960 * 2 = 1920.
	    return Math.round((scale2Ios_W(dpValue) * density / 1) ) ; 
	}
	public static int scale2Ios_W(float dpValue) {
		// The int cast truncates; for example, 100 on a 1366-pixel-wide window gives 106.7, which
		// becomes 106.
		return (int) (winSizepx.width*dpValue/OR_WIDTH);
	}
	public static int scale2Ios_H(float dpValue) {
		return (int) (winSizepx.height*dpValue/OR_HEIGHT);
	}
	/**
	 * Same mapping as scale2Ios_W but without truncation.
	 */
	public static float scale2IosF(float dpValue) {
		return winSizepx.width*dpValue/OR_WIDTH;
	}
	public static int px2dip(float pxValue) 
	{ 
		// Rounds to the nearest dp; for example, 75 px at density 2 gives 37.5, which rounds to
		// 38.
		return Math.round(pxValue / density );
	}
	
	public static WYPoint getGxPosition(float x,float y){
        
	    // Uses separate x and y factors, so a design-space point follows the window's aspect ratio
	    // rather than the design's.
	    return WYPoint.make( (winSizepx.width/OR_WIDTH*x ), (winSizepx.height/OR_HEIGHT*y ));
	}
	public static void scale2Parent(Node node) {
		// Stretches node to fill the window exactly; the x and y factors differ when the node's
		// aspect ratio differs from the window's.
		node.setScale(winSizepx.width/node.getWidth(), winSizepx.height/node.getHeight());
	}
	public static void scale2ios(Node node){
		// Applies the same per-axis factors as getGxPosition, so a node laid out in design units
		// covers the matching window area.
		node.setScale(winSizepx.width/OR_WIDTH, winSizepx.height/OR_HEIGHT);
	}
	/**
	 * Does nothing when either node is null; otherwise node ends up with target's x and y scale,
	 * whatever its earlier scale was.
	 */
	public static void fitTarget(Node node,Node target) {
		if(node==null||target==null)
			return;
		node.setScale(1, 1);
		node.setScale(target.getScaleX(),target.getScaleY());
		
		
	}

	
	/**
	 * save info to system sharedPreferences
	 */
	public static void saveApplicationData(String Key,String Value ) { 
		// Writes with commit, which saves synchronously before returning.
		SharedPreferences sharedPreferences = CurrentActivity.getSharedPreferences(ApplicationName, Context.MODE_PRIVATE); 
		sharedPreferences.edit().putString(Key, Value).commit();
	}
	
	public static String getApplicationData(String Key) { 
		 
		SharedPreferences sharedPreferences = CurrentActivity.getSharedPreferences(ApplicationName, Context.MODE_PRIVATE); 
		// Missing keys read back as an empty string, so an absent key and a stored empty value
		// look the same.
		return sharedPreferences.getString(Key, "");
	}

	public static String getPhoneNumble() {
		
        String phoneNumble=""; 
        TelephonyManager mTelephonyMgr=(TelephonyManager)CurrentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
        // Returns whatever TelephonyManager reports, which may be null or empty when the SIM holds
        // no number.
        phoneNumble=mTelephonyMgr.getLine1Number(); 
        return phoneNumble; 
        
	}
	
    /**
     * Non-null while a progress dialog is open; it is only read or written inside Runnables sent
     * through RunRunnable.
     */
    static Dialog prosDialog;
	
	public static void showProgress(final String message) {
		
	 Runnable nowRun= new Runnable() { 
			@Override
			public void run() { 
				// If a dialog is already open, it is kept and its title is not changed, so only
				// the first message shows until stopProgress runs.
				if( prosDialog==null)
				{
						prosDialog= new ProgressDialog(CurrentActivity);
						prosDialog.setTitle(message);
				
						prosDialog.show();	
				}
			}  
		};
		RunRunnable(nowRun);
	
}
	public static void stopProgress() {
		
		Runnable nowRun=new Runnable() { 
			@Override
			public void run() {
				if(prosDialog!=null &&prosDialog.isShowing() )
					prosDialog.dismiss(); 
				// Cleared even when the dialog was not showing, so the next showProgress creates a
				// new dialog.
				prosDialog=null;
			}  
		};
		RunRunnable(nowRun);
	}

	
	public static void popSoftInput(final Context c) {
		
		Timer  timer=new Timer();
		TimerTask  t=new TimerTask (){

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) c
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				
			}};
			// The keyboard toggles 200 ms later on the Timer's own thread, not the UI thread.
			timer.schedule(t, 200);
	}

	
	/**
	 * c supplies the input method service, and a supplies the focused view whose window token
	 * identifies the keyboard's owner.
	 */
	public static void hideSoftInput(Context c, Activity a) {
		InputMethodManager inputManager = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// nothing to hide when no view has focus
		View focus = a.getCurrentFocus();
		if (focus == null)
			return;
		inputManager.hideSoftInputFromWindow(focus
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
