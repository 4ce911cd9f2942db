package com.calrinex;

/**
 * Related item that opens a web site.
 */
public class RelatedSite extends RelatedItem {

	@Override
	public RelatedItemType getType() {
		// Must name the same kind as getTypeAsString.
		return RelatedItemType.RelatedSite;
	}

	@Override
	public String getTypeAsString() {
		return "site";
	}
}
