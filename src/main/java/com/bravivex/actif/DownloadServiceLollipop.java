package com.bravivex.actif;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixremex.lib.NearbyCore;

/**
 * A NearbyCore variant with the same topic, notification and intent hooks as DownloadService, but
 * with no foreground handling of its own; it always starts its service with a plain startService
 * call.
 */
public class DownloadServiceLollipop extends NearbyCore {

   public DownloadServiceLollipop() {
      super( "DownloadServiceLollipop" );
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
               // Always a plain startService, whatever the API level.
               _context.startService(_intent);
    }

   @Override
   public Notification.Builder buildNotification(Context context, String venue_type){
       // venue_type must be non-null; both branches set the app icon, so every venue type gets the
       // same result.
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
         builder.setSmallIcon(com.bravivex.actif.R.drawable.appicon);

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
      Intent i1 =new Intent(_context, AzanPlayService.class);
     return  i1;
   }

}
