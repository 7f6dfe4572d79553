/*
 * A LinearLayout base whose constructor recomputes shared static size constants from screen width
 * and density. It builds a repeating tiled background from a drawable resource and recycles the
 * bitmap it decoded before. It also keeps a running total of the row heights passed to addrowView.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalritec.feeltraining.app.AppHelper;

public class BBLinearLayout extends LinearLayout{
	
	Bitmap bitmap=null;
	/**
	 * Ratio of screen width to 480 px, shared by all instances and rewritten on each construction;
	 * a 720 px wide screen gives 1.5.
	 */
	public static float k;
	private int rowHight;
	public static int PAD=12;
	public static int MIDSMALLER=65;//65
	public static int MID=75;
	public static int LARGE=70;
	public static int MARGIN_S=5;
	public static int MARGIN_M=12;
	public static int MARGIN_L=14;
	public static int MARGIN_MAX=36;
	public static int HEIGHT_IMPUT_BG=260;
	public static float RADIUS=12;
	public static int SMALL=40;
	public static int FAMILY_MEMBER=60;
	public static int COMMENT_MEMBER=60;
	public int HIGHT_PICTURE=200;
	public BBLinearLayout(Context context) {
		super(context);
		try{

			k=(float) AppHelper.winSizepx.width/480;
			// The statics are overwritten on every construction; at density 3.0, getScale(65)
			// gives 130, and LARGE becomes a scaled 110, not its initial 70.
			MIDSMALLER=getScale(65);
			MID=getScale(75);
			LARGE=getScale(110);
			HEIGHT_IMPUT_BG=getScale(260);
			SMALL=getScale(40);
		}catch(Exception e){
			
		}
	}
	public BBLinearLayout(Context context,int vertical,int w,int h,int bz){
		this(context);
		setOrientation(vertical);
		setLayoutParams(new LayoutParams(w, h,bz));
	}
	public BBLinearLayout(Context context,int vertical,int w,int h){
		this(context);
		setOrientation(vertical);
		setLayoutParams(new LayoutParams(w, h));
	}
	public BitmapDrawable getBackCover(int id){
		// The previous bitmap is recycled first, so a drawable returned by an earlier call must
		// not be drawn after this runs.
		distroiyBitmap();
		bitmap = BitmapFactory.decodeResource(this.getResources(), id);
		BitmapDrawable bpd = new BitmapDrawable(bitmap);
		bpd.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		bpd.setDither(true);
		return bpd;	
	}
	private void distroiyBitmap() {
		 if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
		 }
		
	}
	
	public void addrowView(View child,int i) {
		super.addView(child);
		// Adds the caller's height to the total; nothing subtracts it when a child is removed.
		rowHight=rowHight+i;
	}	
	public int getrowHight(){
		return rowHight;
	}
	/**
	 * Scales a value designed for density 1.5 to the current screen density.
	 */
	public int getScale(int dip){
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// With density 2.0 and dip 75 this gives 75 * 2.0 / 1.5 = 100, truncated toward zero.
		return (int) (dip * scale / 1.5f);
	}
    /**
     * Converts a value at the current screen density back to density 1.5.
     */
    public int getScalePx(int px) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Inverse of getScale: px 100 at density 2.0 gives 100 * 1.5 / 2.0 = 75.
        return (int) (px * 1.5f / scale);
 
    }

}
