package com.jalritec.config;

/**
 * Base addresses of the music platform's servers, each without a trailing "/" (PFInterface
 * appends paths such as "/login"), and the small delay the list screens wait before their first
 * load.
 */
public class AppConstants {

	/** Platform API. */
	public static final String PLATFORM_SERVER_BASE_URL = ServerSettings.url("/api");

	/** Account API: login, register, binding. */
	public static final String PLATFORM_ACCOUNT_BASE_URL = ServerSettings.url("/account");

	/** Attachments: downloads, images, the upload callback. */
	public static final String PLATFORM_SERVER_ATTACHMENT_URL = ServerSettings.url("/files");

	/** Web pages shown in the app's web views and shared links. */
	public static final String PLATFORM_MUSIC_WEB_SERVER = ServerSettings.url("/web");

	/** Open / oauth API. */
	public static final String PLATFORM_OPEN_BASE_URL = ServerSettings.url("/open");

	/** Milliseconds a list screen waits after it is shown before it loads its first page. */
	public static final Integer LIST_DELAY_LOAD_TIME = Integer.valueOf(200);
}
