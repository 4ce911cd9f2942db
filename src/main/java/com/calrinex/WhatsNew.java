package com.calrinex;

/**
 * Related item that opens a news page.
 */
public class WhatsNew extends RelatedItem {

	@Override
	public RelatedItemType getType() {
		// Must name the same kind as getTypeAsString.
		return RelatedItemType.WhatsNew;
	}

	@Override
	public String getTypeAsString() {
		return "whatsnew";
	}
}
