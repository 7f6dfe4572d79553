// Stand-in for the Hisun (Ronglian CCP) IM SDK's attachment message: id, sender, receiving account
// or group, the attached file, the app's user data and the creation time.
package com.hisun.phone.core.voice.model.im;

public class IMAttachedMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String msgId;
	private final String sender;
	private final String groupId;
	private final String filePath;
	private final String userData;
	private final String dateCreated;

	public IMAttachedMsg(String msgId, String sender, String groupId, String filePath, String userData,
			String dateCreated) {
		this.msgId = msgId;
		this.sender = sender;
		this.groupId = groupId;
		this.filePath = filePath;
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

	public String getFilePath() {
		return filePath;
	}

	public String getUserData() {
		return userData;
	}

	public String getDateCreated() {
		return dateCreated;
	}
}
