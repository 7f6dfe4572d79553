/*
 * HttpException subtype for request failures; each constructor passes its message, cause and code
 * to the matching superclass constructor.
 */
package com.jalritec.pianolearn.http;

public class HttpRequestException extends HttpException {

	public HttpRequestException(String message) {
		super(message);
	}

	public HttpRequestException(final Exception cause) {
		super(cause);
	}

	public HttpRequestException(final String message, final Exception cause, int code) {
		super(message, cause,code);
	}

	public HttpRequestException(final String message, final Exception cause) {
		super(message, cause);
	}

	public HttpRequestException(final String message, int code) {
		super(message, code);
	}

}
