package com.jalritec.pianolearn.http;

/**
 * Holds one flag per message kind, as named in the field comments.
 */
public class MessageManager {
	boolean dynamic;	//动态消息
	boolean care;	//关注消息
	boolean cupple;	//情侣邀请消息

}
