/*
 * POST counterpart of DownloadPublication: it sends the stored object's toString as the body
 * through httpJOSONRequester on a daemon thread. It uses the same listener interface and message
 * codes: 1 only for status 200, 3 for any other status (carrying the Response) or for an
 * IOException (carrying nothing), 2 when no response comes back, and 4 last in every case. excute
 * requires both a body object and a URL.
 */
package com.jalritec.pianolearn.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.http.api.ApiConfig;
import com.jalritec.pianolearn.market.DownloadFeedback;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

/**
 * 用于提交信息
 *
 */
public final class UpdatePublication {
	public static final String JSON = "json";
	protected final String TAG = "UpdatePublication";
	private String access = MyApp.getInstance().getAccsess_token_local();
	private String access_code;
	private Context context;
	private Handler handler = null;// 消息
	private Runnable runnable = null;
	private Thread thread = null;
	/**
	 * Body source for the request; the worker sets it back to null once serialised.
	 */
	private Object object = null;
	private String url = null;
	private DownloadPublication.myOnsendInfomationListener onsendInfomationListener = null;

	/**
	 * 在后台线程中发送POST请求，结果通过回调返回。
	 * 
	 * @param mContext
	 *            android应用上下文
	 */
	public UpdatePublication(Context mContext) {
		// The token code is read once here; setAccess replaces both values.
		access_code = MyApp.getInstance().getAccess_token_code();
		this.context = mContext;
		init();
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * set listener
	 * 
	 * @param onsendInfomationListener
	 */
	public void setOnsendInfomationListener(
			DownloadPublication.myOnsendInfomationListener onsendInfomationListener) {
		this.onsendInfomationListener = onsendInfomationListener;
	}

	public DownloadPublication.myOnsendInfomationListener getOnsendInfomationListener() {
		return onsendInfomationListener;
	}

	private void init() {
		// 消息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 返回结果
				try {
					// Progress feedback is cleared on every message; failures are ignored.
					DownloadFeedback.getInstance().success("");
				} catch (Exception e) {

				}
				if (onsendInfomationListener != null) {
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
				httpJOSONRequester sendrqter = new httpJOSONRequester(context);
				HttpPost post = new HttpPost(url);
				// 给认证
				if (access != null) {
					post.addHeader("User-VerifyCode", access);
					post.addHeader("User-Code", access_code);
				}
				try {
					// Clearing object means getObject returns null afterwards, and
					// excute(apiConfig) then returns early without sending.
					String sendobj = object.toString();
					object = null;
					Response response = sendrqter.getResponse(post, sendobj);
					if (response != null) {
						Message message = new Message();
						// A non-200 reply reaches onSendFaild with the Response as obj, while the
						// IOException path below passes a null obj.
						if (response.getStatusCode() == HttpStatus.SC_OK)
							message.what = 1;
						else
							message.what = 3;
						message.obj = response;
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
					Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);
				}

			}
		};
		thread = new Thread(runnable);
		// A daemon thread does not keep the process alive while the request is pending.
		thread.setDaemon(true);
	}

	/**
	 * 在后台线程中发送POST请求，结果通过回调返回。
	 * 
	 * @param obj
	 *            提交的数据
	 * @param mUrl
	 *            请求地址
	 * @param lis
	 *            回调事件
	 * @param apiConfig
	 *            请求配置
	 */
	public void excute(Object obj, String mUrl,
			DownloadPublication.myOnsendInfomationListener lis, ApiConfig apiConfig) {
		this.onsendInfomationListener = lis;
		// The listener is set even when this early return sends nothing.
		if (obj == null || mUrl == null)
			return;
		this.object = obj;
		this.url = mUrl;
		// 判断是否需要动画效果
		if (apiConfig.isUpProgress()) {
			// 开启下载动画
			try {
				// Progress is shown only when isUpProgress is set, unlike the GET path, which
				// checks isDownProgress.
				DownloadFeedback.getInstance().send("请求中");
			} catch (Exception e) {

			}
		}
		// The thread from init can start only once per instance.
		thread.start();
	}

	/**
	 * 在后台线程中发送POST请求，结果通过回调返回。
	 * 需设置endpoint
	 * 
	 * @param apiConfig
	 *            请求配置
	 */
	public void excute(ApiConfig apiConfig) {
		// Reuses the object, url and listener set earlier; a null object or url makes this a
		// no-op.
		excute(object, url, onsendInfomationListener, apiConfig);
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

}
