/*
 * Turns an instant message's text and its JSON user data into a typed value: msg_type in the user
 * data picks text, card, image or link, and image and link messages are themselves JSON bodies
 * that Gson deserialises into this class. The IMTextMsg overload only passes the message's two
 * strings on. A message with an empty body or empty user data, another msg_type, or an image
 * without an id or a link without a url, falls back to the unknown type with a placeholder text.
 */
package com.jalritec.model.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.jalritec.ychmusic.activity.PFChatActivity;

/**
 * 消息模型来源于aMsg.getMessage()和aMsg.getUserData()
 */

public class TypedMessage {
	public MessageType getMessageType() {
		return messageType;
	}

	public String getMessageContent() {
		return messageContent;
	}

	private MessageType messageType;
	private String messageContent;
	private ImageInfo img_info;
	private LinkInfo link_info;

	public ImageInfo getImg_info() {
		return img_info;
	}

	public LinkInfo getLink_info() {
		return link_info;
	}

	public static TypedMessage parse(final IMTextMsg aMsg) {
		return parse(aMsg.getMessage(), aMsg.getUserData());
	}

	private void setMessageUnKnown(){
		messageType = MessageType.Type_UnKnown;
		messageContent = "[不支持的消息类型]";
		if (!TextUtils.isEmpty(alert))
			messageContent = alert;
	}

	/**
	 * Only ever filled by Gson from a message body; when it is set, it replaces the unknown-type
	 * placeholder.
	 */
	private String alert;

	public static TypedMessage parse(final String message, final String userDataString) {
		TypedMessage typedMessage = new TypedMessage();
		// Both the body and the user data are needed to decide the type, so a missing one yields
		// the unknown type at once.
		if (TextUtils.isEmpty(message) || TextUtils.isEmpty(userDataString)) {
			typedMessage.setMessageUnKnown();
			return typedMessage;
		}

		final Gson gson = new Gson();
		final PFChatActivity.UserDataBean userData = gson.fromJson(userDataString, PFChatActivity.UserDataBean.class);
		if (userData.msg_type == 0) {
			typedMessage.messageType = MessageType.Type_Text;
			typedMessage.messageContent = message;// 文本消息
		} else if (userData.msg_type == 1) {
			//卡片
			typedMessage.messageType = MessageType.Type_Insert;
			typedMessage.messageContent = userData.msg_data.message;
		} else if (userData.msg_type == 2) {
			// 图片消息
			typedMessage = gson.fromJson(message, TypedMessage.class);
			typedMessage.messageType = MessageType.Type_Image;
			typedMessage.messageContent = "[图片]";
			if(typedMessage.img_info==null||TextUtils.isEmpty(typedMessage.img_info.getId())){
				typedMessage.setMessageUnKnown();
			}
		} else if (userData.msg_type == 3) {
			// 链接
			typedMessage = gson.fromJson(message, TypedMessage.class);
			typedMessage.messageType = MessageType.Type_Link;
			typedMessage.messageContent = "[链接]:" + (typedMessage.link_info == null ? "" : typedMessage.link_info.getTitle());
			if (TextUtils.isEmpty(typedMessage.messageContent))
				typedMessage.messageContent = "[链接]";
			if(typedMessage.link_info==null||TextUtils.isEmpty(typedMessage.link_info.getUrl())){
				typedMessage.setMessageUnKnown();
			}
		} else {
			// If the body is not JSON, the fresh instance made at the top is kept, so
			// setMessageUnKnown still runs on it.
			try {
				typedMessage = gson.fromJson(message, TypedMessage.class);
			} catch (JsonSyntaxException e) {
				// 内容不是JSON，按未知类型处理
			}
			typedMessage.setMessageUnKnown();
		}
		return typedMessage;
	}
}
