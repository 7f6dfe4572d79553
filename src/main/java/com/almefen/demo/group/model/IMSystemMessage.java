/*
 * Holds one im_group_notice row as fields with getters and setters. Either constructor builds it:
 * the full one from a whole row, or the empty one followed by setters. Every field but id has a
 * setter, so a notice's key stays fixed once built.
 */
package com.almefen.demo.group.model;

/**
 * A group notice (table im_group_notice): join requests, invitations, replies, quits and
 * dismissals, with messageType the notice code (401 to 408).
 */
public class IMSystemMessage {

	/**
	 * Text form of the row's INTEGER ID key, which SQLite's AUTOINCREMENT assigns on insert.
	 */
	private String id;
	private int messageType;
	private String verifyMsg;
	private int state;
	private String groupId;
	private String who;
	private int isRead;
	private String curDate;

	/**
	 * Leaves the text fields null and the int fields 0 until the setters fill them.
	 */
	public IMSystemMessage() {
	}

	/**
	 * The parameters follow the column order of im_group_notice: ID, MSGTYPE, VERIFY_MSG, STATE,
	 * GROUPID, WHO, ISREAD, CURDATE.
	 */
	public IMSystemMessage(String id, int messageType, String verifyMsg, int state, String groupId, String who,
			int isRead, String curDate) {
		this.id = id;
		this.messageType = messageType;
		this.verifyMsg = verifyMsg;
		this.state = state;
		this.groupId = groupId;
		this.who = who;
		this.isRead = isRead;
		this.curDate = curDate;
	}

	/** The notice's key in im_group_notice (updateNoticeMessageStatus, updateNoticeMessageRead). */
	public String getId() {
		return id;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getVerifyMsg() {
		return verifyMsg;
	}

	public void setVerifyMsg(String verifyMsg) {
		this.verifyMsg = verifyMsg;
	}

	public int getState() {
		return state;
	}

	/**
	 * Changes only this object, not the stored row it was read from.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = who;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getCurDate() {
		return curDate;
	}

	public void setCurDate(String curDate) {
		this.curDate = curDate;
	}
}
