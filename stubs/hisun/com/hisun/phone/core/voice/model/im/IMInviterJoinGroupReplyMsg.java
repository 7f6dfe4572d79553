// Stand-in for the Hisun (Ronglian CCP) IM SDK's group notice: an invited member's answer (confirm "0" accepts).
package com.hisun.phone.core.voice.model.im;

public class IMInviterJoinGroupReplyMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String admin;
	private final String member;
	private final String confirm;

	public IMInviterJoinGroupReplyMsg(String groupId, String admin, String member, String confirm) {
		this.groupId = groupId;
		this.admin = admin;
		this.member = member;
		this.confirm = confirm;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getAdmin() {
		return admin;
	}

	public String getMember() {
		return member;
	}

	public String getConfirm() {
		return confirm;
	}
}
