package com.bravivex.actif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixremex.lib.NearbyCore;

/**
 * Adapts the NearbyCore service base to this app: how the service enters and leaves the
 * foreground, which Firebase topics it follows, how it is started, and which icon, main screen and
 * playback service its notifications use. Foreground handling acts only on API 26 and later, where
 * startFore posts a notification with an empty title and body on its own channel and stopFore
 * removes it by the same id 1.
 */
public class DownloadService extends NearbyCore {

   public DownloadService() {
      super( "DownloadService" );
   }



    @Override
    public void startFore() {

           Context context=DownloadService.this;

       if ( Build.VERSION.SDK_INT >= 26 ) {

           // Channel id and name are string resources looked up by name; creating a channel that
           // already exists does not duplicate it.
           String          curNotificationChannelId    = getStringResourceByName(context, "default_notification_channel_id");
           int importance=NotificationManager.IMPORTANCE_DEFAULT;
           String key=getStringResourceByName(context, "app_name");
           NotificationChannel channel     = new NotificationChannel(curNotificationChannelId,key,importance);


           NotificationManager nm=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
           String title = "";
           String body  = "";

           nm.createNotificationChannel(channel);


           // Must match the id stopFore cancels.
           final int NOTIFICATION_ID = 1;

           Notification notification = new NotificationCompat.Builder(context,curNotificationChannelId)
                    .setSmallIcon(com.bravivex.actif.R.drawable.appicon)
                    .setContentTitle(title)
                    .setContentText(body).build();
                    startForeground(NOTIFICATION_ID, notification);

           Log.d("WS", "startForeground");

      }
    } //startFore();

    @Override
    public void stopFore() {
        if ( Build.VERSION.SDK_INT >= 26 ) {


            // Leaves the foreground state and cancels id 1, the id startFore posts.
            stopForeground( true );

            NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
             nm.cancel(1);

       }
    }


    @Override
    public void subscribeTotopic(String topic){
         // Subscription is asynchronous; only a success callback is attached, and it just logs.
         FirebaseMessaging.getInstance().subscribeToTopic(topic)
           .addOnSuccessListener(new OnSuccessListener<Void>() {
             @Override
             public void onSuccess(Void aVoid) {
                 Log.d("fcm", "success!");
             }
           });
       }

       @Override
       public void unsubscribeFromTopic(String topic){
       FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
           .addOnSuccessListener(new OnSuccessListener<Void>() {
              @Override
              public void onSuccess(Void aVoid) {
                  Log.d("fcm", "success!");
               }
          });
       }

        @Override
        public void startForegroundService(Context _context, Intent _intent){

            // From API 26 the start goes through DownloadStartService; below that a plain
            // startService is used.
            if ( Build.VERSION.SDK_INT >= 26 ) {
               new DownloadStartService(_context, _intent);

           }
           else {
               _context.startService(_intent);
           }
        }

        /**
         * venue_type must be non-null since equals is called on it; both branches set the same app
         * icon.
         */
        @Override
        public Notification.Builder buildNotification(Context context, String venue_type){
            Notification.Builder builder=new Notification.Builder(context);

            if ( venue_type.equals("restaurant")) {
              builder.setSmallIcon(com.bravivex.actif.R.drawable.appicon);

            }
            else            {
              builder.setSmallIcon(com.bravivex.actif.R.drawable.appicon);

            }
            return builder;


        }
        @Override
        public Notification.Builder buildNotification16(Context context, String venue_type){
            Notification.Builder builder=new Notification.Builder(context);
            if ( venue_type.equals("restaurant")) {
              builder.setSmallIcon(com.bravivex.actif.R.drawable.appicon);

            }
            else            {
                builder.setSmallIcon(R.drawable.appicon);

            }
            return builder;


        }

        @Override
        public Intent getMainIntent(Context _context){
           // Each call returns a new explicit intent for MainActivity.
           Intent i1 =new Intent(_context, MainActivity.class);
          return  i1;
        }

        @Override
        public Intent getAzanService(Context _context){
           // Each call returns a new explicit intent for AzanPlayService.
           Intent i1 =new Intent(_context, AzanPlayService.class);
          return  i1;
        }


}
