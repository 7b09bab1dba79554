/*
 * Holds process-wide static state for the app: connection and login flags, identity strings read
 * from the local database at startup, a counter of running threads, a per-user status map and a
 * venue id. It also shows centred toast messages. The identity fields keep their empty defaults
 * until onCreate has run. The methods marked synchronized lock on the class, so they exclude each
 * other but not code that reads or writes the plain public fields directly.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import com.bravivex.lib.Chattext;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.UserStatus;

import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SignageApplication extends BravivexApplication
{
    // connection variables
    public static  boolean    connected=false;
    public static  boolean    connecting=false;
    public static  boolean    disconnected=false;
    public static  boolean    on_receiving_data=false;
    public static  boolean    network_connected = false;
    public static  boolean    check_alive = false;
    public static  int        checkAliveInterval=300;
    public static  boolean    listen_block = false;
    // processing variables
    public static  boolean    initializing=false;
    public static  boolean    enabled_next = false;
    public static  boolean    reconnect = true;
    public static  int        iConnecting=0;
    public static  int        total_event=0;
    // sockets
    public static SocketChannel listenSocket=null;
    // chat text
    public static Chattext  SharedChattext = new Chattext("");
    // login status
    public static boolean loginok=false;
    public static boolean auto_login = true;
    public static boolean LogStatus=false;
    public static String Password = "123";
    public static String QOSUserID = "";
    public static String DisplayID="";
    public static String TerminalID="";
    public static String UserID="";
    public static int    access_right = 0;
    private static DatabaseHandler instance = null;
    private static Context mContext;
    public static String ErrorString = "";
    // profile information
    private static String profile_id = "";
    private static int total_thread = 0;
    // app timer on
    public static boolean app_timer_on = true;
    // server port
    public static int TcpPort = 4084;
    public static int TcpAltPort = 4082;
    // package info of this app
    private static PackageInfo pInfo = null;
    private static boolean enable_local_login = false;
    private static String venueid = "";
    /**
     * Keyed by user id. The map is wrapped as synchronized, and the accessors below also hold the
     * class lock.
     */
    private static Map user_status = Collections.synchronizedMap(new HashMap());
    /**
     * Paired with set_thread_decrement. The counter has no lower bound, so an unmatched decrement
     * leaves it negative.
     */
    public static synchronized  void set_thread_increment()
    {
        total_thread++;
    }
    public static synchronized  void set_thread_decrement()
    {
        total_thread--;
    }
    public static synchronized  int get_active_thread()
    {
        return total_thread;
    }
    public static synchronized  boolean get_network_connection()
    {
        return network_connected;
    }
    public static synchronized boolean get_enable_local_login(){
        return enable_local_login;
    }
    public static synchronized void set_enable_local_login(boolean b_enable_local_login)
    {
        enable_local_login = b_enable_local_login;
    }
    public static OnceServiceCore.ListenClientThread ListenThread = null;
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // mContext is set before the package lookup, so getContext works even when that lookup
            // throws. NameNotFoundException is ignored and leaves pInfo null.
            mContext = this;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e ){
        }
        DatabaseHandler helper = getHelper(this);
        QOSUserID = helper.get_meta_data("client","qos_userid");
        TerminalID = helper.get_meta_data("client","terminalid","display");
        // DisplayID and UserID both receive the same client userid entry.
        DisplayID = UserID = helper.get_meta_data("client","userid","display");
    }
    public static Context getContext() {
        return mContext;
    }
    public static boolean getConnectionStatus()
    {
        return connected;
    }
    /**
     * Clears only connected; connecting and disconnected keep their values.
     */
    public static void setDisconnection()
    {
        connected = false;
    }
    public static synchronized void setNetworkConnection(boolean net_connected)
    {
        network_connected = net_connected;
    }
    public static synchronized void set_venueid(String the_venueid)
    {
        venueid = the_venueid;
    }
    public static synchronized String get_venueid()
    {
        return venueid;
    }
    public static synchronized UserStatus get_user_status(String user_id)
    {
        return (UserStatus)user_status.get(user_id);
    }
    /**
     * Merges rather than replaces. The first UserStatus stored for an id stays in the map, and
     * later calls copy availability, terminal_label and last_time_changed into it. Objects already
     * returned by get_user_status therefore see the new values. A null argument throws when its
     * user_id is read.
     */
    public static synchronized void set_user_status(UserStatus user_sta)
    {
        UserStatus user_stat = (UserStatus)user_status.get(user_sta.user_id);
        if ( user_stat == null )
            user_status.put(user_sta.user_id,user_sta);
        else{
            user_stat.availability = user_sta.availability;
            user_stat.terminal_label = user_sta.terminal_label;
            user_stat.last_time_changed = user_sta.last_time_changed;
        }
    }
    public static synchronized void set_userid(final String userid)
    {
        profile_id = userid;
    }
    public static synchronized String get_userid()
    {
        return profile_id;
    }
    @Override
    public void showMsg(String msg)
    {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        // Gravity is CENTER, and halving the default offsets moves the toast closer to the exact
        // centre.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }
}
