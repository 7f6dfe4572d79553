package com.jalritec.weibo;

/**
 * Outcome of a Weibo sign-in (WeiboManager.auth): the account's id and name are read from
 * WeiboManager once onUserAPIInfoGet comes.
 */
public interface WeiboInterface {
	void onUserAPIInfoGet();

	void onUserAPIInfoFailed();
}
