/*
 * Turns incoming GCM push messages into local notifications and passes the push registration id
 * on. onMessage renames the short extras into a Bundle and hands it, with the message text and
 * ticker, to NotificationSender.send. onRegistered stores the new id in LocalDB first. It then
 * calls Calrinex.asyncRegisterDevice, but only when Calrinex.instance exists and
 * Calrinex.hasRegistered() is true, and it only logs the result. onError just logs, and
 * onUnregistered does nothing.
 */
package com.calrinex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base service is given the sender id held by Calrinex.
		super(Calrinex.GCMSenderId);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("Calrinex", "GCMIntentService onError: " + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("Calrinex", "GCMIntentService onMessage : " + intent.getExtras().toString());
		
		String ticker = intent.getStringExtra("ticker");
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		String category = intent.getStringExtra("c");
		String userId = intent.getStringExtra("u");
		String stage = intent.getStringExtra("s");
		String present = intent.getStringExtra("p");
		
		
		Bundle extra = new Bundle();
		// The category "rnk" becomes "ranking" and "pre" becomes "present". Any other value, or no
		// "c" extra at all, leaves the Bundle without a "category" key.
		if(category != null){
			if(category.equals("rnk")) extra.putString("category", "ranking");
			else if(category.equals("pre")) extra.putString("category", "present");
		}
		if(userId != null) extra.putString("userId", userId);
		if(stage != null) extra.putString("stage", stage);
		if(present != null){
			// Only the exact value "_invite" is replaced by REWARD_INVITE_INTRODUCER. Any other
			// present value is copied unchanged.
			if(present.equals("_invite")) extra.putString("present", "REWARD_INVITE_INTRODUCER");
			else extra.putString("present", present);
		}
		// Set on every message, so whatever reads this Bundle can tell it came from a push.
		extra.putBoolean("notification", true);

		NotificationSender.send(context, message, ticker, extra);
	}



	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The id is saved before the checks below, so it is kept even when the device is not yet
		// registered or no Calrinex instance exists.
		LocalDB db = new LocalDB(context);
		db.setGCMRegisterId(registrationId);
		
		if (Calrinex.instance != null) {
			if (Calrinex.hasRegistered()) {
				Log.d("Calrinex", "Start Register Push ID");
				Calrinex.asyncRegisterDevice(new SimpleCalrinexCallback() {
					@Override
					public void onSuccess() {
						Log.d("Calrinex", "Success asyncRegisterDevice");
					}
					
					@Override
					public void onError(CalrinexError error, String message) {
						Log.d("Calrinex", "Error asyncRegisterDevice:" + message);
					}
				});
			}
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

}
