package com.telvovo.pushdialog;

/**
 * One app of the "more apps" list. file_url is the icon: a drawable name when
 * isPictureInResources is set, otherwise a file in the apps file folder.
 */
public class Info {
	public String name;
	public String englishName;
	public String androidUrl;
	public String packagename;
	public Object file_url;
	public boolean isPictureInResources;
}
