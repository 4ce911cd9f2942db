/*
 * Holds one related-content entry: a target URL, banner URLs by orientation and resolution, a
 * position, a size type and display dates. Subclasses supply the type. factoryFromType picks a
 * subclass from a type string, and click opens the URL with ACTION_VIEW.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

public abstract class RelatedItem
{
	public static final int SIZE_TYPE_LARGE_WITH_BUTTON = 1;
	public static final int SIZE_TYPE_LARGE = 2;
	public static final int SIZE_TYPE_SMALL = 3;
	/**
	 * Resolution values passed to the banner getters; only 1 selects the high-resolution URL.
	 */
	public static final int RESOLUTION_NORMAL = 0;
	public static final int RESOLUTION_HIGH = 1;
	
	private String url;
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public enum RelatedItemType {
		RelatedSite,
		WhatsNew,
		RelatedApp,
		GameMode,
	}
	
	private String bannerUrlPortraitHightResolution;
	public void setBannerUrlPortraitHightResolution(
			String bannerUrlPortraitHightResolution) {
		this.bannerUrlPortraitHightResolution = bannerUrlPortraitHightResolution;
	}

	public void setBannerUrlLandscapeHightResolution(
			String bannerUrlLandscapeHightResolution) {
		this.bannerUrlLandscapeHightResolution = bannerUrlLandscapeHightResolution;
	}

	private String bannerUrlLandscapeHightResolution;
	
	public abstract RelatedItemType getType();
	
	public abstract String getTypeAsString();
	
	private String bannerUrlPortrait;
	private String bannerUrlLandscape;
	/**
	 * Defaults: position 0 and size type SIZE_TYPE_LARGE until set.
	 */
	private int position = 0;
	private int sizeType = SIZE_TYPE_LARGE;
	
	public void setBannerUrlPortrait(String bannerUrlPortrait) {
		this.bannerUrlPortrait = bannerUrlPortrait;
	}

	public void setBannerUrlLandscape(String bannerUrlLandscape) {
		this.bannerUrlLandscape = bannerUrlLandscape;
	}

	public RelatedItem() {
		
	}
	
	/**
	 * Resolution 0, so always the normal URL.
	 */
	public String getBannerUrlPortrait() {
		return getBannerUrlPortrait(0);
	}

	public String getBannerUrlLandscape() {
		return getBannerUrlLandscape(0);
	}
	
	public String getBannerUrlPortrait(int resolution) {
		// Example: with a high URL set, resolution 1 returns it; if it is null, or for any other
		// resolution, the normal URL comes back, which may itself be null.
		return (resolution == 1 && bannerUrlPortraitHightResolution != null) ? bannerUrlPortraitHightResolution : bannerUrlPortrait;
	}

	public String getBannerUrlLandscape(int resolution) {
		return (resolution == 1 && bannerUrlLandscapeHightResolution != null) ? bannerUrlLandscapeHightResolution : bannerUrlLandscape;
	}
	
	private Date showUntil = null;
	public Date getShowUntil() {
		return showUntil;
	}

	public void setShowUntil(Date showUntil) {
		this.showUntil = showUntil;
	}

	public Date getShowAsNewUntil() {
		return showAsNewUntil;
	}

	public void setShowAsNewUntil(Date showAsNewUntil) {
		this.showAsNewUntil = showAsNewUntil;
	}

	private Date showAsNewUntil = null;
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSizeType() {
		return sizeType;
	}

	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	/**
	 * Any unmatched string, including an empty one, yields MainGameMode; a null string throws
	 * NullPointerException.
	 */
	public static RelatedItem factoryFromType(String str) {
		if (str.equals("site")) {
			return new RelatedSite();
		} else if (str.equals("whatsnew")) {
			return new WhatsNew();
		} else if (str.equals("app")) {
			return new RelatedApp();
		} else {
			return new MainGameMode();
		}
	}

	public void click(Activity activity) {
		// Needs a non-null URL; Uri.parse throws on null.
		Uri uri = Uri.parse(getUrl());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
