package com.bravivex.actif;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixremex.lib.ActifLocationCore;

// The location alarm (request code 2001, set by MainActivity, MyCafeFront and by itself):
// ActifLocationCore starts LocationService, refreshes the prayer table and sets the next alarm;
// with prayer widgets placed it also starts their UpdateService
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ActifLocationCore(context, intent, false) {

            @Override
            public PendingIntent getPendingIntent(Context context, int iValue) {
                return PendingIntent.getActivity(context, iValue, new Intent(context, MainActivity.class), 0);
            }

            @Override
            public int count_widget(Context context) {
                return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WaktuSolatWidget.class)).length;
            }

            @Override
            public Intent getUpdateService(Context context) {
                return new Intent(context, UpdateService.class);
            }

            @Override
            public Intent getLocationService(Context context) {
                return new Intent(context, LocationService.class);
            }

            @Override
            public Intent getLocationReceiver(Context context) {
                return new Intent(context, LocationReceiver.class);
            }

            @Override
            public void startForegroundService(Context context, Intent service) {
                if (Build.VERSION.SDK_INT >= 26)
                    new DownloadStartService(context, service);
                else
                    context.startService(service);
            }

            @Override
            public boolean isNotificationPolicyAccessGranted(NotificationManager n) {
                return n.isNotificationPolicyAccessGranted();
            }

            @Override
            public void setMainExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
                alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            }
        };
    }
}
