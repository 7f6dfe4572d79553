package com.jalritec.pianolearn.http;

import com.jalritec.pianolearn.json.JSONPARAS;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server reply: its HTTP status and its body, read as a JSON object, a bean or a list of beans.
 */
public class Response {
	private final int statusCode;
	private final String body;

	public Response(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The body as a JSON object. */
	public JSONObject asJSONObject() throws HttpException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new HttpException("reply is not a JSON object", e, statusCode);
		}
	}

	/** The body as one bean, its fields filled from the keys of the same name. */
	public <T> T asDataView(Class<T> clazz) throws HttpException {
		JSONObject json = asJSONObject();
		try {
			return JSONPARAS.getView(clazz, json);
		} catch (InstantiationException e) {
			throw new HttpException("cannot build " + clazz.getSimpleName(), e);
		} catch (IllegalAccessException e) {
			throw new HttpException("cannot build " + clazz.getSimpleName(), e);
		}
	}

	/** The body, a JSON array, as a list of beans. */
	public <T> List<T> asList(Class<T> clazz) throws HttpException {
		try {
			return JSONPARAS.getViews(clazz, new JSONArray(body));
		} catch (JSONException e) {
			throw new HttpException("reply is not a JSON array", e, statusCode);
		} catch (InstantiationException e) {
			throw new HttpException("cannot build " + clazz.getSimpleName(), e);
		} catch (IllegalAccessException e) {
			throw new HttpException("cannot build " + clazz.getSimpleName(), e);
		}
	}
}
