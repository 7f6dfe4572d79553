// Stand-in for the Hisun (Ronglian CCP) IM SDK's text message: id, sender, receiving account or
// group, text, the app's user data and the creation time.
package com.hisun.phone.core.voice.model.im;

public class IMTextMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String msgId;
	private final String sender;
	private final String groupId;
	private final String message;
	private final String userData;
	private final String dateCreated;

	public IMTextMsg(String msgId, String sender, String groupId, String message, String userData,
			String dateCreated) {
		this.msgId = msgId;
		this.sender = sender;
		this.groupId = groupId;
		this.message = message;
		this.userData = userData;
		this.dateCreated = dateCreated;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getSender() {
		return sender;
	}

	/** The receiver: a voip account or a group id. */
	public String getGroupId() {
		return groupId;
	}

	public String getMessage() {
		return message;
	}

	public String getUserData() {
		return userData;
	}

	public String getDateCreated() {
		return dateCreated;
	}
}
