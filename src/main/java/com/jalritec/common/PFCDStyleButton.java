/*
 * Shows a CD-style control for one tone: a name, a background or remote image, a VIP marker, and a
 * button that moves between stop, prepare and playing. Tapping goes from playing to stop or from
 * stop to prepare. setState updates the icon and spinner and informs the listener. downloadTone
 * fetches the tone on a worker thread into app-private storage, under a name made by MD5Encode of
 * its URL. It then posts the outcome through handler, so the state changes on the looper of the
 * thread that created the view.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;

public class PFCDStyleButton extends RelativeLayout {

	public static enum CDState {
		STATE_STOP, STATE_PREPARE, STATE_PLAYING,
	}

	/**
	 * Called by setState on every change, and also on every setting of STATE_STOP, even when
	 * already stopped.
	 */
	public interface CDStateLisener {
		public void onStateChaged(PFCDStyleButton button, CDState state);
	}

	private ProgressBar progressBar;
	private TextView name;
	private ImageView cdImage;
	private ImageView button;
	/**
	 * The icon shown while playing, while res_play is shown while stopped; the setters can replace
	 * either one.
	 */
	private int res_stop = R.drawable.btn_stop_hd;
	private int res_play = R.drawable.btn_play_hd;
	public boolean isfree = true;

	private TextView vipIcon;
	public InstrumentedDraweeView cdDraweeView;

	 CDStateLisener lisener;
	/**
	 * Attachment id as a decimal string. downloadTone and getFile parse it with Integer.valueOf,
	 * which throws NumberFormatException for null or non-numeric text.
	 */
	public String toneFile;
	/**
	 * Carries the download outcome: 0 means the file is ready and sets playing, 1 means it failed
	 * and sets stop.
	 */
	Handler handler 	= new Handler() {   
	    @Override  
	    public void handleMessage(Message msg) {   
	        super.handleMessage(msg);   
	        switch(msg.what){ 
	    		case 0:
	    			setState(CDState.STATE_PLAYING);
	    			break;
	    		case 1:
	    			setState(CDState.STATE_STOP);
	    			break;
	    		default:
	    			break;
	        }
	    }
	};

	public PFCDStyleButton(Context context) {
		this(context, null);
	}

	public PFCDStyleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PFCDStyleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.common_cd_layout, this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		name = (TextView) findViewById(R.id.name);
		cdDraweeView = (InstrumentedDraweeView) findViewById(R.id.bg_img_draw);
		
		vipIcon = (TextView) findViewById(R.id.vip_icon);
		button = (ImageView) findViewById(R.id.button);
		button.setImageResource(R.drawable.btn_play_hd);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap while preparing does nothing, so an ongoing download is not restarted.
				if (state == CDState.STATE_PLAYING) {
					setState(CDState.STATE_STOP);
				} else {
					if (state == CDState.STATE_STOP) {
						setState(CDState.STATE_PREPARE);						
					}
				}

			}
		});
		cdImage = (ImageView) findViewById(R.id.bg_img);

		init(attrs, defStyle);
		// Assigned directly rather than through setState, so no listener is told of the initial
		// state.
		state = CDState.STATE_STOP;
	}

	CDState state;

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.PFCDStyleButton, defStyle, 0);

		// A missing cd_name attribute clears the text; a missing cd_drawable falls back to
		// btn_yuansheng_normal.
		String nameStr = a.getString(R.styleable.PFCDStyleButton_cd_name);
		if (!TextUtils.isEmpty(nameStr)) {
			name.setText(nameStr);
		} else {
			name.setText("");
		}

		int cdbg = a.getResourceId(R.styleable.PFCDStyleButton_cd_drawable,
				R.drawable.btn_yuansheng_normal);
		cdImage.setBackgroundResource(cdbg);
		// TypedArray is a shared resource and must be recycled after reading.
		a.recycle();

	}

	public CDState getState() {
		return state;
	}

	public void setState(CDState state) {
		// Must be computed before the assignment below, or it would always be false.
		boolean changed = this.state != state;
		this.state = state;
		if (state == CDState.STATE_PLAYING) {
			button.setImageResource(res_stop);
		} else if (state == CDState.STATE_STOP){
			button.setImageResource(res_play);
		}

		// Preparing swaps the button for the spinner; the other states show the button again.
		if (state == CDState.STATE_PREPARE) {
			button.setVisibility(GONE);
			progressBar.setVisibility(VISIBLE);
		} else {
			progressBar.setVisibility(GONE);
			button.setVisibility(VISIBLE);
		}

		if (lisener != null && (changed || state == CDState.STATE_STOP)) {
			lisener.onStateChaged(this, state);
		}
	}

	public void setCdImageDrawable(int resid) {
		cdImage.setBackgroundResource(resid);
	}

	public void setCDName(String name) {
		// Unlike init, an empty name keeps the current text.
		if (!TextUtils.isEmpty(name)) {
			this.name.setText(name);
		}
	}

	public void setLisener(CDStateLisener lisener) {
		this.lisener = lisener;
	}
	
	
	
	public void setCdDraweeViewUri(String pid ){
		
	 	 // Asks for an 80x80 image; passing the old controller lets Fresco reuse it instead of
	 	 // building a new one.
	 	 String uri = PFInterface.imageAttachmentUrl(pid, new PFInterface.Size(80, 80));
		 // 使用Fresco.newDraweeControllerBuilder进行DraweeController的创建
		 ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
		 // 设置一个旧的Controller并添加一个ControllerListener来进行处理
		 PipelineDraweeControllerBuilder ctrlBuilder = Fresco.newDraweeControllerBuilder()
		         .setImageRequest(imageRequest)
		         .setOldController(cdDraweeView.getController());
		 DraweeController draweeController = ctrlBuilder.setControllerListener(cdDraweeView.getListener()).setAutoPlayAnimations(true).build();
		 cdDraweeView.setController(draweeController);  
		
	}
	
	public void downloadTone() {
		
		final String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(toneFile));
		File localFile = MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url)); 
		
		// An already downloaded file skips the worker thread and goes straight to playing.
		if (!PTTJDownLoadUtil.fileexits(localFile.getAbsolutePath())){
			setState(CDState.STATE_PREPARE);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					PTTJDownLoadUtil ptTJDownLoadUtil = new PTTJDownLoadUtil(MusicApplication.shareInstance());
				
					// Saves under the same MD5Encode(url) name that the existence check above and
					// getFile look for.
					boolean success =   ptTJDownLoadUtil.downFiletoDecive(url, PTTJDownLoadUtil.MD5Encode(url));
					
					if (success) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					} 
				}
			}).start();
		}else {
			handler.sendEmptyMessage(0);
		}
	}

	
	/**
	 * Returns the local path of the downloaded tone, or null when it is not there yet.
	 */
	public String getFile() {
		final String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(toneFile));
	
		File localFile = MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url));
	  String path =   localFile.getAbsolutePath();
		if (!PTTJDownLoadUtil.fileexits	(path)){
			path = null;
		}
		return path;
	}
	
	public void setFree(boolean isfree){
		this.isfree = isfree;
		// The VIP marker is shown only for items that are not free.
		vipIcon.setVisibility(isfree? GONE: VISIBLE);
	}

	public void setRes_stop(int res_stop) {
		this.res_stop = res_stop;
		// Only the icon of the current state is swapped now; otherwise the new icon appears on the
		// next matching setState.
		if (state == CDState.STATE_PLAYING) {
			button.setImageResource(res_stop);
		}
	}

	public void setRes_play(int res_play) {
		this.res_play = res_play;
		if (state == CDState.STATE_STOP) {
			button.setImageResource(res_play);
		}
	}
}
