package com.almefen.demo.group.model;

/**
 * One row of the conversation list (CCPSqliteManager.queryIMConversation): a chat session, or
 * (type 2) the group notices.
 */
public class IMConversation {

	private String id;
	private String contact;
	private String dateCreated;
	private String recentMessage;
	private String unReadNum;
	private int type;
	// The group notices' entry has none: empty text, which the list's JSON parse refuses.
	private String userData = "";

	/** The session id: a voip account, or a group id starting with "g". */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The group name, or the session id when there is none. */
	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getRecentMessage() {
		return recentMessage;
	}

	public void setRecentMessage(String recentMessage) {
		this.recentMessage = recentMessage;
	}

	/** Number of unread messages, as text. */
	public String getUnReadNum() {
		return unReadNum;
	}

	public void setUnReadNum(String unReadNum) {
		this.unReadNum = unReadNum;
	}

	/** 1 a chat session, 2 the group notices. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** User data (JSON) of the session's latest message. */
	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	/** Group sessions have ids starting with "g". */
	public boolean isGroup() {
		return id != null && id.startsWith("g");
	}
}
