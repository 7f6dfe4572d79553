package com.jalritec.config;

/**
 * The one place that says where the app's servers are. Every server address the app uses is
 * built from host(): the system property "pianolearn.server" when a start or a test sets it,
 * otherwise the replacement server on this machine.
 */
public final class ServerSettings {

	public static final String DEFAULT_HOST = "http://127.0.0.1:8765";

	private ServerSettings() {
	}

	public static String host() {
		return System.getProperty("pianolearn.server", DEFAULT_HOST);
	}

	/** host() followed by a path such as "/api". */
	public static String url(String path) {
		return host() + path;
	}
}
