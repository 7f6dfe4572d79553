package com.almefen.demo.group.model;

/**
 * A group as the IM store keeps it (table im_group_info).
 */
public class IMGroup {
	public String groupId;
	public String name;
	public String permission;
	public String type;
	public String owner;
	public String declared;
	public String count;
}
