/*
 * An activity shown as a dialog-like window pinned to the top centre, sized from screen height
 * with a fixed aspect ratio. Any content view it is given is padded by margins derived from that
 * height. It closes with a slide-up animation, and on API 11 and above a touch outside finishes
 * it.
 */
package com.jalritec.pianolearn.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;

/**
 *弹出框活动
 */
public class DialogActivity extends Activity {
	int magin;
	int marginT;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);// 隐藏标题栏
		AppHelper.initAppInfo(this);
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		/* 设置高宽 */
		p.height = (int) (d.getHeight() * 0.818);
		p.width = (int) (p.height*1142/722.0);
		p.alpha = 1.0f; // 设置本身透明度
		p.dimAmount = 0.0f; // 设置黑暗度
		// Both margins scale with screen height; at 722 px the top is about 120 and the sides and
		// bottom 30.
		marginT=(int) (d.getHeight() * 0.16620498614958448);
		magin=(int) (d.getHeight() *30/722.0);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //android 3.0 
	           setFinishOnTouchOutside(true);
	    }
		
	}
	@Override
    public void finish(){
        super.finish();
        // Called right after finish so these animations replace the default exit transition.
        overridePendingTransition(R.anim.hold, R.anim.push_up_out);
    }
	
	@Override
	public void setContentView(View view) {
		// The margins are only set in onCreate, so a content view set before that runs gets zero
		// padding.
		view.setPadding(magin, marginT, magin, magin);
		super.setContentView(view);
	}
	@Override
	public void addContentView(View view,ViewGroup.LayoutParams params) {
		view.setPadding(magin, marginT, magin, magin);
		super.addContentView(view, params);
	}
	@Override
	protected void onResume() {
		super.onResume();
		AppHelper.initAppInfo(this);
	}
}
