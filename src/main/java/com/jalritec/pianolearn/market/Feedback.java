/*
 * Contract a download reports its lifecycle through, from start and updates to success, failure or
 * cancel; DownloadFeedback implements it.
 */
package com.jalritec.pianolearn.market;

public interface Feedback {

	/** 下载：开始 */
	public void start(CharSequence message);

	/** 下载：成功 */
	public void success(CharSequence message);

	/** 下载：失败 */
	public void failed(CharSequence message);

	/** 下载：令重置 */
	public void cancel(CharSequence message);

	/** 下载：令更新 */
	public void update(Object data);

	/** 下载：设置不定状态 */
	public void setIndeterminate(boolean indeterminate);

	/** 下载：是否就绪 */
	public boolean isAvailable();

}
