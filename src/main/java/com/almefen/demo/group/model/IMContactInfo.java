package com.almefen.demo.group.model;

/**
 * Nickname and portrait of a voip account or group (table im_contactinfo).
 */
public class IMContactInfo {
	public String voip;
	public int userId;
	public int portraitId;
	public String nickname;
	public String goodat;
	public String declared;
}
