/*
 * Supplies the foreground-service hooks for DownloadQuranCore. On Android 8.0 (API 26) and later,
 * startFore registers a notification channel and promotes the service with notification id 1.
 * stopFore demotes the service and cancels that same id. On older versions both hooks do nothing.
 */
package com.ixremex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class DownloadQuran extends DownloadQuranCore {
	
	@Override
	public void startFore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and the channel name are looked up by resource name rather than by a
            // generated resource constant.
            String NOTIFICATION_CHANNEL_ID = getStringResourceByName(this, "default_notification_channel_id");
            String channelName = getStringResourceByName(this, "app_name");
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so
            // repeated startFore calls leave a single channel.
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // Id 1 must match the id cancelled in stopFore, or the notification would stay
            // visible.
            startForeground(1, notification);
            Log.d("WS", "startForeground");
        }
    }
	
	@Override
	public void stopFore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		// Passing true removes the foreground notification, and the explicit cancel of id 1
    		// follows it.
    		stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		manager.cancel(1);
        }
	}
}
