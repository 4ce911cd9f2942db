/*
 * A related item of type GameMode, reported as "mode", whose click passes the item itself to the
 * callback set through setOnClickCallback. Without a callback a click does nothing, and the
 * Activity is never used.
 */
package com.calrinex;

import android.app.Activity;

public class MainGameMode extends RelatedItem {
	
	private OnClickRelatedItemCallback callback;
	
	@Override
	public void click(Activity activity) {
		if(callback == null) return;
		
		callback.onClick(this);
		
	}

	public void setOnClickCallback(OnClickRelatedItemCallback callback){
		this.callback = callback;
	}

	@Override
	public RelatedItemType getType() {
		return RelatedItemType.GameMode;
	}
	
	@Override
	public String getTypeAsString(){
		return "mode";
	}

}
