package com.calrinex;

import android.os.Bundle;

import java.util.TimerTask;

/**
 * A one-shot timer task that posts the stored message as a notification, which reports it to
 * Calrinex.
 */
class ActiveAlarmTimer extends TimerTask{

	private String message;
	private Bundle bundle;
	
	public ActiveAlarmTimer(final String message,final Bundle bundle){
		
		this.message = message;
		this.bundle = bundle;
		
	}
	
	@Override
	public void run() {
		// NotificationSender.send also reports it to Calrinex, using whatever context is current
		// when the timer fires.
		NotificationSender.send(Calrinex.getCurrentContext(), message, null, bundle);
	}
}
