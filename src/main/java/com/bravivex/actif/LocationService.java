package com.bravivex.actif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixremex.lib.LocationCore;

// The app's location service (LocationReceiver starts it): LocationCore with the app's
// download service and, from API 26, the foreground notification its start needs
public class LocationService extends LocationCore {

    @Override
    public void startFore() {
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = LocationService.this;
            String channel_id = getStringResourceByName(context, "default_notification_channel_id");
            NotificationChannel channel = new NotificationChannel(channel_id, getStringResourceByName(context, "app_name"), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(context, channel_id)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
        }
    }

    @Override
    public void stopFore() {
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
    }

    @Override
    public Intent get_download_service() {
        if (Build.VERSION.SDK_INT >= 26)
            return new Intent(this, DownloadService.class);
        return new Intent(this, DownloadServiceLollipop.class);
    }

    @Override
    public void startForegroundService(Context ctx, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26)
            new DownloadStartService(ctx, intent);
        else
            ctx.startService(intent);
    }
}
