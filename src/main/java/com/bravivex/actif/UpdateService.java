package com.bravivex.actif;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ixremex.lib.UpdateServiceCore;

// The app's widget service (WaktuSolatWidget and LocationReceiver start it): UpdateServiceCore drawing
// the WaktuSolatWidget widgets; the app has no list widget, so its list component (this service) has none
public class UpdateService extends UpdateServiceCore {

    @Override
    public ComponentName getWidgetComponent(Context context) {
        return new ComponentName(context, WaktuSolatWidget.class);
    }

    @Override
    public ComponentName getWidgetListComponent(Context context) {
        return new ComponentName(context, UpdateService.class);
    }

    @Override
    public RemoteViews getWidgetProvider() {
        return new RemoteViews(getPackageName(), R.layout.waktu_solat_widget);
    }

    @Override
    public void setWidgetIntent(Context context, RemoteViews views, AppWidgetManager manager, Bitmap bmOverlay, int widgetId) {
        views.setImageViewBitmap(R.id.widget_image, bmOverlay);
        views.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getActivity(context, widgetId, new Intent(context, MainActivity.class), 0));
        manager.updateAppWidget(widgetId, views);
    }

    // API 26 and later: started as a foreground service
    @Override
    public void startForegroundInServer(Context context) {
        NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        startForeground(2, new NotificationCompat.Builder(context, channel.getId()).setSmallIcon(R.drawable.appicon).setContentTitle("").setContentText("").build());
        foreGroundstarted = true;
    }
}
