// Stand-in for the Hisun (Ronglian CCP) IM SDK's group notice: the group was dismissed.
package com.hisun.phone.core.voice.model.im;

public class IMDismissGroupMsg extends InstanceMsg {
	private static final long serialVersionUID = 1L;

	private final String groupId;

	public IMDismissGroupMsg(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
