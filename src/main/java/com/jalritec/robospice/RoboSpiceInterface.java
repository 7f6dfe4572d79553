package com.jalritec.robospice;

/**
 * Receives the outcome of a request started through RoboSpiceManager (called by
 * RoboSpiceInstance; on the activity's UI thread when the request was given one).
 */
public interface RoboSpiceInterface {

	void onRequestSuccess(RoboSpiceInstance request, String json, String url);

	void onRequestFailed(RoboSpiceInstance request, String url);
}
