package com.ixremex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class UploadService extends UploadServiceCore {

    @Override
    public void startFore(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context=this;
            String CHANNEL_ONE_ID = getStringResourceByName(context,"default_notification_channel_id");
            String CHANNEL_ONE_NAME = getStringResourceByName(context,"app_name");
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(UploadService.this, CHANNEL_ONE_ID)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(1, notification);
            Log.d("WS","startForeground");

        }
    }

    @Override
    public void stopFore(){
        if (Build.VERSION.SDK_INT >= 26) {
            Log.d("stop", "stopForeground");
            stopForeground(true);  // true will remove notification
        }
    }

    private String getStringResourceByName(Context context, String aString)
    {
        String packageName = context.getPackageName();
        String s = "";
        try {
            s = context.getString(context.getResources().getIdentifier(aString, "string", packageName));
        }catch (Exception e){}
        return s;
    }

}
