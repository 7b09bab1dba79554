package com.ixremex.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.imin.printerlib.port.UsbPrinter;
import com.posin.device.Printer;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.UserStatus;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {

    private double prevtime;

    private long last_time_invoked;

    private String venueid;

    static PlugginManager plugginManager;

    private String atag;
    private String Department;

    private String refresh_keyid;
    private boolean printer_display_mode;
    private boolean reconnect;
    private boolean queue_display_mode;

    private static UsbPrinter usbPrinter;
    private boolean refresh_pluggin_now;
    public final Lock _mutex;
    public ArrayList<MixedArray> call_list;

    void get_solat_file(final JSONObject jso, final String image_type, final String solat_type) {
        String id_type = solat_type + "_" + image_type;
        if (solat_type.length() == 0)
            id_type = image_type;

        String backgnd = id_type + "_params";
        if (jso.has(backgnd)) {

            String backgnd_str = jso.optString(backgnd);

            Log.d(atag, "backgnd_params:" + backgnd + ":" + backgnd_str);
            if (backgnd_str.length() > 0) {

                MixedArray array = Pherialize.unserialize(backgnd_str).toArray();
                Log.d(atag, "backgnd_params: size:" + array.size());


                for (int i = 0; i < array.size(); i++) {
                    Log.d(atag, "backgnd_params:" + i + ":" + array.getArray(i).toString());
                    if (array.getArray(i).containsKey("type")) {
                        String type = array.getArray(i).getString("type");
                        Log.d(atag, "backgnd_params" + i + ": type:" + type);

                        if (type.equals("image")) {
                            String file_name = array.getArray(i).getString("fileloc");
                            String link = array.getArray(i).getString("file");
                            String attach_id = array.getArray(i).getString("attach_id");

                            Log.d(atag, "backgnd_params: sync_data: solat_param: image file:"
                                    + array.getArray(i).getString("fileloc") +
                                    " link:" + array.getArray(i).getString("file"));
                            plugginManager.fileAsync.do_svr_action("backgnd_params", attach_id, link, file_name,
                                    venueid + "_backgnd", "2017-01-01", false);
                        }
                    } else {
                        Log.d(atag, "backgnd_params: type:" + "notexist");
                    }
                }
            }
            mOpenHelper.save_meta_data("solat_params", backgnd, backgnd_str);
        } else {
            mOpenHelper.save_meta_data("solat_params", backgnd, "");
        }

        String key_name = id_type + "_fileloc";
        String src_img_str = jso.optString(key_name);
        mOpenHelper.save_meta_data("solat_file", id_type, src_img_str);
        Log.d(atag, "init: solat_file key:" + id_type + " file:" + src_img_str);
        String right_mode = "right_mode_" + id_type;
        if (jso.has(right_mode)) {
            Log.d(atag, "rmode: save:" + "right_mode" + ":" + id_type + ":" + jso.optString(right_mode));
            mOpenHelper.save_meta_data("right_mode", id_type, jso.optString(right_mode));
        } else {
            mOpenHelper.save_meta_data("right_mode", id_type, "0");
        }

        plugginManager.fileAsync.do_svr_action("solat_param", id_type, jso.optString(id_type),
                src_img_str, venueid + "_solat", "2017-01-01", false);
    }

    void get_solat_files(final JSONObject jso, final String solat_type) {
        // Generic images first, then the ones specific to this solat type
        if (jso.has("backgnd"))
            get_solat_file(jso, "backgnd", "");
        if (jso.has("prior_solat"))
            get_solat_file(jso, "prior_solat", "");
        if (jso.has("during_azan"))
            get_solat_file(jso, "during_azan", "");
        if (jso.has("iqamah"))
            get_solat_file(jso, "iqamah", "");
        if (jso.has("solat"))
            get_solat_file(jso, "solat", "");

        if (jso.has(solat_type + "_backgnd"))
            get_solat_file(jso, "backgnd", solat_type);
        if (jso.has(solat_type + "_prior_solat"))
            get_solat_file(jso, "prior_solat", solat_type);
        if (jso.has(solat_type + "_during_azan"))
            get_solat_file(jso, "during_azan", solat_type);
        if (jso.has(solat_type + "_iqamah"))
            get_solat_file(jso, "iqamah", solat_type);
        if (jso.has(solat_type + "_solat"))
            get_solat_file(jso, "solat", solat_type);
    }

    private void sendMessageToUI(int intvaluetosend) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Send data as an Integer
                mClients.get(i).send(Message.obtain(null, 3, intvaluetosend, 0));

                //Send data as a String
                Bundle b = new Bundle();
                b.putString("str1", "ab" + intvaluetosend + "cd");
                Message msg = Message.obtain(null, 4);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    public void sendEmptyMessage(int what) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = new Message();
                msg.what = what;
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    public void sendAMessage(Chattext cht, int what) {
        boolean handled = false;
        setCounter(0);

        if (cht.Text.length() >= 12 && (queue_display_mode == true ||
                SignageApplication.get_enable_local_login() == true)) {
            if (cht.Text.substring(0, 10).equals("/extrainfo")) {
                if (cht.Room.equals("refresh_pluggin_now")) {
                    refresh_pluggin_now = true;
                    refresh_keyid = cht.Text.substring(11);
                    Log.d(atag, "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
                }
                if (cht.Room.equals("memo")) {

                    _mutex.lock();
                    UserStatus userstat = SignageApplication.get_user_status(cht.Fromid);
                    String availability = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "availability", availability);

                    if (userstat != null) {
                        if (!availability.equals(userstat.availability)) {
                            userstat.availability = availability;
                            userstat.last_time_changed = System.currentTimeMillis();
                        }
                    } else {
                        userstat = new UserStatus();
                        userstat.user_id = cht.Fromid;
                        userstat.availability = availability;
                        userstat.last_time_changed = System.currentTimeMillis();
                        SignageApplication.set_user_status(userstat);

                    }
                    Log.d(atag, "local_msg: first: avail:" + availability + " userid:" + cht.Fromid);
                    userstat = SignageApplication.get_user_status(cht.Fromid);
                    if (userstat != null) {
                        Log.d(atag, "local_msg: first: avail2:" + userstat.availability + " userid:" + cht.Fromid);
                    }
                    _mutex.unlock();


                } else if (cht.Room.equals("terminal_label")) {

                    _mutex.lock();
                    UserStatus userstat = SignageApplication.get_user_status(cht.Fromid);
                    String terminal_label = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "terminal_label", terminal_label);

                    if (userstat != null) {
                        if (!terminal_label.equals(userstat.terminal_label)) {
                            userstat.terminal_label = terminal_label;
                        }
                    }
                    _mutex.unlock();
                }
            }
        }

        if (cht.Text.length() >= 9 && cht.Size > 0) {
            if (cht.Text.substring(0, 9).equals("/QPTICKET")) {
                Printer printer = null;
                try {
                    byte[] byteArray = cht.ByteArray.toByteArray();

                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }

                    int printerStatus = usbPrinter.getPrinterStatus();
                    if (printerStatus >= 0) {
                        /**
                         * 往打印机发送数据
                         */
                        usbPrinter.writePort(byteArray, cht.Size);
                    } else {

                        //Get Printer instance
                        printer = Printer.newInstance();

                        //write byte[] data to printer
                        printer.getOutputStream().write(byteArray);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e("print", t.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }

        if (cht.Text.length() >= 14 && cht.Size > 0) {
            if (cht.Text.substring(0, 14).equals("/ANDROID_PRINT")) {
                Printer printer = null;
                try {
                    byte[] byteArray = cht.ByteArray.toByteArray();



                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }

                    int printerStatus = usbPrinter.getPrinterStatus();
                    if (printerStatus >= 0) {
                        /**
                         * 往打印机发送数据
                         */
                        usbPrinter.writePort(byteArray, cht.Size);
                    } else {

                        //Get Printer instance
                        printer = Printer.newInstance();

                        //write byte[] data to printer
                        printer.getOutputStream().write(byteArray);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(atag, "print:" + t.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }
        Intent intent;

        if (cht.Text.length() >= 12) {
            if (cht.Text.substring(0, 12).equals("/server_time")) {
                plugginManager.offset_second = Integer.valueOf(cht.Room);

                Department = cht.To;
                mOpenHelper.save_meta_data("department", "name", Department);
                intent = new Intent("SERVICE_UPDATE");
                intent.putExtra("update_type", 124);
                intent.putExtra("offset_second", cht.Room);
                sendBroadcast(intent);
            }
        }
        if (cht.Text.length() >= 11) {
            if (cht.Text.substring(0, 11).equals("/device_cmd")) {

                Log.d(atag, "timer: refresh: sendAMessage:7: what:" + what + " txt:" + cht.Text + " Size:" + cht.Size +
                        " From:" + cht.Fromid + " To:" + cht.To + " rm:" + cht.Room + " mode:" + cht.Mode +
                        " status:" + cht.Status);

                byte[] byteArray = cht.ByteArray.toByteArray();

                String bytestr = new String(byteArray);
                Log.d("device_cmd", bytestr);
                try {
                    JSONObject jso = new JSONObject(bytestr);
                    intent = getService();
                    if (intent != null) {
                        intent.putExtra("id", jso.optInt("id"));
                        intent.putExtra("json", jso.toString());
                        intent.putExtra("meta_value", jso.optString("meta_value"));

                        startService(intent);
                    }

                    if (jso.has("restart_device")) {
                        String action_type = jso.optString("restart_device");
                        Log.d(atag, "device_cmd: restart_device:" + action_type);

                    }
                } catch (JSONException e) {
                    Log.d("device_cmd", e.getMessage());
                }
            }
        }

        if (cht.Text.length() >= 10) {
            if (cht.Text.substring(0, 10).equals("/ward_info")) {
                if (plugginManager.qos_mode && plugginManager.ward_info) {
                    new refreshQOS().execute();
                }
            }
        }

        if (cht.Text.length() >= 6) {
            if (cht.Text.substring(0, 6).equals("/qosid")) {
                plugginManager.qosid = cht.Fromid;
                plugginManager.DisplayGroup = cht.Room;
                plugginManager.QOSServiceID = cht.To;
                if (plugginManager.qos_mode) {
                    new refreshQOS().execute();
                }
            }
        }

        if (cht.Text.length() >= 14) {
            if (cht.Text.substring(0, 14).equals("/display_group")) {
                if (plugginManager.DisplayGroup.equals(cht.Room)) {
                    plugginManager.qosid = cht.Fromid;
                    if (plugginManager.qos_mode) {
                        new refreshQOS().execute();
                    }
                }
            }
        }

        if (cht.Text.length() >= 15 ) {
            if (cht.Text.substring(0, 15).equals("/service_button") &&
                    printer_display_mode && queue_display_mode) {
                JSONArray myarray = new JSONArray();
                JSONObject jsonobj = new JSONObject();
                try {
                    jsonobj.put("Service", cht.Room);
                    jsonobj.put("Title", cht.To);
                    jsonobj.put("Mode", cht.Fromid);

                    String title = "", name = "", alias_num = "";
                    if (cht.Status == 1) {
                        String TempCmdSet = cht.Text;
                        StringTokenizer st = new StringTokenizer(TempCmdSet);
                        if (st.hasMoreElements()) {
                            title = (String) st.nextElement();
                            if (st.hasMoreElements()) {
                                name = (String) st.nextElement();
                                if (st.hasMoreElements()) {
                                    alias_num = (String) st.nextElement();

                                }
                            }
                        }
                    }

                    jsonobj.put("Alias", name);
                    jsonobj.put("Alias_Num", alias_num);
                    myarray.put(jsonobj);

                    Log.d("Alias", jsonobj.toString());
                    intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 125);
                    intent.putExtra("jarray", myarray.toString());
                    sendBroadcast(intent);
                } catch (JSONException e) {
                }
            }
        }

        if (cht.Text.length() >= 5 && queue_display_mode) {
            if (cht.Text.substring(0, 5).equals("/call")) {
                if (cht.Size > 0) {
                    byte[] byteArray = cht.ByteArray.toByteArray();
                    try {
                        String bytestr = new String(byteArray, "UTF-8");
                        Log.d(atag, "playsound:" + bytestr);

                        if (cht.Mode == 1) {
                            MixedArray array = Pherialize.unserialize(bytestr).toArray();
                            if (array != null) {
                                _mutex.lock();
                                array.put("time_start", System.currentTimeMillis());
                                call_list.add(array);

                                Log.d(atag, "playsound: queue_num:" + array.getArray(0).getInt("queue_num"));
                                _mutex.unlock();
                            }
                        }
                        handled = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!handled) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    Chattext newcht = new Chattext("");
                    newcht.command_id = cht.command_id;
                    newcht.Fromid = cht.Fromid;
                    newcht.Mode = cht.Mode;
                    newcht.Room = cht.Room;
                    newcht.Size = cht.Size;
                    newcht.Status = cht.Status;
                    newcht.Text = cht.Text;
                    newcht.To = cht.To;
                    if (newcht.Size > 0) {
                        byte[] byteArray = cht.ByteArray.toByteArray();
                        try {
                            newcht.ByteArray.write(byteArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = newcht;

                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
        }
    }

    public static synchronized void stopThread(ListenClientThread athread) {
        if (athread != null) {
            if (athread.cThread != null) {
                athread.exit_thread = true;

                if (athread.readSelector != null) {
                    Thread aThread = athread.cThread;

                    athread.readSelector.wakeup();
                    athread.cThread = null;
                    aThread.interrupt();
                }
            }
        }
    }

    public void RegisterQueueTerminal() {
        ListenClientThread ATempListenThread = new ListenClientThread();

        ATempListenThread.LocalCht.command_id = 450;

        if (SignageApplication.QOSUserID.length() > 0) {
            ATempListenThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID + " " + SignageApplication.QOSUserID;
        } else {
            ATempListenThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID;
        }

        ATempListenThread.LocalCht.Fromid = SignageApplication.UserID;
        ATempListenThread.LocalCht.To = "COUNTER";
        ATempListenThread.LocalCht.Room = "COUNTER";
        ATempListenThread.IPAddress = SignageApplication.serverIpAddress;
        ATempListenThread.init = true;

        Thread newcThread = new Thread(ATempListenThread);
        ATempListenThread.ThreadID = newcThread.getId();
        newcThread.start();
    }

    public void ContinueLogin() {
        last_time_invoked = System.currentTimeMillis();

        stopThread(SignageApplication.ListenThread);
        SignageApplication.ListenThread = new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id = 101;
        SignageApplication.ListenThread.LocalCht.Mode = 0;
        SignageApplication.ListenThread.LocalCht.Text = "/version " + getAppVersionName();
        SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread = true;
        SignageApplication.ListenThread.process_id = 146;
        SignageApplication.ListenThread.listen_block = SignageApplication.listen_block;
        SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }

    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void RegisterDisplayTerminal() {
        last_time_invoked = System.currentTimeMillis();
        if (SignageApplication.ListenThread != null) {
            stopThread(SignageApplication.ListenThread);
        }

        Log.d(atag, "server_time: register display term..."+ ":"+String.format("%d", System.currentTimeMillis()) +
        " deviceid:"+SignageApplication.getDeviceId(this));
        ListenClientThread ATempListenThread = new ListenClientThread();

        ATempListenThread.LocalCht.command_id = 450;

        ATempListenThread.LocalCht.Text = "/!registerm " + SignageApplication.UserID;

        ATempListenThread.LocalCht.Fromid = SignageApplication.UserID;
        ATempListenThread.LocalCht.To = SignageApplication.getDeviceId(this);

        Calendar cal = Calendar.getInstance();
        final TimeZone tz = TimeZone.getDefault();
        final Date now = new Date();

        // Local time in seconds
        int offset = tz.getOffset(now.getTime())/1000;
        ATempListenThread.LocalCht.Room = String.format("%d", System.currentTimeMillis() / 1000 + offset);

        ATempListenThread.init = true;
        ATempListenThread.IPAddress = SignageApplication.serverIpAddress;
        ATempListenThread.process_id = 135;

        Thread newcThread = new Thread(ATempListenThread);
        ATempListenThread.ThreadID = newcThread.getId();
        newcThread.start();

    }

    public synchronized void startThread(ListenClientThread athread) {
        if (athread.cThread == null) {
            athread.cThread = new Thread(athread);
            athread.ThreadID = athread.cThread.getId();
            athread.cThread.start();
        }
    }

    private void Reconnect() {
        last_time_invoked = System.currentTimeMillis();
        if (SignageApplication.ListenThread != null) {
            stopThread(SignageApplication.ListenThread);
        }
        SignageApplication.ListenThread = new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id = 102;
        SignageApplication.ListenThread.LocalCht.Text = "/version " + "1.0.0.0";
        SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread = true;
        SignageApplication.reconnect = true;
        SignageApplication.ListenThread.listen_block = false;
        SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }

    // Reverses the byte order of a hex string, two characters at a time
    public static String reverseHex(String hex) {

        int index1 = hex.length();
        String sub = "";
        String ret = "";
        while (index1 > 0) {
            int index2 = index1 - 2;
            sub = hex.substring(index2, index1);
            ret += sub;
            index1 = index2;
        }
        return ret;
    }

    private String getDoubleAsHexString(final double _d) {
        final long long_bits = Double.doubleToRawLongBits(_d);
        return Long.toHexString(long_bits);
    }

    private void CheckAlive() {
        if (SignageApplication.ListenThread != null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            long val = (long) prevtime;
            long val2 = (long) ((prevtime - val) * 1000000000000d);
            String s = getDoubleAsHexString(prevtime);
            if (s.length() == 15)
                s += "0";
            if (s.length() == 0)
                s = "0000000000000000";
            if (s.equals("0"))
                s = "0000000000000000";

            String s3 = reverseHex(s);

            Log.d(atag, "check_alive: alive prevtime:" + prevtime + "val2:" + val2 + " hex:" + s + " s3:" + s3);

            ListenClientThread AliveListen = new ListenClientThread();
            AliveListen.TAG = "check_alive";
            AliveListen.LocalCht.command_id = 450;
            AliveListen.LocalCht.Text = "/alive " + s3;
            AliveListen.LocalCht.Fromid = SignageApplication.UserID;
            AliveListen.LocalCht.To = Long.toString(val);
            AliveListen.LocalCht.Room = Long.toString(val2);
            AliveListen.bcommand = true;
            AliveListen.encode_fromid = true;
            SignageApplication.check_alive = true;
            SignageApplication.ListenThread.iAlive = 0;
            AliveListen.IPAddress = SignageApplication.serverIpAddress;
            AliveListen.process_id = 134;
            Thread newcThread = new Thread(AliveListen);
            AliveListen.ThreadID = newcThread.getId();
            newcThread.start();
        }
    }

    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("error", "MD5:" + e.getMessage());
            return null;
        }
    }
}
