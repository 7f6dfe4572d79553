package com.almefen.demo.group.model;

import com.almefen.demo.tools.CCPUtil;
import com.jalritec.api.AccountInfoManager;

/**
 * One chat message as the IM store keeps it (table im_message). msgType: 1 text (typed by its
 * user data), 2 file, 3 voice, 4 card, 5 and 6 typed text. isRead 0 means unread. imState: 0
 * sending, 1 sent, 2 failed.
 */
public class IMChatMessageDetail {

	private String messageId;
	private String sessionId;
	private int messageType;
	private String groupSender;
	private int readStatus;
	private int imState;
	private String dateCreated;
	private String curDate;
	private String userData;
	private String messageContent;
	private String fileUrl;
	private String filePath;
	private String fileExt;
	private int duration;

	public IMChatMessageDetail(String messageId, String sessionId, int messageType, String groupSender,
			int readStatus, int imState, String dateCreated, String curDate, String userData,
			String messageContent, String fileUrl, String filePath, String fileExt) {
		this.messageId = messageId;
		this.sessionId = sessionId;
		this.messageType = messageType;
		this.groupSender = groupSender;
		this.readStatus = readStatus;
		this.imState = imState;
		this.dateCreated = dateCreated;
		this.curDate = curDate;
		this.userData = userData;
		this.messageContent = messageContent;
		this.fileUrl = fileUrl;
		this.filePath = filePath;
		this.fileExt = fileExt;
	}

	/**
	 * A new message of this account into session sessionId, dated now, in send state imState; its
	 * id is set once the IM device has taken it. An own message is read.
	 */
	public static IMChatMessageDetail getGroupItemMessage(int msgType, int imState, String sessionId) {
		String now = CCPUtil.getDateCreate();
		return new IMChatMessageDetail(null, sessionId, msgType,
				AccountInfoManager.sharedManager().userRonglianVoipAccount(), 1, imState, now, now, null, null,
				null, null, null);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getMessageType() {
		return messageType;
	}

	/** The voip account that sent the message. */
	public String getGroupSender() {
		return groupSender;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public int getImState() {
		return imState;
	}

	public void setImState(int imState) {
		this.imState = imState;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public String getCurDate() {
		return curDate;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileExt() {
		return fileExt;
	}

	/** Length of a voice message in seconds (0 for other messages). */
	public int getDuration() {
		return duration;
	}
}
