/*
 * Builds the signed API token sent with each request and holds state that the request classes
 * share. getApiToken URL-encodes any keyword value, wraps the URL-safe Base64 of the URL in a
 * small JSON object with fixed appId and apiVersion plus optional userId and userToken,
 * Base64-encodes that JSON and signs it with HMAC-SHA1 through hmacsha1Sign. getRequestMap
 * remembers Last-Modified values per URL for the GET request, which locks on it for every access.
 * isEmpty is the null-or-empty test the callers use.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.qiniu.android.utils.UrlSafeBase64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RoboSpiceConsts {
	
	private static final String HMAC_SHA1 = "HmacSHA1";
	
	public static String lastModified = "";
	public static String eTag = "";
	public static String ifNoneMatch = "";
	public static String ifModifiedSince = "";
	
	private static final String TAG = "RoboSpiceConsts";
	/**
	 * Keys are the request URL followed by "lastModified", and values are Last-Modified header
	 * strings. The map is not synchronized itself, so RoboSpiceGetRequest locks on the map object
	 * around each read and write.
	 */
	public static HashMap<String, String> getRequestMap = new HashMap<String, String>();
	
	public static String getApiToken(String string, String userId, String userToken, String appId, String appVersion) {
	    
        // URL-encode everything after "keyword=" before signing
        String result = string;
        // Only the text after the first "keyword=" is encoded, up to the end of the string, so
        // later parameters are encoded with it. For example, "a?keyword=x y&b=1" becomes
        // "a?keyword=x+y%26b%3D1".
        if (result.contains("keyword=")){
            int i = result.indexOf("keyword=");
            // Adding 8 skips the eight characters of "keyword=", so head keeps the parameter name
            // unencoded.
            String head = result.substring(0, i + 8);
            String keyword = result.substring(i + 8, result.length());
            Log.i(TAG, "param = " + keyword);
            try {
                // If UTF-8 is reported as unsupported, keyword stays raw and the unencoded URL is
                // signed.
                keyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            result = head + keyword;
            Log.i(TAG, "encoded url = " + result);
        }
        String encodedUrl = UrlSafeBase64.encodeToString(
                result);

        String jsonString = "{\"url\":\"";
        jsonString += encodedUrl + "\",\"appId\":\"2\",\"apiVersion\":\"1.0\"";
        // userId is left out when it is null, empty or "0", and userToken when it is null or
        // empty.
        if (!isEmpty(userId) && !userId.equals("0")) {
            jsonString += ",\"userId\":\"" + userId + "\"";
        }

        if (!isEmpty(userToken)) {
            jsonString += ",\"userToken\":\"" + userToken + "\"";
        }

        jsonString += "}";

        try {
            // The JSON is parsed only to log whether it is well formed. The result is discarded,
            // and a parse error does not stop signing.
            new JSONObject(jsonString);
            Log.i(TAG, "Json parse success");
        } catch (JSONException ex) {
            Log.e(TAG, "Json Error!");
            ex.printStackTrace();
        }
        
        Log.i(TAG, "jsonString = " + jsonString);
        
        String encodedJson = UrlSafeBase64.encodeToString(
                jsonString);

        try {
            // The HMAC runs over the Base64 text of the JSON, not the JSON itself, and the raw
            // digest bytes are then Base64-encoded again.
            byte[] b = hmacsha1Sign(encodedJson, "YOUR_API_SECRET");
            String sign = UrlSafeBase64.encodeToString(b);
            Log.i(TAG, "sign = " + sign);
            return sign;
        } catch (InvalidKeyException ex) {
            Log.e(TAG, "InvalidKeyException");
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "NoSuchAlgorithmException");
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "UnsupportedEncodingException");
            ex.printStackTrace();
        }
        Log.e(TAG, "Sign Error!");
        // Any signing failure returns an empty string, and callers treat an empty token as absent
        // and send no token header.
        return "";
    }
	
	/**
	 * The key bytes are taken as UTF-8, and the data passed in is URL-safe Base64 text.
	 */
	private static byte[] hmacsha1Sign(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException,
            UnsupportedEncodingException {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        SecretKeySpec keySpec = new SecretKeySpec(
                key.getBytes("UTF-8"), HMAC_SHA1);
        mac.init(keySpec);
        return mac.doFinal(data.getBytes());
    }
	
	/**
	 * Signs byteArray with HMAC-SHA1 under key and returns whatever MD5.encode makes of the raw
	 * digest.
	 */
	public static String getSignature(byte[] byteArray, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(byteArray);
        return MD5.encode(rawHmac);
    }
	
	public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

}
