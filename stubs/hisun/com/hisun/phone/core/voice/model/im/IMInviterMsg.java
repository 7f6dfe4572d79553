// Stand-in for the Hisun (Ronglian CCP) IM SDK's group notice: a group admin invites the user, with a declaration.
package com.hisun.phone.core.voice.model.im;

public class IMInviterMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String admin;
	private final String declared;

	public IMInviterMsg(String groupId, String admin, String declared) {
		this.groupId = groupId;
		this.admin = admin;
		this.declared = declared;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getAdmin() {
		return admin;
	}

	public String getDeclared() {
		return declared;
	}
}
