/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed token is saved in the local
 * meta-data store and pushed to the app server, and incoming data messages become system
 * notifications. onMessageReceived reads the data map as JSON, picks a branch by the numeric "id"
 * code, builds the text from fields such as "link", "name", "extra_info" or a serialized
 * "meta_data" entry, and hands it with the stored user id to sendNotification. A "notifyid" value
 * serves as a badge count: setBadge broadcasts and saves it, and an in-app UPDATE_BADGE broadcast
 * carries it too.
 */
package com.bravivex.actif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.ixremex.lib.ChkServer;
import com.ixremex.lib.NotificationActivity;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when the FCM token is refreshed; the new token is stored and sent to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is not used anywhere else in this class, so saving and uploading it is the
        // only effect of a refresh besides the log line.
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token locally and uploads it to the app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        DatabaseHandler db = BravivexApplication.getHelper(this);
        // The token is stored under the "token" group with key "venueid", and "update" is reset to
        // an empty string; both writes happen before ChkServer.save_token runs.
        db.save_meta_data("token", "venueid", token);
        db.save_meta_data("token", "update", "");
        ChkServer chk = new ChkServer(this, "https://www.app-server.example/", "apps");
        chk.save_token();
        Log.d("actif", "send token to server:" +  token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the data payload drives notifications; a notification payload is merely logged
            // further down.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // Turning the string map into a JSONObject lets the code below use
            // has/optInt/optString, so missing keys yield defaults instead of exceptions.
            JSONObject jsonObject = new JSONObject(data);
            Log.e("JSON_OBJECT", jsonObject.toString());

            if (jsonObject.has("id")) {

                // optInt returns 0 when "id" is not a number, and 0 matches none of the codes
                // below, so such a message posts nothing.
                int notify_level = jsonObject.optInt("id");
                boolean isInvoice = (notify_level == 100) ||
                        (notify_level == 101) ||
                        (notify_level == 102) ||
                        (notify_level == 103) ||
                        (notify_level == 104) ||
                        (notify_level == 200) ||
                        (notify_level == 201) ||
                        (notify_level == 202) ||
                        (notify_level == 203) ||
                        (notify_level == 204) ||
                        (notify_level == 50) ||
                        (notify_level == 51) ||
                        (notify_level == 400) ||
                        (notify_level == 401) ||
                        (notify_level == 600) ||
                        (notify_level == 700) ||
                        (notify_level == 1000);
                // For these codes the text is "link", followed by a space and "name" when "name"
                // is present.
                if (isInvoice) {
                    String notifyid = jsonObject.optString("notifyid");
                    String username = BravivexApplication.getHelper(this).get_meta_data("profile", "user_id");
                    if (notifyid != null && !notifyid.isEmpty()) {
                        // Integer.valueOf parses the notifyid string as the new badge count, e.g.
                        // "3" sets the badge to 3 both in the launcher broadcast and in the
                        // UPDATE_BADGE extra "COUNT".
                        setBadge(this, Integer.valueOf(notifyid));
                        // UPDATE_BADGE is an app-defined broadcast action, so the count reaches
                        // receivers registered for that action inside the app.
                        Intent intent1 = new Intent("UPDATE_BADGE");
                        intent1.putExtra("COUNT", Integer.valueOf(notifyid));
                        sendBroadcast(intent1);
                    }
                    if (jsonObject.has("name")) {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("link") + " " + jsonObject.optString("name");
                        sendNotification(title, message, username);
                    } else {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("link");
                        sendNotification(title, message, username);
                    }
                }
                // Codes 5000 and 5001 show "name" alone when it exists; otherwise link and
                // extra_info are joined by a colon, so link "paid" with extra_info "42" yields
                // "paid:42".
                if ((notify_level == 5000) || (notify_level == 5001)) {
                    String notifyid = jsonObject.optString("notifyid");
                    String username = BravivexApplication.getHelper(this).get_meta_data("profile", "user_id");
                    if (notifyid != null && !notifyid.isEmpty()) {
                        setBadge(this, Integer.valueOf(notifyid));
                        Intent intent1 = new Intent("UPDATE_BADGE");
                        intent1.putExtra("COUNT", Integer.valueOf(notifyid));
                        sendBroadcast(intent1);
                    }
                    if (jsonObject.has("name")) {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("name");
                        sendNotification(title, message, username);
                    } else {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("link") + ":" + jsonObject.optString("extra_info");
                        sendNotification(title, message, username);
                    }
                } else if (isInvoice
                        || (notify_level == 2005) || (notify_level == 2006)
                        || (notify_level == 6000) || (notify_level == 6001)) {
                    // settings and queue; invoice-type messages also end up here after their own notification
                    String notifyid = jsonObject.optString("notifyid");
                    String username = BravivexApplication.getHelper(this).get_meta_data("profile", "user_id");
                    if (notifyid != null && !notifyid.isEmpty()) {
                        setBadge(this, Integer.valueOf(notifyid));
                        Intent intent1 = new Intent("UPDATE_BADGE");
                        intent1.putExtra("COUNT", Integer.valueOf(notifyid));
                        // This branch also ships the whole payload as JSON text in "NEWQUEUE", so
                        // receivers get the queue data along with the count.
                        intent1.putExtra("NEWQUEUE", jsonObject.toString());
                        sendBroadcast(intent1);
                    }
                    if (jsonObject.has("name")) {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("name");
                        if (jsonObject.has("meta_data")) {
                            String entryField = jsonObject.optString("meta_data");
                            // The length check skips short or empty meta_data strings before they
                            // reach the PHP-serialization parser.
                            if (entryField != null && entryField.length() > 4) {
                                Log.d("meta_data", entryField);
                                // Pherialize parses PHP-serialized text; the result is taken as an
                                // array whose first element is itself an array of queue fields.
                                MixedArray ven = Pherialize.unserialize(entryField).toArray();
                                if (ven != null && ven.size() > 0) {
                                    MixedArray vendata = ven.getArray(0);
                                    // The message becomes the four queue fields joined by spaces,
                                    // e.g. queue_status "waiting", queue_no "12" plus date and
                                    // time give "waiting 12 <date> <time>"; it replaces the plain
                                    // "name" text only when the array has entries.
                                    message = vendata.getString("queue_status") + " " + vendata.getString("queue_no") + " " + vendata.getString("date") + " " + vendata.getString("time");
                                }
                            }
                        }
                        sendNotification(title, message, username);
                    } else {
                        String title = getResources().getString(R.string.app_name);
                        String message = jsonObject.optString("link");
                        sendNotification(title, message, username);
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification() is non-null only when the sender included a notification block,
            // which here is logged and otherwise ignored.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Looks up a string resource by its name instead of its R constant.
     */
    public String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        String result = "";
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException, which the catch turns into the empty-string result.
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            result = context.getString(resId);
        }catch (Exception e) {}
        return result;
    }

    private void sendNotification(String messageBody) {
    }

    private void sendNotification(String title, String messageBody, String userid) {
        Intent intent = new Intent(this, NotificationActivity.class);
        // The stored user id rides on the tap intent so NotificationActivity can read it from the
        // "userid" extra.
        intent.putExtra("userid", userid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
        // than from another activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every notification uses request code 0 with the same target, and FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // IMPORTANCE_HIGH is chosen on API 24 and up; the channel branch needs API 26, so channels
        // always get high importance.
        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Date now = new Date();
        // The id is the current time in whole seconds, kept in int range by the modulo, e.g.
        // 1700000000123 ms becomes 1700000000; two notifications posted in the same second share
        // an id, so the later one replaces the earlier.
        int id = (int) (now.getTime() / 1000 % Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from the "default_notification_channel_id" string resource; if
            // it is missing the lookup yields an empty string.
            String channelId = getStringResourceByName(this, "default_notification_channel_id");

            // The channel is recreated on every call with the message title as its name and the
            // body as its description; re-creating an existing channel id updates its name and
            // description, while importance, sound and lights keep their first values.
            NotificationChannel mChannel = new NotificationChannel(channelId, title, importance);
            mChannel.setDescription(messageBody);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setSound(notificationSound, null);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setSmallIcon(R.drawable.appicon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build();
            notificationManager.notify(id, notification);
        } else {
            // Before API 26 sound and lights are set on the notification itself, with lights
            // blinking 3000 ms on and 3000 ms off.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.appicon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(messageBody);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(notificationSound);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setLights(Color.BLUE, 3000, 3000);
            Notification notification = notificationBuilder.build();
            notificationManager.notify(id, notification);
        }
    }

    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        //create the intent with default start activity for your application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Lists every activity answering the MAIN/LAUNCHER intent and returns the first whose
        // package equals this app's, compared ignoring case; null means none matched.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    public void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        // Without a launcher activity neither the badge broadcast nor the saved count happens.
        if (launcherClassName == null) {
            return;
        }
        // The badge broadcast names this package and its launcher activity so a launcher listening
        // for BADGE_COUNT_UPDATE can match the count to the right icon.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BADGE", count);
        // commit writes synchronously, so "BADGE" holds the new count before setBadge returns.
        editor.commit();
    }
}
