package com.calrinex;

import java.util.List;

/**
 * Related item for another app of the game's maker, with the friends who use it.
 */
public class RelatedApp extends RelatedItem {

	private String appId;
	private String packageName;
	private String className;
	private boolean using;
	/**
	 * The friends who use this app.
	 */
	private List<Friend> friends;

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public boolean isUsing() {
		return using;
	}
	public void setUsing(boolean using) {
		this.using = using;
	}
	public List<Friend> getFriends() {
		return friends;
	}
	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	/**
	 * The app's store page, unless a url was set.
	 */
	@Override
	public String getUrl() {
		String url = super.getUrl();
		return url != null ? url : "market://details?id=" + packageName;
	}

	@Override
	public RelatedItemType getType() {
		return RelatedItemType.RelatedApp;
	}

	@Override
	public String getTypeAsString() {
		// The string form of getType. Keep the two naming the same kind.
		return "app";
	}
}
