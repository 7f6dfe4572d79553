package com.jalritec.pianolearn.http;

/**
 * A request or its reply could not be used. When an HTTP status is known it is part of the
 * message.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String message, Exception cause, int statusCode) {
		super(message + " (HTTP " + statusCode + ")", cause);
	}

	public HttpException(String message, Exception cause) {
		super(message, cause);
	}

	public HttpException(String message, int statusCode) {
		super(message + " (HTTP " + statusCode + ")");
	}
}
