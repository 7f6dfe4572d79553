package com.jalritec.qiniu;

import com.jalritec.api.PFInterface;
import com.jalritec.config.ServerSettings;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.UrlSafeBase64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Upload settings of the platform screens: the upload token they pass to UploadManager.put and
 * the UploadManager that sends to the app's upload host.
 */
public class Conf {

	private static final String ACCESS_KEY = "pf-upload-access-key";
	private static final String SECRET_KEY = "pf-upload-secret-key";
	private static final String BUCKET = "attachments";
	/** How long a token stays valid, in seconds. */
	private static final long TOKEN_LIFETIME = 3600;

	/**
	 * An upload token "accessKey:sign:policy": policy is the URL-safe Base64 of the put policy
	 * {scope, deadline, callbackUrl, callbackBody}, sign the URL-safe Base64 of its HMAC-SHA1 under
	 * the secret key. scope is the bucket, or "bucket:key" when key is not empty. The upload host
	 * calls back the attachment server, whose reply (with the new attachment's "id") is the
	 * upload's reply.
	 */
	public static String getToken(String key) {
		try {
			JSONObject policy = new JSONObject();
			policy.put("scope", key == null || key.length() == 0 ? BUCKET : BUCKET + ":" + key);
			policy.put("deadline", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME);
			policy.put("callbackUrl", PFInterface.qiniuCallBackUrl());
			policy.put("callbackBody", "key=$(key)&hash=$(etag)&fsize=$(fsize)&mimeType=$(mimeType)");
			String encodedPolicy = UrlSafeBase64.encodeToString(policy.toString());
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
			String sign = UrlSafeBase64.encodeToString(mac.doFinal(encodedPolicy.getBytes("UTF-8")));
			return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** An UploadManager whose uploads go to the app's upload host. */
	public static UploadManager uploadManager() {
		String url = ServerSettings.url("/qiniu/up");
		return new UploadManager(new Configuration.Builder()
				.zone(new Zone(new ServiceAddress(url), new ServiceAddress(url))).build());
	}
}
