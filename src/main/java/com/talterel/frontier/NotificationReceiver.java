/*
 * Posts a local notification when a broadcast carrying a "message" string extra arrives, holding a
 * wake lock while it works. It first asks for a full wake lock that also turns the screen on. If
 * creating that throws, it falls back to a lock without the full-wake level. The notification uses
 * the app label as its title and the extra as its text, and it is posted under the "messageId"
 * extra. A repeated id therefore replaces the earlier notification, and tapping it opens
 * TalterelMainActivity. The lock is released after the message branch, whether or not a message
 * was present.
 */
package com.talterel.frontier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Shows a scheduled local notification when an alarm set by TalterelMainActivity fires. The text
 * arrives under "message" and the notification id under "messageId".
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock;
		try {
			wakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE |
					PowerManager.FULL_WAKE_LOCK,
					"NotificationReceiver");
		} catch (Exception e) {
			wakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE,
					"NotificationReceiver");
		}
		wakeLock.acquire();
		
		if(intent != null && intent.getStringExtra("message") != null){
			String message = intent.getStringExtra("message");
			// A missing id falls back to 0, and posting with an id that is already showing
			// replaces that notification rather than adding a second one.
			int messageId = intent.getIntExtra("messageId", 0);
			// Icons are found by resource name at run time, and getIdentifier returns 0 when no
			// drawable of that name exists.
			int notifIcon = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
			int notifLargeIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
			Bitmap notifLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), notifLargeIcon);
			
			String title = context.getResources().getString(context.getApplicationInfo().labelRes);
			long when = System.currentTimeMillis();
			// The channel id must match the one created in TalterelMainActivity, or nothing is
			// shown on API 26 and up.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "idle_frontier")
			    .setSmallIcon(notifIcon)
			    .setLargeIcon(notifLargeIconBitmap)
				.setContentTitle(title)
			    .setContentText(message)
				.setWhen(when);
			Intent launchIntent = new Intent(context, TalterelMainActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
			// launch PendingIntent, updated in place on each post.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);
	        NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.notify(messageId, notificationBuilder.build());
		}
        if (wakeLock != null) 
        	wakeLock.release();
    }
}
