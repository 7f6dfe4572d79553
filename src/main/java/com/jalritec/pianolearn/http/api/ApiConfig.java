/*
 * Holds two display flags for one request, upload progress and download progress, with chainable
 * setters; init restores the defaults of upload on and download off.
 */
package com.jalritec.pianolearn.http.api;

/**
 * 网络链接api配置
 * 
 */
public class ApiConfig {
	/** 链接上传时的显示 */
	private boolean isUpProgress;
	
	/** 链接下载时的显示 */
	private boolean isDownProgress;
		

	public ApiConfig() {
		init();
	}
	
	public void init(){
		isUpProgress = true;
		
		isDownProgress = false;
	}

	/**
	 * Sets only the upload-progress flag; the download flag is left unchanged.
	 */
	public ApiConfig setDialog(boolean isDialog) {
		isUpProgress = isDialog;
		return this;
	}

	public boolean isUpProgress() {
		return isUpProgress;
	}
	
	public boolean isDownProgress() {
		return isDownProgress;
	}
	
	public ApiConfig setDownProgress(boolean isProgress) {
		isDownProgress = isProgress;
		return this;
	}

	
}
