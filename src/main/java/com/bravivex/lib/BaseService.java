/*
 * Base for a started and bound service that subclasses extend by overriding empty hooks. On
 * creation it copies the stored server address into the application's static field, goes
 * foreground on Android O and later, and starts a 500 ms timer that calls TimerTick. The first
 * start command opens the activity from getSignalActivity, and later ones go to
 * defaultStartCommamd. Bound clients send to a Messenger whose handler keeps their reply
 * Messengers and passes other codes to handleMainMessage.
 */
package com.bravivex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseService extends Service {

    /**
     * Static, so every subclass shares it; it is set true at the end of onCreate and false in
     * onDestroy.
     */
    protected static boolean isRunning = false;
    protected DatabaseHandler mOpenHelper;
    static public final int MSG_REGISTER_CLIENT = 1; //when user open/activity
    static public final int MSG_UNREGISTER_CLIENT = 2;//when user close/destroy activity
    static public final int MSG_SET_INT_VALUE = 3;
    static public final int MSG_SET_STRING_VALUE = 4;
    static public final int MSG_START_LOGIN = 5;
    static public final int MSG_COMMITTEE_FLAG = 137;

    /**
     * Set from the start intent's extras; when true, onDestroy leaves the foreground notification
     * in place.
     */
    protected boolean service_restart = false;
    protected boolean ActivityExecuted = false;
    private Timer timer = new Timer();
    private String atag = "baseService";
    protected ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        mOpenHelper = BravivexApplication.getHelper(BaseService.this);
        BravivexApplication.serverIpAddress = mOpenHelper.get_meta_data("client", "ipaddress", "127.0.0.1");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = getStringResourceByName(this, "default_notification_channel_id");
            String channelName = getStringResourceByName(this, "app_name");

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // Notification id 1 has an empty title and text and stays until stopForeground runs in
            // onDestroy.
            startForeground(1, notification);
            Log.d(atag, "startForeground");
        }

        Log.d(atag, "Created!");

        // The first tick runs at once, then every 500 ms on the Timer's own background thread, not
        // the main thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                onTimerTick();
            }
        }, 0, 500L);

        isRunning = true;
    }

    private void onTimerTick() {
        // A Throwable escaping a TimerTask ends the Timer thread and every later tick, so each
        // failure is only logged.
        try {
            TimerTick();
        } catch (Throwable t) { //you should always ultimately catch all exceptions in timer tasks.
            Log.e(atag, "Timer: Tick Failed.", t);
        }
    }

    public void TimerTick() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(atag, "Starting: Received start id " + startId + ": " + intent + " ActivityExecuted:" + ActivityExecuted);
        // The system redelivers a null intent when it restarts a sticky service, and then both
        // flags stay as they were.
        if (intent != null) {
            if (isRunning) {
                // With the static flag already set, a stop extra of true keeps the notification
                // when the service is later destroyed.
                service_restart = intent.getBooleanExtra("stop", false);
                Log.i(atag, "Starting: 0. Received start id " + startId + ": " + intent + " ActivityExecuted:" + ActivityExecuted + " service_restart:" + service_restart);
            } else {
                service_restart = intent.getBooleanExtra("start", false);
                Log.i(atag, "Starting: 1. Received start id " + startId + ": " + intent + " ActivityExecuted:" + ActivityExecuted + " service_restart:" + service_restart);
                if (service_restart) {
                    ActivityExecuted = true;
                    service_restart = false;
                }
            }
        }
        // Only the first start command for this instance opens the activity; later ones go to the
        // hook, whose return value is ignored.
        if (!ActivityExecuted) {
            ActivityExecuted = true;

            play();
        } else
            defaultStartCommamd(intent, flags, startId);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        return START_STICKY;
    }

    public int defaultStartCommamd(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Subclasses return the Intent of the activity to open; play() calls addFlags on the result
     * directly.
     */
    public Intent getSignalActivity() {
        return null;
    }

    public void play() {
        Log.d(atag, "Starting:play!");

        Intent i = getSignalActivity();

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running instance instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        Log.d(atag, "Starting: play!..done");
    }

    private String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        String str_result = "";
        try {
            // getIdentifier returns 0 when no string matches, then getString throws and the empty
            // default is returned.
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            str_result = context.getString(resId);
        } catch (Exception e) {
        }

        return str_result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (!service_restart) {
            stopForeground(true);
        }
        isRunning = false;
    }

    public void handleMainMessage(Message msg) {
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            // Registering the same Messenger twice stores it twice, and unregister removes one
            // occurrence.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    Log.d(atag, "MSG_REGISTER_CLIENT");

                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Log.d(atag, "MSG_UNREGISTER_CLIENT");
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    // Every other code, including the MSG_SET and MSG_START constants, goes to the
                    // subclass hook.
                    handleMainMessage(msg);
                    break;
            }
        }
    }

    public void service_handleMessage(Message msg) {
        //override parent
    }

    public class UpdateHandler extends Handler {
        public void handleMessage(Message msg) {
            service_handleMessage(msg);
        }
    }

    protected UpdateHandler mUpdateHandler = new UpdateHandler();

}
