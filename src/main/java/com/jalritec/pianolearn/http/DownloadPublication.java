/*
 * Runs one authenticated HTTP GET on a background thread and reports the outcome through a
 * Handler. A no-argument Handler binds to the constructing thread's Looper, so the constructor
 * must run on a looper thread. excute stores the listener and URL, optionally shows a progress
 * message, and starts the thread built in init. The worker posts result code 1, 2 or 3, then
 * always 4, and handleMessage clears the progress feedback and routes each code to the listener.
 * url, access and the listener are shared with the worker, so they must be set before excute.
 */
package com.jalritec.pianolearn.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.http.api.ApiConfig;
import com.jalritec.pianolearn.market.DownloadFeedback;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;

/**
 * 用于下载信息
 *
 */
public final class DownloadPublication {
	/** JSON */
	public static String JSON = "json";
	protected final String TAG = "UpdatePublication";
	protected boolean https;// true的话，请求https
	/**
	 * Read here at construction and again in init; setAccess can replace it before the request
	 * starts.
	 */
	private String access = MyApp.getInstance().getAccsess_token_local();
	private String access_code;
	private Context context;
	private Handler handler = null;// 消息
	private Runnable runnable = null;
	private Thread thread = null;
	private String url = null;
	private myOnsendInfomationListener onsendInfomationListener = null;

	/**
	 * 在后台线程中发送GET请求，结果通过回调返回。
	 * 
	 * @param mContext
	 *            android应用上下文
	 */
	public DownloadPublication(Context mContext) {
		access_code = MyApp.getInstance().getAccess_token_code();
		this.context = mContext;
		https = false;
		init();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * set listener
	 * 
	 * @param onsendInfomationListener
	 */
	public void setOnsendInfomationListener(
			myOnsendInfomationListener onsendInfomationListener) {
		this.onsendInfomationListener = onsendInfomationListener;
	}

	/**
	 * 是否为https
	 * 
	 * @param mUrl
	 */
	public void setHttps(boolean mUrl) {
		this.https = mUrl;
	}

	private void init() {
		access = MyApp.getInstance().getAccsess_token_local();
		// 消息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 返回结果
				try {
					// Feedback is cleared on every message, code 4 included; any failure there is
					// ignored.
					DownloadFeedback.getInstance().success("");
				} catch (Exception e) {

				}
				if (onsendInfomationListener != null) {
					// 1 success with the response, 2 no response, 3 IOException, 4 finished.
					switch (msg.what) {
					case 1:
						onsendInfomationListener.onSendSuccess(msg.obj);
						break;
					case 2:
						onsendInfomationListener.onNetWorksError();
						break;
					case 3:
						onsendInfomationListener.onSendFaild(msg.obj);
						break;
					case 4:
						onsendInfomationListener.onFinaly();
						break;
					default:
						break;
					}
				}
			}
		};
		// 线程
		runnable = new Runnable() {

			@Override
			public void run() {
				// 开始处理
				httpGalRequester requester = new httpGalRequester(context);
				// url is read when the thread runs, so the value set by excute is the one used.
				HttpGet get = new HttpGet(url);
				// 给认证
				if (access != null) {
					// Both headers are added only when the local token is non-null.
					get.addHeader("User-VerifyCode", access);
					get.addHeader("User-Code", access_code);
				}
				try {
					if (requester.getResponse(get, https)) {
						Message message = new Message();
						message.what = 1;
						message.obj = requester.mResponse;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					}
				} catch (IOException e) {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
				} finally {
					// Posted after every outcome, so onFinaly always follows the result callback,
					// even when an unchecked exception escapes.
					Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);
				}

			}
		};
		thread = new Thread(runnable);
	}

	/**
	 * 在后台线程中发送GET请求，结果通过回调返回。
	 * 
	 * @param url
	 *            请求地址
	 * @param lis
	 *            回调事件
	 * @param apiConfig
	 *            请求配置
	 */
	public void excute(String url, myOnsendInfomationListener lis,
			ApiConfig apiConfig) {
		// The listener is replaced before the null check, so a null url still swaps the listener
		// but sends nothing.
		this.onsendInfomationListener = lis;
		if (url == null)
			return;
		this.url = url;
		// 判断是否需要动画效果
		if (apiConfig.isDownProgress()) {
			// 开启下载动画
			try {
				DownloadFeedback.getInstance().send("请求中");
			} catch (Exception e) {

			}
		}
		// A Thread can be started once, so each instance serves a single request.
		thread.start();
	}

	/**
	 * 在后台线程中发送GET请求，结果通过回调返回。
	 * 需设置endpoint
	 * 
	 * @param apiConfig
	 *            请求配置
	 */
	public void excute(ApiConfig apiConfig) {
		// Reuses the url and listener given earlier through the setters.
		excute(url, onsendInfomationListener, apiConfig);
	}

	/**
	 * 设置认证
	 * 
	 * @param mAccess
	 * @param access_code_
	 */
	public void setAccess(String mAccess, String access_code_) {
		this.access = mAccess;
		this.access_code = access_code_;
	}

	public interface myOnsendInfomationListener {
		/** 成功 */
		public void onSendSuccess(Object obj);

		/** 失败 */
		public void onSendFaild(Object obj);

		/** 网络错误 */
		public void onNetWorksError();

		/** ok */
		public void onFinaly();

	}
}
