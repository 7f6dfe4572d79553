// Stand-in for the Hisun (Ronglian CCP) IM SDK's group notice: a member left the group.
package com.hisun.phone.core.voice.model.im;

public class IMQuitGroupMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String member;

	public IMQuitGroupMsg(String groupId, String member) {
		this.groupId = groupId;
		this.member = member;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getMember() {
		return member;
	}
}
