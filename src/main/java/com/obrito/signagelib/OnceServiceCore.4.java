package com.obrito.signagelib;

import android.content.Intent;
import android.content.pm.PackageInfo;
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
import java.io.OutputStream;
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
    public final Lock _mutex;
    public ArrayList<MixedArray> call_list;

    private String venueid;
    private String Department;
    private long last_time_invoked;
    private boolean queue_display_mode;
    private boolean printer_display_mode;
    private boolean refresh_pluggin_now;
    private String refresh_keyid;

    static PlugginManager plugginManager;
    private static UsbPrinter usbPrinter;

    void get_solat_file(JSONObject object, String setting_name, String venue_id) {
        String none_name = setting_name;
        setting_name = venue_id + "_" + setting_name;
        if (venue_id.length() == 0) {
            setting_name = none_name;
        }
        String solat_params = setting_name + "_params";
        Log.d("onceServiceCore", "get_solat_file: key:" + setting_name + "_params");
        if (object.has(solat_params)) {
            String backgnd_params = object.optString(solat_params);
            Log.d("onceServiceCore", "get_solat_file: backgnd_params:" + setting_name + "_params:" + backgnd_params);
            if (backgnd_params.length() > 0) {
                MixedArray backgnd_array = Pherialize.unserialize(backgnd_params).toArray();
                Log.d("onceServiceCore", "get_solat_file: backgnd_params: size:" + backgnd_array.size());
                for (int i = 0; i < backgnd_array.size(); i++) {
                    Log.d("onceServiceCore", "get_solat_file: backgnd_params:" + i + ":" + backgnd_array.getArray(i).toString());
                    if (backgnd_array.getArray(i).containsKey("type")) {
                        String type = backgnd_array.getArray(i).getString("type");
                        Log.d("onceServiceCore", "get_solat_file: backgnd_params" + i + ": type:" + type);
                        if (type.equals("image")) {
                            String image_loc = backgnd_array.getArray(i).getString("fileloc");
                            String image_url = backgnd_array.getArray(i).getString("file");
                            String fileid = backgnd_array.getArray(i).getString("attach_id");
                            String filesize = "0";
                            String filetime = "0";
                            if (backgnd_array.getArray(i).containsKey("filesize")) {
                                filesize = backgnd_array.getArray(i).getString("filesize");
                                filetime = backgnd_array.getArray(i).getString("filetime");
                            }
                            Log.d("onceServiceCore", "get_solat_file: backgnd_params: sync_data: solat_param: image file:"
                                    + backgnd_array.getArray(i).getString("fileloc") + " link:" + backgnd_array.getArray(i).getString("file"));
                            plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + ": backgnd_params", fileid, image_url, image_loc, venueid + "_backgnd", "2017-01-01", false, 0, Long.parseLong(filesize), Long.parseLong(filetime) * 1000);
                        }
                    } else {
                        Log.d("onceServiceCore", "get_solat_file" + ": backgnd_params: type:notexist");
                    }
                    if (backgnd_array.getArray(i).containsKey("images")) {
                        MixedArray custom_bar_array = backgnd_array.getArray(i).getArray("images");
                        Log.d("onceServiceCore", "get_solat_file: images:" + custom_bar_array.toString());
                        for (int j = 0; j < custom_bar_array.size(); j++) {
                            if (custom_bar_array.getArray(j).containsKey("type")) {
                                String type = custom_bar_array.getArray(j).getString("type");
                                Log.d("onceServiceCore", "get_solat_file: backgnd_params" + i + ": type:" + type);
                                if (type.equals("image")) {
                                    String image_loc = custom_bar_array.getArray(j).getString("fileloc");
                                    String image_url = custom_bar_array.getArray(j).getString("file");
                                    String fileid = custom_bar_array.getArray(j).getString("attach_id");
                                    String filesize = "0";
                                    String filetime = "0";
                                    if (custom_bar_array.getArray(j).containsKey("filesize")) {
                                        filesize = custom_bar_array.getArray(j).getString("filesize");
                                        filetime = custom_bar_array.getArray(j).getString("filetime");
                                    }
                                    Log.d("onceServiceCore", "get_solat_file: backgnd_params: sync_data: solat_param: image file:"
                                            + custom_bar_array.getArray(j).getString("fileloc") + " link:" + custom_bar_array.getArray(j).getString("file"));
                                    plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + " backgnd_params", fileid, image_url, image_loc, venueid + "_backgnd", "2017-01-01", false, 0, Long.parseLong(filesize), Long.parseLong(filetime) * 1000);
                                }
                            } else {
                                Log.d("onceServiceCore", "get_solat_file" + ": backgnd_params: type:notexist");
                            }
                        }
                    }
                }
            }
            mOpenHelper.save_meta_data("solat_params", setting_name + "_params", backgnd_params);
        } else {
            mOpenHelper.save_meta_data("solat_params", setting_name + "_params", "");
        }
        String fileloc = object.optString(setting_name + "_fileloc");
        mOpenHelper.save_meta_data("solat_file", setting_name, fileloc);
        Log.d("onceServiceCore", "get_solat_file: init: solat_file key:" + setting_name + " file:" + fileloc);

        String right_mode_key = "right_mode" + "_" + setting_name;
        if (object.has(right_mode_key)) {
            Log.d("onceServiceCore", "get_solat_file: rmode: save:right_mode:" + setting_name + ":" + object.optString(right_mode_key));
            mOpenHelper.save_meta_data("right_mode", setting_name, object.optString(right_mode_key));
        } else {
            mOpenHelper.save_meta_data("right_mode", setting_name, "0");
        }

        if (object.has(setting_name + "_filesize")) {
            String filesize = object.optString(setting_name + "_filesize");
            String filetime = object.optString(setting_name + "_filetime");
            Log.d("onceServiceCore", "get_solat_file: fileloc:" + fileloc + " filetime:" + filetime + " filesize:" + filesize);
            plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + ": solat_param", setting_name, object.optString(setting_name), fileloc, venueid + "_solat", "2017-01-01", false, 0, Long.parseLong(filesize), Long.parseLong(filetime) * 1000);
        } else {
            plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + ": solat_param", setting_name, object.optString(setting_name), fileloc, venueid + "_solat", "2017-01-01", false);
        }
    }

    void get_solat_files(JSONObject object, String venue_id) {
        if (object.has("backgnd"))
            get_solat_file(object, "backgnd", "");
        if (object.has("prior_solat"))
            get_solat_file(object, "prior_solat", "");
        if (object.has("during_azan"))
            get_solat_file(object, "during_azan", "");
        if (object.has("iqamah"))
            get_solat_file(object, "iqamah", "");
        if (object.has("solat"))
            get_solat_file(object, "solat", "");
        if (object.has("isolat"))
            get_solat_file(object, "isolat", "");
        if (object.has(venue_id + "_backgnd"))
            get_solat_file(object, "backgnd", venue_id);
        if (object.has(venue_id + "_prior_solat"))
            get_solat_file(object, "prior_solat", venue_id);
        if (object.has(venue_id + "_during_azan"))
            get_solat_file(object, "during_azan", venue_id);
        if (object.has(venue_id + "_iqamah"))
            get_solat_file(object, "iqamah", venue_id);
        if (object.has(venue_id + "_solat"))
            get_solat_file(object, "solat", venue_id);
        if (object.has(venue_id + "_isolat"))
            get_solat_file(object, "isolat", venue_id);
    }

    private void sendMessageToUI(int value) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Send data as an Integer
                mClients.get(i).send(Message.obtain(null, 3, value, 0));

                Bundle b = new Bundle();
                b.putString("str1", "ab" + value + "cd");
                Message msg = Message.obtain(null, 4);
                msg.setData(b);
                mClients.get(i).send(msg);

            } catch (RemoteException e) {
                // The client is dead. Remove it from the list.
                mClients.remove(i);
            }
        }
    }


    public void sendEmptyMessage(int message_id) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = new Message();
                msg.what = message_id;
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list.
                mClients.remove(i);
            }
        }
    }


    public void sendAMessage(Chattext cht,
                             int message_type) {
        // set when a queued call was taken over here and must not be forwarded to the clients
        boolean handled = false;
        setCounter(0);

        if (cht.Text.length() >= 12) {
            if ((queue_display_mode || SignageApplication.get_enable_local_login()) &&
                    cht.Text.substring(0, 10).equals("/extrainfo")) {
                if (cht.Room.equals("refresh_pluggin_now")) {
                    refresh_pluggin_now = true;
                    refresh_keyid = cht.Text.substring(11);
                    Log.d("onceServiceCore", "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
                }
                if (cht.Room.equals("memo")) {
                    _mutex.lock();
                    UserStatus user_stat = SignageApplication.get_user_status(cht.Fromid);
                    String avail = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "availability", avail);
                    if (user_stat != null) {
                        if (!avail.equals(user_stat.availability)) {
                            user_stat.availability = avail;
                            user_stat.last_time_changed = System.currentTimeMillis();
                        }
                    } else {
                        UserStatus new_user_stat = new UserStatus();
                        new_user_stat.user_id = cht.Fromid;
                        new_user_stat.availability = avail;
                        new_user_stat.last_time_changed = System.currentTimeMillis();
                        SignageApplication.set_user_status(new_user_stat);
                    }
                    Log.d("onceServiceCore", "local_msg: first: avail:" + avail + " userid:" + cht.Fromid);
                    user_stat = SignageApplication.get_user_status(cht.Fromid);
                    if (user_stat != null) {
                        Log.d("onceServiceCore", "local_msg: first: avail2:" + user_stat.availability + " userid:" + cht.Fromid);
                    }
                    _mutex.unlock();
                } else if (cht.Room.equals("terminal_label")) {
                    _mutex.lock();
                    UserStatus user_stat = SignageApplication.get_user_status(cht.Fromid);
                    String label = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "terminal_label", label);
                    if (user_stat != null) {
                        if (!label.equals(user_stat.terminal_label)) {
                            user_stat.terminal_label = label;
                        }
                    }
                    _mutex.unlock();
                }

            }
        }

        if (cht.Text.length() >= 9) {
            if (cht.Size > 0 && cht.Text.substring(0, 9).equals("/QPTICKET")) {
                Printer printer = null;
                try {
                    byte[] image = cht.ByteArray.toByteArray();
                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }
                    int status = usbPrinter.getPrinterStatus();
                    if (status >= 0) {
                        usbPrinter.writePort(image, cht.Size);
                    } else {
                        printer = Printer.newInstance();
                        OutputStream printOutputStream = printer.getOutputStream();
                        printOutputStream.write(image);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("print", e.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }

        if (cht.Text.length() >= 14) {
            if (cht.Size > 0 && cht.Text.substring(0, 14).equals("/ANDROID_PRINT")) {
                Printer printer = null;
                try {
                    byte[] image = cht.ByteArray.toByteArray();
                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }
                    int status = usbPrinter.getPrinterStatus();
                    if (status >= 0) {
                        usbPrinter.writePort(image, cht.Size);
                    } else {
                        printer = Printer.newInstance();
                        OutputStream printOutputStream = printer.getOutputStream();
                        printOutputStream.write(image);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("onceServiceCore", "print:" + e.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }

        if (cht.Text.length() >= 12) {
            if (cht.Text.substring(0, 12).equals("/server_time")) {
                plugginManager.offset_second = Integer.valueOf(cht.Room);
                Department = cht.To;
                mOpenHelper.save_meta_data("department", "name", Department);

                Intent updateIntent = new Intent("SERVICE_UPDATE").putExtra("update_type", 124);
                updateIntent.putExtra("offset_second", cht.Room);
                sendBroadcast(updateIntent);
            }
        }

        if (cht.Text.length() >= 11) {
            if (cht.Text.substring(0, 11).equals("/device_cmd")) {
                Log.d("onceServiceCore", "timer: refresh: sendAMessage:7: what:" + message_type
                        + " txt:" + cht.Text + " Size:" + cht.Size + " From:" + cht.Fromid + " To:" + cht.To
                        + " rm:" + cht.Room + " mode:" + cht.Mode + " status:" + cht.Status);
                byte[] data = cht.ByteArray.toByteArray();
                String mjson = new String(data);
                Log.d("device_cmd", mjson);
                try {
                    JSONObject reader = new JSONObject(mjson);
                    Intent serviceIntent = getService();
                    if (serviceIntent != null) {
                        serviceIntent.putExtra("id", reader.optInt("id"));
                        serviceIntent.putExtra("json", reader.toString());
                        serviceIntent.putExtra("meta_value", reader.optString("meta_value"));
                        startService(serviceIntent);
                    }
                    if (reader.has("restart_device")) {
                        Log.d("onceServiceCore", "device_cmd: restart_device:" + reader.optString("restart_device"));
                    }
                } catch (JSONException e) {
                    Log.d("device_cmd", e.getMessage());
                }
            }
        }

        if (cht.Text.length() >= 10) {
            if (cht.Text.substring(0, 10).equals("/ward_info")) {
                if (plugginManager.qos_mode && (plugginManager.ward_info)) {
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

        if (printer_display_mode && queue_display_mode) {
            if (cht.Text.length() >= 15) {
                if (cht.Text.substring(0, 15).equals("/service_button")) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject ohdd = new JSONObject();
                    try {
                        ohdd.put("Service", cht.Room);
                        ohdd.put("Title", cht.To);
                        ohdd.put("Mode", cht.Fromid);

                        String alias = "";
                        String alias_num = "";
                        if (cht.Status == 1) {
                            String rec_str = cht.Text;
                            StringTokenizer st = new StringTokenizer(rec_str); //separated by blank
                            if (st.hasMoreElements()) {
                                st.nextElement(); // skip the command word
                                if (st.hasMoreElements()) {
                                    alias = (String) st.nextElement();
                                    if (st.hasMoreElements()) alias_num = (String) st.nextElement();
                                }
                            }
                        }
                        ohdd.put("Alias", alias);
                        ohdd.put("Alias_Num", alias_num);
                        jsonArray.put(ohdd);
                        Log.d("Alias", ohdd.toString());

                        Intent updateIntent = new Intent("SERVICE_UPDATE").putExtra("update_type", 125);
                        updateIntent.putExtra("jarray", jsonArray.toString());
                        sendBroadcast(updateIntent);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        if (cht.Text.length() >= 5) {
            if (queue_display_mode && cht.Text.substring(0, 5).equals("/call") && cht.Size > 0) {
                byte[] data = cht.ByteArray.toByteArray();
                try {
                    String mjson = new String(data, "UTF-8");
                    Log.d("onceServiceCore", "playsound:" + mjson);
                    if (cht.Mode == 1) {
                        MixedArray maxx = Pherialize.unserialize(mjson).toArray();
                        if (maxx != null) {
                            _mutex.lock();
                            maxx.put("time_start", System.currentTimeMillis());
                            call_list.add(maxx);
                            Log.d("onceServiceCore", "playsound: queue_num:" + maxx.getArray(0).getInt("queue_num"));
                            _mutex.unlock();
                        }
                    }
                    handled = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!handled) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    Chattext cht1 = new Chattext("");
                    cht1.command_id = cht.command_id;
                    cht1.Fromid = cht.Fromid;
                    cht1.Mode = cht.Mode;
                    cht1.Room = cht.Room;
                    cht1.Size = cht.Size;
                    cht1.Status = cht.Status;
                    cht1.Text = cht.Text;
                    cht1.To = cht.To;
                    if (cht1.Size > 0) {
                        byte[] data = cht.ByteArray.toByteArray();
                        try {
                            cht1.ByteArray.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Message msg = new Message();
                    msg.what = message_type;
                    msg.obj = cht1;
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list.
                    mClients.remove(i);
                }
            }
        }
    }

    public static synchronized void stopThread(ListenClientThread runthread) {
        if (runthread != null) {
            if (runthread.cThread != null) {
                runthread.exit_thread = true;

                if (runthread.readSelector != null) {
                    Thread actor = runthread.cThread;
                    runthread.readSelector.wakeup();
                    runthread.cThread = null;
                    actor.interrupt();
                }
            }
        }
    }

    public void RegisterQueueTerminal() {
        ListenClientThread RegisterThread = new ListenClientThread();
        RegisterThread.LocalCht.command_id = 450;
        if (SignageApplication.QOSUserID.length() > 0) {
            RegisterThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID + " " + SignageApplication.QOSUserID;
        } else {
            RegisterThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID;
        }
        RegisterThread.LocalCht.Fromid = SignageApplication.UserID;
        RegisterThread.LocalCht.To = "COUNTER";
        RegisterThread.LocalCht.Room = "COUNTER";
        RegisterThread.IPAddress = SignageApplication.serverIpAddress;
        RegisterThread.init = true;
        Thread RegisterActor = new Thread(RegisterThread);
        RegisterThread.ThreadID = RegisterActor.getId();
        RegisterActor.start();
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

    private String getAppVersionName() { //gets the version of the app.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void RegisterDisplayTerminal() {
        last_time_invoked = System.currentTimeMillis();
        if (SignageApplication.ListenThread != null) {
            stopThread(SignageApplication.ListenThread);
        }
        Log.d("onceServiceCore", "server_time: register display term...:" + String.format("%d", System.currentTimeMillis())
                + " deviceid:" + SignageApplication.getDeviceId(this));
        ListenClientThread RegisterThread = new ListenClientThread();
        RegisterThread.LocalCht.command_id = 450;
        RegisterThread.LocalCht.Text = "/!registerm " + SignageApplication.UserID;
        RegisterThread.LocalCht.Fromid = SignageApplication.UserID;
        RegisterThread.LocalCht.To = SignageApplication.getDeviceId(this);
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        long offset = (long) tz.getOffset(now.getTime());
        RegisterThread.LocalCht.Room = String.format("%d", (System.currentTimeMillis() / 1000) + offset / 1000);
        RegisterThread.init = true;
        RegisterThread.IPAddress = SignageApplication.serverIpAddress;
        RegisterThread.process_id = 135;
        Thread RegisterActor = new Thread(RegisterThread);
        RegisterThread.ThreadID = RegisterActor.getId();
        RegisterActor.start();
    }


    public synchronized void startThread(ListenClientThread runthread) {
        if (runthread.cThread == null) {
            runthread.cThread = new Thread(runthread);
            runthread.ThreadID = runthread.cThread.getId();
            runthread.cThread.start();
        }
    }
}
