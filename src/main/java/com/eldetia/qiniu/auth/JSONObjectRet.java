package com.eldetia.qiniu.auth;

import org.json.JSONObject;

/**
 * Outcome of an upload through IO.putFile: the upload host's JSON reply, or the reason it failed.
 */
public abstract class JSONObjectRet {

	public abstract void onSuccess(JSONObject json);

	public abstract void onFailure(Exception ex);
}
