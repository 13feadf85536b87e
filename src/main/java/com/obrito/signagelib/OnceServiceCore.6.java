package com.obrito.signagelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    static PlugginManager plugginManager;
    private String userid;
    private boolean disable_content;
    private String venueid;
    private boolean print_ticket_http;
    private long refresh_hadith_freq;
    private boolean resync_event;
    private boolean queue_display_mode;
    private boolean doctor_listing;
    private boolean mute_voice;
    private boolean printer_display_mode;

    @Override
    public int defaultStartCommamd(Intent intent, int flags, int startId) {
        int type = intent.getIntExtra("id", 0);
        String meta_value = intent.getStringExtra("meta_value");
        String meta_key = intent.getStringExtra("meta_key");
        if (meta_value != null) {
            Log.i("meta_value", meta_value);
        }
        if (meta_key != null) {
            Log.i("meta_key", meta_key);
        }
        String json = intent.getStringExtra("json");
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (meta_key == null && jsonObject.has("meta_key")) {
                    meta_key = jsonObject.optString("meta_key");
                }
                String message = "";
                if (jsonObject.has("message")) {
                    message = jsonObject.optString("message");
                }
                Log.i("signage", jsonObject.toString());
                switch (type) {
                    case 6000:
                        String phone = jsonObject.optString("phone");
                        String media = jsonObject.optString("meta_value");
                        if (print_ticket_http) {
                            ChkServer chkServer = new ChkServer(this, "https://www.signage-service.example/", "apps");
                            chkServer.thread_safe = true;
                            chkServer.TAG = "sync_data";

                            chkServer.gen_new_qticket(media, phone);
                        } else {
                            if (phone.length() > 0) {
                                ExecuteQuery(500, "/queuemgnt " + phone, SignageApplication.QOSUserID, SignageApplication.UserID, media, 57, 105);
                            } else {
                                ExecuteQuery(500, "/queuemgnt", SignageApplication.QOSUserID, SignageApplication.UserID, media, 57, 105);
                            }


                        }
                        break;
                    case 4000:
                        verifyPhone(jsonObject.optString("meta_value"), jsonObject.optString("meta_data"));
                        Log.d("onceServiceCore", "verifyphone:" + jsonObject.toString());
                        break;
                    case 4001:
                        verifiedPhone(jsonObject.optString("meta_value"), jsonObject.optString("meta_data"),
                                jsonObject.optString("meta_msg"), jsonObject.optString("meta_userid"));
                        Log.d("onceServiceCore", "verifyphone:" + jsonObject.toString());
                        break;
                    case 6001:
                        String active_queue_num = jsonObject.optString("active_queue_num");

                        String active_real_queue_num = jsonObject.optString("active_real_queue_num");
                        if (active_real_queue_num.length() != 0) {
                            active_queue_num = active_real_queue_num;
                        }

                        double val = 0;
                        double total_rate = jsonObject.optDouble("total_rate");
                        String md = jsonObject.optString("meta_value");

                        if (md.equals("rate1")) {
                            val = 5;
                        }
                        if (md.equals("rate2")) {
                            val = 4;
                        }
                        if (md.equals("rate3")) {
                            val = 3;
                        }
                        if (md.equals("rate4")) {
                            val = 2;
                        }
                        if (md.equals("rate5")) {
                            val = 1;
                        }
                        Log.d("onceServiceCore", "val:" + val + "/" + total_rate + " active_queue_num:" + active_queue_num + " QOSServiceID:" + plugginManager.QOSServiceID);
                        md = val + "/" + total_rate;
                        ExecuteQuery(500, "/queuemgnt *" + md + " " + active_queue_num, plugginManager.qosid, plugginManager.qosid, plugginManager.QOSServiceID, 57, 105);
                        break;
                    case 7000:
                        registerSMSCommand(jsonObject.optString("meta_value"));
                        break;
                    case 5000:
                        registerPatientAppoinment(jsonObject.optString("meta_value"));
                        break;
                    case 3082:
                    case 3081:
                    case 3083:
                    case 3084:
                        Intent doa_intent = new Intent("SERVICE_UPDATE");
                        doa_intent.putExtra("update_type", type);
                        doa_intent.putExtra("meta_value", meta_value);
                        sendBroadcast(doa_intent);
                        String doa_profile = mOpenHelper.get_meta_data("venue", "profile");
                        if (doa_profile.length() > 0) {

                            try {
                                JSONObject doa_obj = new JSONObject(doa_profile);
                                doa_obj.put(meta_key, meta_value);

                                mOpenHelper.save_meta_data("venue", "profile", doa_obj.toString());
                            } catch (JSONException e) {
                                // the stored profile is left as it is
                            }
                        }
                        break;
                    case 3053:
                    case 3050:
                    case 3049:
                    case 3048:
                    case 3047:
                    case 3046:
                    case 3045:
                    case 3044:
                    case 3043:
                    case 3042:
                    case 3041:
                    case 3040:
                    case 3039:
                    case 3036:
                    case 3034:
                    case 3030:
                    case 3029:
                    case 3033:
                    case 3032:
                    case 3035:
                    case 3038:
                    case 3037:
                    case 3031:
                    case 3054:
                    case 3055:
                    case 3056:
                    case 3057:
                    case 3058:
                    case 3059:
                    case 3060:
                    case 3061:
                    case 3070:
                    case 3071:
                    case 3072:
                    case 3073:
                    case 3074:
                    case 3075:
                    case 3076:
                    case 3077:
                    case 3078:
                    case 3079:
                    case 3080:
                    case 3085:
                        Intent pintent = new Intent("SERVICE_UPDATE");
                        pintent.putExtra("update_type", type);
                        pintent.putExtra("meta_value", meta_value);
                        pintent.putExtra("meta_key", meta_key);
                        pintent.putExtra("message", message);
                        sendBroadcast(pintent);
                        if (type == 3085) {
                            if (meta_key.equals("refresh_hijri")) {
                                refreshHijriCalendar refreshHijri = new refreshHijriCalendar();
                                refreshHijri.execute();
                            } else if (meta_key.equals("option_setting")) {
                                if (meta_value.length() > 0)
                                    set_option_setting(meta_value, false);
                            }
                        } else if (type == 3031) {
                            if (meta_value.equals("1")) {
                                disable_content = true;
                            } else {
                                disable_content = false;
                            }
                        } else if (type == 3042) {
                            if (meta_value.equals("1")) {
                                doctor_listing = true;
                            } else {
                                doctor_listing = false;
                            }
                        } else if (type == 3070) {
                            String portrait_profile = mOpenHelper.get_meta_data("venue", "profile");
                            if (portrait_profile.length() > 0) {

                                try {
                                    JSONObject option = new JSONObject(portrait_profile);
                                    option.put("potrait_mode", meta_value.equals("1"));
                                    mOpenHelper.save_meta_data("venue", "profile", option.toString());
                                } catch (JSONException e) {
                                    // the stored profile is left as it is
                                }
                            }
                        } else {
                            String venue_profile = mOpenHelper.get_meta_data("venue", "profile");
                            if (venue_profile.length() > 0) {

                                try {
                                    JSONObject option = new JSONObject(venue_profile);
                                    option.put(meta_key, meta_value);
                                    mOpenHelper.save_meta_data("venue", "profile", option.toString());
                                } catch (JSONException e) {
                                    // the stored profile is left as it is
                                }
                            }
                        }
                        break;
                    case 3051:
                        Intent printer_intent = new Intent("SERVICE_UPDATE");
                        printer_intent.putExtra("update_type", type);
                        printer_intent.putExtra("meta_value", meta_value);
                        sendBroadcast(printer_intent);
                        if (meta_value.equals("1")) {
                            printer_display_mode = true;
                        } else {
                            printer_display_mode = false;
                        }
                        break;
                    case 3052:
                        Intent voice_intent = new Intent("SERVICE_UPDATE");
                        voice_intent.putExtra("update_type", type);
                        voice_intent.putExtra("meta_value", meta_value);
                        sendBroadcast(voice_intent);
                        if (meta_value.equals("1")) {
                            mute_voice = true;
                        } else {
                            mute_voice = false;
                        }
                        break;
                    case 3024:
                        if (meta_value.equals("1")) {
                            queue_display_mode = true;
                        } else {
                            queue_display_mode = false;
                        }
                        // falls through to the broadcast
                    case 3021:
                    case 3022:
                    case 3023:
                        Intent intentsx = new Intent("SERVICE_UPDATE");
                        intentsx.putExtra("update_type", type);
                        intentsx.putExtra("meta_value", meta_value);
                        sendBroadcast(intentsx);
                        break;
                    case 101:
                        Intent queue_request = new Intent(this, DownloadQuran.class);
                        queue_request.putExtra("download_type", 1);
                        queue_request.putExtra("userid", userid);
                        queue_request.putExtra("id", 0);
                        Log.i("meta_value", jsonObject.optString("meta_value"));
                        MixedArray queue_array = Pherialize.unserialize(jsonObject.optString("meta_value")).toArray();
                        if (queue_array.containsKey("language")) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("language", queue_array.getString("language"));
                            editor.commit();
                        }
                        if (queue_array.containsKey("id")) {
                            queue_request.putExtra("id", queue_array.getInt("id"));
                            queue_request.putExtra("venueid", "");
                        } else {
                            queue_request.putExtra("venueid", venueid);
                        }
                        queue_request.putExtra("filename", queue_array.getString("filename"));
                        queue_request.putExtra("meta_value", meta_value);
                        queue_request.putExtra("url_link", queue_array.getString("url"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(queue_request);
                        } else {
                            startService(queue_request);
                        }

                        break;

                    case 102:
                        Intent download_intent = new Intent(this, DownloadQuran.class);
                        download_intent.putExtra("download_type", 2);
                        download_intent.putExtra("userid", userid);
                        download_intent.putExtra("id", 0);
                        download_intent.putExtra("meta_value", meta_value);
                        Log.d("service", jsonObject.optString("meta_value"));
                        download_intent.putExtra("venueid", venueid);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(download_intent);
                        } else {
                            startService(download_intent);
                        }

                        break;
                    case 3027:
                        SignageApplication.TerminalID = meta_value;
                        SignageApplication.UserID = meta_value;
                        SignageApplication.DisplayID = meta_value;
                        mOpenHelper.save_meta_data("client", "terminalid", meta_value);
                        mOpenHelper.save_meta_data("client", "userid", meta_value);
                        String option_profile = mOpenHelper.get_meta_data("venue", "profile");
                        if (option_profile.length() > 0) {

                            try {
                                JSONObject option_obj = new JSONObject(option_profile);
                                option_obj.put(meta_key, meta_value);

                                mOpenHelper.save_meta_data("venue", "profile", option_obj.toString());
                            } catch (JSONException e) {
                                // the stored profile is left as it is
                            }
                        }
                        break;
                    case 3026:
                        mOpenHelper.save_meta_data("signage", "enable_auto_start", meta_value);
                        option_profile = mOpenHelper.get_meta_data("venue", "profile");
                        if (option_profile.length() > 0) {

                            try {
                                JSONObject option_obj = new JSONObject(option_profile);
                                option_obj.put(meta_key, meta_value);

                                mOpenHelper.save_meta_data("venue", "profile", option_obj.toString());
                            } catch (JSONException e) {
                                // the stored profile is left as it is
                            }
                        }
                        break;
                    case 3025:
                        if (meta_value.charAt(0) == '/') {
                            SignageApplication.serverIpAddress = meta_value.substring(1);
                        } else {
                            SignageApplication.serverIpAddress = meta_value;
                        }
                        mOpenHelper.save_meta_data("client", "ipaddress", meta_value);
                        option_profile = mOpenHelper.get_meta_data("venue", "profile");
                        if (option_profile.length() > 0) {

                            try {
                                JSONObject option_obj = new JSONObject(option_profile);
                                option_obj.put(meta_key, meta_value);

                                mOpenHelper.save_meta_data("venue", "profile", option_obj.toString());
                            } catch (JSONException e) {
                                // the stored profile is left as it is
                            }
                        }
                        break;
                    case 3086:
                        mOpenHelper.save_meta_data("voice_init", "voice_init", meta_value);
                        Intent intenttx = new Intent("SERVICE_UPDATE");
                        intenttx.putExtra("update_type", type);
                        intenttx.putExtra("meta_value", meta_value);
                        sendBroadcast(intenttx);
                        break;
                    case 3004:
                        Intent code_intent = new Intent("SERVICE_UPDATE");
                        code_intent.putExtra("update_type", type);
                        code_intent.putExtra("meta_value", meta_value);
                        sendBroadcast(code_intent);

                        break;
                    case 3005:
                        code_intent = new Intent("SERVICE_UPDATE");
                        code_intent.putExtra("update_type", type);
                        code_intent.putExtra("meta_value", meta_value);
                        sendBroadcast(code_intent);

                        break;
                    case 3003:
                        Intent lang_intent = new Intent("SERVICE_UPDATE");
                        lang_intent.putExtra("update_type", type);
                        lang_intent.putExtra("language", meta_value);
                        sendBroadcast(lang_intent);

                        break;
                    case 3020:
                        resync_event = true;
                        break;
                    case 3000:

                        mOpenHelper.save_meta_data("venueid", "imsak_enable", meta_value);
                        Intent imsak_intent = new Intent("SERVICE_UPDATE");
                        imsak_intent.putExtra("update_type", type);
                        if (meta_value.equals("1")) {
                            imsak_intent.putExtra("enable", true);
                        } else {
                            imsak_intent.putExtra("enable", false);
                        }
                        sendBroadcast(imsak_intent);
                        break;
                    case 3010:
                        long refresh_freq = System.currentTimeMillis() - refresh_hadith_freq;
                        if (refresh_freq > 2 * 3600 * 1000) {
                            refreshHadith refresh = new refreshHadith();
                            refresh.execute();
                        }
                        break;
                    case 3001:
                        mOpenHelper.save_meta_data("venueid", "dhuha_enable", meta_value);
                        Intent dhuha_intent = new Intent("SERVICE_UPDATE");
                        dhuha_intent.putExtra("update_type", type);
                        if (meta_value.equals("1")) {
                            dhuha_intent.putExtra("enable", true);
                        } else {
                            dhuha_intent.putExtra("enable", false);
                        }
                        sendBroadcast(dhuha_intent);
                        break;
                    default:
                        // any other update is passed on as an enable flag
                        Intent option_intent = new Intent("SERVICE_UPDATE");
                        option_intent.putExtra("update_type", type);

                        if (meta_value.equals("1")) {
                            option_intent.putExtra("enable", true);
                        } else {
                            option_intent.putExtra("enable", false);

                        }

                        sendBroadcast(option_intent);
                        break;
                }
            } catch (JSONException e) {
                Log.e("json", e.getMessage());
            }
        }
        Log.i("onceServiceCore", "here...id:" + type);
        return START_STICKY;

    }

    private void verifiedPhone(String to, String room_no, String msg, String from_id) {
        ListenClientThread listenClientThread = new ListenClientThread();
        listenClientThread.LocalCht.command_id = 450;
        listenClientThread.LocalCht.Text = "/verifiedphone " + room_no;
        listenClientThread.LocalCht.Fromid = from_id;
        listenClientThread.LocalCht.To = to;
        listenClientThread.LocalCht.Room = msg;
        listenClientThread.bcommand = true;
        listenClientThread.encode_fromid = true;
        listenClientThread.IPAddress = SignageApplication.serverIpAddress;
        listenClientThread.TcpPort = 4086;

        Thread thread = new Thread(listenClientThread);
        listenClientThread.ThreadID = thread.getId();
        thread.start();
    }

    private void registerPatientAppoinment(String msg) {
        ListenClientThread listenClientThread = new ListenClientThread();
        listenClientThread.LocalCht.command_id = 450;
        listenClientThread.LocalCht.Text = "/registerappt";
        listenClientThread.LocalCht.Fromid = SignageApplication.UserID;
        listenClientThread.bcommand = true;
        listenClientThread.encode_fromid = true;
        listenClientThread.IPAddress = SignageApplication.serverIpAddress;
        listenClientThread.TcpPort = 4086;
        listenClientThread.LocalCht.qnumber = msg.getBytes();
        Thread thread = new Thread(listenClientThread);
        listenClientThread.ThreadID = thread.getId();
        thread.start();
    }

    private void registerSMSCommand(String msg) {
        ListenClientThread listenClientThread = new ListenClientThread();
        listenClientThread.LocalCht.command_id = 450;
        listenClientThread.LocalCht.Text = "/register_command";
        listenClientThread.LocalCht.Fromid = SignageApplication.UserID;
        listenClientThread.bcommand = true;
        listenClientThread.encode_fromid = true;
        listenClientThread.IPAddress = SignageApplication.serverIpAddress;
        listenClientThread.TcpPort = 4086;
        listenClientThread.LocalCht.qnumber = msg.getBytes();
        Thread thread = new Thread(listenClientThread);
        listenClientThread.ThreadID = thread.getId();
        thread.start();
    }

}
