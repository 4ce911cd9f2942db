/*
 * Posts a status-bar notification for a message after handing the message to
 * Calrinex.onReceivedNotification. Title and small icon come from LocalDB, and a tap opens
 * LocalDB's app class with the extras, reusing an existing instance through CLEAR_TOP and
 * SINGLE_TOP. Notifications share one id per category hash, so a newer message in the same
 * category replaces the older one.
 */
package com.calrinex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

class NotificationSender
{

    public static void send(Context context, String message, String ticker, Bundle extra) {
        LocalDB db = new LocalDB(context);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        // extra must be non-null; it is changed in place and the same bundle goes to the listener
        // and the intent.
        extra.putString("message", message);
        Calrinex.onReceivedNotification(message, extra);
        // A null ticker falls back to the message text.
        if (ticker == null) {
            nb.setTicker(message);
        } else {
            nb.setTicker(ticker);
        }
        nb.setWhen(System.currentTimeMillis());
        nb.setContentTitle(db.getAppName());
        nb.setContentText(message);
        int icon = db.getAppIcon();
        nb.setSmallIcon(icon);
        
        Intent intent = new Intent(context, db.getAppClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(extra);
        String category = extra.getString("category");
        if (category == null) category = "default";
        // Each category has its own PendingIntent, numbered as its notification's id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, category.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(contentIntent);
        Notification notification = nb.getNotification();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Assignment replaces any earlier flags; AUTO_CANCEL dismisses the notification when
        // tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(category.hashCode(), notification);
        Log.d("Calrinex", "notification sent: " + message);
    }
}
