// Stand-in for the Hisun (Ronglian CCP) IM SDK's group notice: the admin's answer to a join request (confirm "0" accepts).
package com.hisun.phone.core.voice.model.im;

public class IMReplyJoinGroupMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String admin;
	private final String confirm;

	public IMReplyJoinGroupMsg(String groupId, String admin, String confirm) {
		this.groupId = groupId;
		this.admin = admin;
		this.confirm = confirm;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getAdmin() {
		return admin;
	}

	public String getConfirm() {
		return confirm;
	}
}
