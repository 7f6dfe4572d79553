/*
 * Stand-in for the Sina Weibo share SDK's message of several parts (text, image).
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
}
