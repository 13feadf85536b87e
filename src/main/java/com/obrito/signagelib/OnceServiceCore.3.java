package com.obrito.signagelib;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.ActifReferenceObject;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service core that turns server responses, delivered as Message objects, into local
 * database rows, metadata, preference values, file downloads and SERVICE_UPDATE broadcasts. Every
 * table write in the event and specialist branches is wrapped in _mutex, so readers that take the
 * same lock see whole rows.
 */
public class OnceServiceCore extends BaseService {
    public final Lock _mutex;
    protected long mLastTime;
    protected int total_event;
    protected int total_specialist;
    private boolean bCheckServer;
    protected ChkServer chkServer;
    private String venueid;
    long last_sync_event;

    private int tag;

    private long refresh_image_query;
    private long refresh_hadith_freq;
    private boolean querying_image;

    public boolean disable_video_content;
    private boolean disable_content;
    private boolean mute_voice;
    private boolean queue_display_mode;
    private boolean printer_display_mode;
    private boolean doctor_listing;

    private String sync_field;
    static PlugginManager plugginManager;

    @Override
    public void service_handleMessage(Message msg) {
        switch (msg.what) {
            // Venue profile reply. A null obj means the profile could not be fetched, so only
            // bCheckServer is cleared. The event sync below still runs either way, unless a
            // prayer-time calendar load was started instead.
            case 6: {
                String zone = "";
                boolean bUseJakimtime = false;
                JSONObject Json = (JSONObject) msg.obj;
                if (Json != null) {
                    Log.d("onceServiceCore", "init: GET_VENUE_PROFILE:" + Json.toString());
                    try {
                        JSONArray JsonArray;
                        JSONObject JsonItem;
                        // A profile without "imp_dates" throws here and skips only the logo loop,
                        // because the catch is local and the rest of the profile is still applied.
                        JsonArray=Json.getJSONArray("imp_dates");
                        for(int i=0;i<JsonArray.length();i++) {
                            JsonItem = JsonArray.getJSONObject(i);
                            String filename;
                            if (JsonItem.has("logo_link")) {
                                filename = JsonItem.optString("logo_link_fileloc");
                                if (filename.length() > 0) {
                                    mOpenHelper.save_meta_data("imp_date_logo", "logo_" + JsonItem.optString("id"), filename);
                                    // The fixed date string is passed as the sync stamp, so these
                                    // logos are keyed by id rather than refreshed by date.
                                    plugginManager.fileAsync.do_svr_action("imp_date", "imp_date_logo", JsonItem.optString("logo_link"), filename, "logo_" + JsonItem.optString("id"), "2017-01-01", false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    if (Json.has("queue_svr_ip")) {
                        // The queue server address is kept in memory for the download calls below
                        // and is also persisted so it survives a restart.
                        SignageApplication.serverIpAddress = Json.optString("queue_svr_ip");
                        mOpenHelper.save_meta_data("client", "ipaddress", Json.optString("queue_svr_ip"));
                    }
                    if (Json.has("login_id")) {
                        SignageApplication.TerminalID = Json.optString("login_id");
                        SignageApplication.UserID = Json.optString("login_id");
                        SignageApplication.DisplayID = Json.optString("login_id");
                        mOpenHelper.save_meta_data("client", "terminalid", Json.optString("login_id"));
                        mOpenHelper.save_meta_data("client", "userid", Json.optString("login_id"));
                    }
                    if (Json.has("enable_auto_start")) {
                        mOpenHelper.save_meta_data("signage", "enable_auto_start", Json.optString("enable_auto_start"));
                    }
                    // Each display flag is true only when the key is present and equals 1. A
                    // missing key resets the flag to false, so a flag never keeps a value from an
                    // earlier profile.
                    if (Json.has("printer_display_mode")) {
                        if (Json.optInt("printer_display_mode") == 1) {
                            printer_display_mode = true;
                        } else {
                            printer_display_mode = false;
                        }
                    } else {
                        printer_display_mode = false;
                    }
                    if (Json.has("mute_voice")) {
                        if (Json.optInt("mute_voice") == 1) {
                            mute_voice = true;
                        } else {
                            mute_voice = false;
                        }
                    } else {
                        mute_voice = false;
                    }
                    if (Json.has("doctor_listing")) {
                        if (Json.optInt("doctor_listing") == 1) {
                            doctor_listing = true;
                        } else {
                            doctor_listing = false;
                        }
                    } else {
                        doctor_listing = false;
                    }
                    if (Json.has("disable_content")) {
                        if (Json.optInt("disable_content") == 1) {
                            disable_content = true;
                        } else {
                            disable_content = false;
                        }
                    } else {
                        disable_content = false;
                    }
                    // The doctor list plugin follows the flag on every profile load. It is added
                    // when enabled and removed otherwise, so toggling the flag on the server takes
                    // effect on the next profile reply.
                    if (doctor_listing) {
                        plugginManager.addDoctorListPluggin(venueid);
                    } else {
                        plugginManager.removePluggin("doctor_list");
                    }
                    if (Json.has("queue_display_mode")) {
                        if (Json.optInt("queue_display_mode") == 1) {
                            queue_display_mode = true;
                        } else {
                            queue_display_mode = false;
                        }
                    } else {
                        queue_display_mode = false;
                    }
                    // The profile is stored raw. Case 4000/350 later reads it back and patches
                    // "scroll_text", so this write must stay a JSON object string.
                    mOpenHelper.save_meta_data("venue", "profile", Json.toString());
                    if (Json.has("solat_zone")) {
                        zone = Json.optString("solat_zone");
                    }
                    Log.d("onceServiceCore", "init: check:1");

                    // Check if language are defined
                    if (Json.has("language")) {
                        Log.d("onceServiceCore", "init: check:2");
                        try {
                            JSONObject langJson = Json.getJSONObject("language");
                            if (langJson != null) {
                                Log.d("onceServiceCore", "sync_event: check:3");
                                // "lang_support" is required alongside "language". If it is
                                // missing, the exception skips set_language entirely.
                                JSONArray langSupport = Json.getJSONArray("lang_support");
                                mOpenHelper.set_language(langJson, langSupport);
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // check solat time synchronization
                    if (Json.has("solat_time")) {
                        if (Json.optInt("solat_time") == 1) {
                            bUseJakimtime = true;
                        }
                    }
                    Log.d("onceServiceCore", "init:" + Json.toString());

                    // update_type 1 carries the full profile to the UI, which depends on receiving
                    // it before the sync results that follow.
                    Intent intentUI = new Intent("SERVICE_UPDATE");
                    intentUI.putExtra("update_type", 1);
                    intentUI.putExtra("json", Json.toString());
                    sendBroadcast(intentUI);
                } else {
                    bCheckServer = false;
                    Log.d("onceServiceCore", "init: bCheckServer:" + bCheckServer);
                }

                Log.d("onceServiceCore", "init: 1. zone=" + zone);
                boolean bLoadCalendar = false;
                // Prayer-time mode needs both solat_time == 1 and a non-empty solat_zone. With the
                // flag on but no zone, the preferences are cleared to non-JAKIM with an empty
                // location, and the normal sync runs.
                if (bUseJakimtime) {
                    Log.d("onceServiceCore", "init: 2. zone=" + zone);
                    if (zone.length() > 0) { // waktu solat JAKIM
                        Log.d("onceServiceCore", "init: 3. zone=" + zone);

                        // Save preference SharedPreferences
                        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("jakimtime", true);
                        editor.putString("LOC_CODE", zone);
                        editor.putString("CODE", zone);
                        editor.putBoolean("AUTOLOCATION", true);
                        editor.commit();

                        // Load Jakim waktu solat
                        final Calendar c = Calendar.getInstance();
                        int year = c.get(Calendar.YEAR);
                        // Calendar months are zero based, so one is added. Month and day are then
                        // zero padded to build a date such as 2024-03-05 for the lookup.
                        int monthOfYear = c.get(Calendar.MONTH) + 1; // January = 0
                        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                        String strMonth = String.valueOf(monthOfYear);
                        if (strMonth.length() < 2) {
                            strMonth = "0" + strMonth;
                        }
                        String strDay = String.valueOf(dayOfMonth);
                        if (strDay.length() < 2) {
                            strDay = "0" + strDay;
                        }

                        String strDate = String.valueOf(year) + "-" + strMonth + "-" + strDay;
                        int count = mOpenHelper.getSolatTimeCount(zone, strDate);
                        Intent intentUI = new Intent("SERVICE_UPDATE");
                        intentUI.putExtra("update_type", 799);
                        intentUI.putExtra("count", count);
                        sendBroadcast(intentUI);
                        Log.d("onceServiceCore", "init: mWaktuSolatList.solatcalc.use_jakim_time=true, count=" + String.valueOf(count) + " areazone:" + zone);

                        String reload_get = mOpenHelper.get_meta_data("reload", "solat");

                        // The calendar is reloaded when 30 or fewer rows are stored for this zone
                        // from today on, or when the reload marker is empty or "0". The marker is
                        // set to "1" first, so only the stored count triggers later reloads.
                        // Example: with 12 rows left, a reload is requested.
                        if (count <= 30 || reload_get.length() == 0 || reload_get.equals("0")) {
                            bLoadCalendar = true;
                            mOpenHelper.save_meta_data("reload", "solat", "1");
                            chkServer.areacode = zone;
                            // When the calendar request is sent, the event sync is deferred. The
                            // reply arrives as case 83, which then starts sync_server.
                            chkServer.do_svr_action(83, null, null, true);
                            mLastTime = System.currentTimeMillis();
                        }
                    } else {
                        // Save preference SharedPreferences
                        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("jakimtime", false);
                        editor.putString("LOC_CODE", "");
                        editor.putBoolean("AUTOLOCATION", true);
                        editor.commit();

                    }
                }
                // Exactly one of the calendar request or the event sync is started per profile
                // reply.
                if (bLoadCalendar == false) {
                    total_event = 0;
                    Log.d("onceServiceCore", "init: starting...");
                    Log.d("onceServiceCore", "init: ...4");
                    chkServer.TAG = "onceServiceCore";
                    chkServer.sync_server(venueid);
                    mLastTime = System.currentTimeMillis();
                }
                break;
            }
            case 83: {
                Intent intentUI = new Intent("SERVICE_UPDATE");
                intentUI.putExtra("update_type", 83);
                sendBroadcast(intentUI);

                total_event = 0;
                // The calendar reply triggers an event sync at most once every 5 minutes (300000
                // ms) to avoid repeated syncs when calendar replies arrive in bursts.
                if ((System.currentTimeMillis() - last_sync_event) > (60 * 1000 * 5)) { // 5 min
                    Log.d("onceServiceCore", "sync_event: GET_SOLAT_DATA:...3");
                    chkServer.TAG = "onceServiceCore";
                    chkServer.sync_server(venueid);
                    mLastTime = System.currentTimeMillis();
                    last_sync_event = mLastTime;
                }
                break;
            }
            // Per-prayer parameters are fetched one at a time. tag 1..6 maps to Subuh..Jumaat.
            // arg1 0 stores the reply for the current tag, and arg1 1 advances tag and requests
            // the next prayer. Once tag reaches 7, the doctor listing sync starts. The chain is
            // kicked off from case 161 when tag is 1.
            case 133:
                if (msg.arg1 == 0) {
                    // The reply JSON is assumed to be non-null here, because toString is called on
                    // it before any check.
                    JSONObject Json = (JSONObject) msg.obj;
                    Log.d("onceServiceCore", "sync_event: GET_SPECIFIC_SOLAT_PARAM: tag:" + tag + " param:" + Json.toString());
                    _mutex.lock();
                    switch (tag) {
                        case 1:
                            get_solat_files(Json, "Subuh");
                            mOpenHelper.save_meta_data("solat_param", "Subuh", Json.toString());
                            break;
                        case 2:
                            get_solat_files(Json, "Zohor");
                            mOpenHelper.save_meta_data("solat_param", "Zohor", Json.toString());
                            break;
                        case 3:
                            get_solat_files(Json, "Asar");
                            mOpenHelper.save_meta_data("solat_param", "Asar", Json.toString());
                            break;
                        case 4:
                            get_solat_files(Json, "Maghrib");
                            mOpenHelper.save_meta_data("solat_param", "Maghrib", Json.toString());
                            break;
                        case 5:
                            get_solat_files(Json, "Isyak");
                            mOpenHelper.save_meta_data("solat_param", "Isyak", Json.toString());
                            break;
                        case 6:
                            get_solat_files(Json, "Jumaat");
                            mOpenHelper.save_meta_data("solat_param", "Jumaat", Json.toString());
                            break;
                    }
                    _mutex.unlock();
                } else if (msg.arg1 == 1) {
                    // tag keeps increasing past 7 and nothing here resets it. Past 7 no request is
                    // made, and case 161 only restarts the chain when tag is exactly 1.
                    tag++;
                    chkServer.TAG = "onceServiceCore";

                    switch (tag) {
                        case 2:
                            chkServer.get_solat_param(venueid, "Zohor", tag);
                            break;
                        case 3:
                            chkServer.get_solat_param(venueid, "Asar", tag);
                            break;
                        case 4:
                            chkServer.get_solat_param(venueid, "Maghrib", tag);
                            break;
                        case 5:
                            chkServer.get_solat_param(venueid, "Isyak", tag);
                            break;
                        case 6:
                            chkServer.get_solat_param(venueid, "Jumaat", tag);
                            break;
                        case 7: {
                            Intent intentUI = new Intent("SERVICE_UPDATE");
                            intentUI.putExtra("update_type", 133);
                            sendBroadcast(intentUI);

                            Log.d("onceServiceCore", "sync_event: get doctor listing");
                            // query_done gates the doctor listing sync so that a second sync does
                            // not start while one is already running. It is set back to true by
                            // case 4000 arg1 2 for cmdid 400/500.
                            if (plugginManager.query_done) {
                                total_specialist = 0;
                                plugginManager.query_done = false;
                                plugginManager.firstSyncData(mUpdateHandler);
                            }
                            break;
                        }
                    }
                    mLastTime = System.currentTimeMillis();
                }
                break;
            // Event sync. arg1 0 delivers one event and upserts it into "events", and arg1 1 ends
            // the batch.
            case 161:
                if (msg.arg1 == 0) {
                    mLastTime = System.currentTimeMillis();
                    JSONObject JsonEvent = (JSONObject) msg.obj;
                    if (JsonEvent != null) {
                        // An event counts toward total_event unless it carries an explicit count
                        // of 0 or less. A non-zero total at batch end triggers another sync_server
                        // pass, so syncing repeats until a batch brings nothing new.
                        if (JsonEvent.has("count")) {
                            if (JsonEvent.optInt("count") > 0) {
                                total_event++;
                            }
                        } else {
                            total_event++;
                        }
                        _mutex.lock();
                        SQLiteDatabase db = mOpenHelper.getWritableDB();
                        String event_id = JsonEvent.optString("eventid");
                        Log.d("onceServiceCore", "sync_event: eventid:" + event_id + " total_event:" + total_event + ":" + JsonEvent.toString());
                        String event_venueid = JsonEvent.optString("venueid");
                        String event_status = JsonEvent.optString("event_status");
                        String event_category = JsonEvent.optString("event_category");
                        String filetime = "0";
                        String start_date = JsonEvent.optString("start_date");
                        String end_date = JsonEvent.optString("end_date");
                        String file_type = JsonEvent.optString("file_type");
                        int start_day = JsonEvent.optInt("start_active_day");
                        // A start_active_day of 0, which is what optInt returns when the key is
                        // absent, is stored as 1.
                        if (start_day == 0) start_day = 1;
                        int end_day = JsonEvent.optInt("end_active_day");
                        String sync_date = JsonEvent.optString("last_sync");
                        // The last_sync of every event overwrites the venue's sync date, so after
                        // a batch the value held is the one from the last event processed.
                        mOpenHelper.save_meta_data("sync_date", this.venueid, sync_date);
                        String event_name = JsonEvent.optString("event_name");
                        String event_desc = JsonEvent.optString("event_desc");
                        String package_name = JsonEvent.optString("package");
                        String promote = JsonEvent.optString("promote");
                        String filename_get = JsonEvent.optString("fileloc");
                        String details = JsonEvent.toString();

                        int display = 1;
                        String filesize = "0";
                        try {
                            JSONObject JsonDetails = new JSONObject(details);
                            // event_location holds a PHP-serialized array
                            if (!file_type.equals("text") && JsonDetails.has("event_location")) {
                                MixedArray location = Pherialize.unserialize(JsonDetails.optString("event_location")).toArray();
                                if (location != null) {
                                    if (location.containsKey("signage_display") && location.getInt("signage_display") != 1) {
                                        display = 0;
                                    }
                                    if (location.containsKey("filesize")) {
                                        filesize = location.getString("filesize");
                                        // filetime is read only when filesize is present. Both
                                        // stay "0" otherwise, which keeps the Long.parseLong calls
                                        // below valid for events without these keys.
                                        filetime = location.getString("filetime");
                                    }
                                    if (location.containsKey("overlay")) {
                                        String overlay = location.getString("overlay");
                                        if (overlay.equals("1") && location.containsKey("speakers")) {
                                            MixedArray speakers = location.getArray("speakers");
                                            Log.d("onceServiceCore", "speaker_list: size:" + speakers.size());
                                            // Only the first speaker's picture is downloaded.
                                            if (speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")) {
                                                String speaker_file = speakers.getArray(0).getString("fileloc");
                                                String speaker_id = speakers.getArray(0).getString("speaker_id");
                                                String speaker_link = speakers.getArray(0).getString("link");
                                                String speaker_key = "speakerid" + speaker_id;
                                                Log.d("onceServiceCore", "timer:" + speaker_key + " " + speaker_file + " " + speaker_link);
                                                plugginManager.fileAsync.do_svr_action("speaker_sync", speaker_key, speaker_link, speaker_file, "speaker_id", sync_date, false);
                                            }
                                        }
                                    }
                                    if (location.containsKey("items")) {
                                        MixedArray items = location.getArray("items");
                                        for (int i = 0; i < items.size(); i++) {
                                            if (items.getArray(i).containsKey("type") && items.getArray(i).getString("type").equals("image")) {
                                                String fileloc = items.getArray(i).getString("fileloc");
                                                String link = items.getArray(i).getString("file");
                                                String attach_id = "attach_id_" + items.getArray(i).getString("attach_id");
                                                Log.d("onceServiceCore", "timer: sync_data: stock image:" + fileloc + " link:" + link + " attach_id:" + attach_id);
                                                plugginManager.fileAsync.do_svr_action("stock_image", attach_id, link, fileloc, "stock_images", "2017-01-01", false);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("onceServiceCore", "sync_event: json:" + e.getMessage() + " details:" + details);
                        }
                        Log.d("onceServiceCore", "timer: sync_data: sync_event: eventid:" + event_id + " details:" + JsonEvent.optString("event_location") + " event_status:" + event_status);
                        // Files are fetched only when the event is displayable and neither content
                        // switch is off. The row is still written below regardless, so a disabled
                        // event is stored without a download.
                        if (display != 0 && disable_content == false && disable_video_content == false) {
                            if (file_type.equals("local_video")) {
                                String local_path = SignageApplication.serverIpAddress;
                                Log.d("onceServiceCore", "timer: sync_data: sync_event: local_path:" + local_path);
                                Log.d("onceServiceCore", "timer: sync_data: sync_event: fileAsync.loading:" + FileAsync.bloading + " local_path" + local_path);
                                // Local videos are pulled from the queue server address. The
                                // trailing true selects that local source.
                                plugginManager.fileAsync.do_svr_action("sync_event", event_id, local_path, filename_get, this.venueid + "_venue", sync_date, true);
                            } else if (!file_type.equals("text")) {
                                // filetime is in seconds and is passed as milliseconds, so
                                // 1700000000 becomes 1700000000000. A non-numeric filesize or
                                // filetime throws NumberFormatException here, which the
                                // JSONException catch does not handle.
                                plugginManager.fileAsync.do_svr_action("sync_event", event_id, JsonEvent.optString("file"), filename_get, this.venueid + "_venue", sync_date, false, 0, Long.parseLong(filesize), Long.parseLong(filetime) * 1000L);
                            }
                        }

                        ContentValues values = new ContentValues();
                        values.put("venueid", event_venueid);
                        values.put("eventid", event_id);
                        values.put("category", event_category);
                        values.put("event_status", event_status);
                        values.put("file_type", file_type);
                        values.put("start_active_day", start_day);
                        values.put("end_active_day", end_day);
                        values.put("start_date", start_date);
                        values.put("end_date", end_date);
                        values.put("sync_date", sync_date);
                        values.put("event_name", event_name);
                        values.put("event_desc", event_desc);
                        values.put("fileloc", filename_get);
                        values.put("package", package_name);
                        values.put("promote", promote);
                        values.put("details", details);

                        // Upsert keyed by eventid. The existing row's id is looked up first, then
                        // updated by id, otherwise a new row is inserted. Only the first matching
                        // row is updated if duplicates exist.
                        String sql = "Select id from events where eventid=?";
                        Log.d("onceServiceCore", "sync_event: eventid:" + event_id + " sql:" + sql);
                        Cursor cur = db.rawQuery(sql, new String[]{event_id});
                        if (cur != null) {
                            if (cur.getCount() == 0) {
                                cur.close();
                                Log.d("onceServiceCore", "sync_file: eventid:" + event_id + " insert values:" + values.toString());
                                db.insert("events", null, values);
                            } else {
                                cur.moveToFirst();
                                int column_id = cur.getColumnIndex("id");
                                if (column_id >= 0) {
                                    int _id = cur.getInt(column_id);
                                    String selection = "id='" + _id + "'";
                                    Log.d("onceServiceCore", "sync_event: eventid:" + event_id + " update values:" + values.toString() + " filter:" + selection);
                                    db.update("events", values, selection, null);
                                }
                                cur.close();
                            }
                        }
                        _mutex.unlock();
                    }
                } else if (msg.arg1 == 1) {
                    Intent intentUI = new Intent("SERVICE_UPDATE");
                    intentUI.putExtra("update_type", 161);
                    sendBroadcast(intentUI);

                    // Another sync round runs only when this batch changed something and no file
                    // download is running. Otherwise the periodic jobs below get their turn, so
                    // they wait until syncing settles.
                    if (total_event > 0 && FileAsync.bloading == false) {
                        Log.d("onceServiceCore", "sync_event:...2:total_event:" + total_event);
                        total_event = 0;
                        chkServer.TAG = "onceServiceCore";
                        chkServer.sync_server(venueid);
                    } else {
                        long freq = System.currentTimeMillis() - refresh_hadith_freq;
                        // Hadith data is refreshed at most every 2 hours, which is 7200000 ms.
                        if (freq > (1000 * 60 * 60 * 2)) { // loop in 2 hours
                            new refreshHadith().execute();
                        }

                        // tag 1 starts the per-prayer parameter chain handled by case 133.
                        if (tag == 1) {
                            chkServer.TAG = "onceServiceCore";
                            chkServer.get_solat_param(venueid, "Subuh", tag);
                            mLastTime = System.currentTimeMillis();
                        }

                        freq = System.currentTimeMillis() - refresh_image_query;
                        // querying_image keeps to one content query at a time. The timestamp is
                        // taken before the thread starts, so the 2 minute (120000 ms) window is
                        // counted from the start of the query.
                        if (freq > (1000 * 60 * 2) && querying_image == false) { // refresh content every 2 minutes
                            refresh_image_query = System.currentTimeMillis();
                            querying_image = true;
                            Log.d("onceServiceCore", "1. once_start query image...");
                            QueryEventDB searcher = new QueryEventDB(0);
                            new Thread(searcher).start();
                        }
                    }
                }
                break;
            // Specialist sync reply, an upsert keyed by specialistid. The sync date is read from
            // the field named by sync_field, which is expected to be non-null here.
            case 167:
                if (msg.arg1 == 0) {
                    mLastTime = System.currentTimeMillis();
                    JSONObject JsonSpecialist = (JSONObject) msg.obj;
                    if (JsonSpecialist != null) {
                        Log.d("onceServiceCore", "sync:" + JsonSpecialist.toString());
                        total_specialist++;
                        _mutex.lock();
                        SQLiteDatabase db = mOpenHelper.getWritableDB();
                        String update_sync = JsonSpecialist.optString(sync_field);
                        // This local venueid shadows the field. The field (this.venueid) is used
                        // for the download group, and the record's own venueid goes into the row.
                        String specialistid, userid, venueid, name, active_status, online, availability, user_type, onlineStatus, doc_profile;

                        venueid = JsonSpecialist.optString("venueid");
                        name = JsonSpecialist.optString("name");
                        specialistid = JsonSpecialist.optString("id");
                        userid = JsonSpecialist.optString("userid");
                        active_status = JsonSpecialist.optString("active_status");
                        availability = JsonSpecialist.optString("availability");
                        online = JsonSpecialist.optString("online");
                        user_type = JsonSpecialist.optString("user_type");
                        onlineStatus = JsonSpecialist.optString("onlineStatus");
                        doc_profile = "/docprofile/" + JsonSpecialist.optString("docprofile");
                        String details = JsonSpecialist.toString();

                        // The profile image is saved under /docprofile/ using the record's
                        // docprofile name.
                        plugginManager.fileAsync.do_svr_action("specialist_sync", specialistid, JsonSpecialist.optString("profile_url"), doc_profile, this.venueid + "_specialist", update_sync, false);

                        ContentValues sync_values = new ContentValues();
                        sync_values.put("specialistid", specialistid);
                        sync_values.put("userid", userid);
                        sync_values.put("name", name);
                        sync_values.put("venueid", venueid);
                        sync_values.put("user_type", user_type);
                        sync_values.put("active_status", active_status);
                        sync_values.put("availability", availability);
                        sync_values.put("online", online);
                        sync_values.put("onlineStatus", onlineStatus);

                        sync_values.put("sync_date", update_sync);
                        sync_values.put("details", details);

                        String sql = "Select id from specialist where specialistid=?";
                        Cursor cur = db.rawQuery(sql, new String[]{specialistid});
                        if (cur != null) {
                            if (cur.getCount() == 0) {
                                cur.close();
                                Log.d("insert", sync_values.toString());
                                db.insert("specialist", null, sync_values);
                            } else {
                                cur.moveToFirst();
                                int column_id = cur.getColumnIndex("id");
                                if (column_id >= 0) {
                                    int _id = cur.getInt(column_id);
                                    String selection = "id='" + _id + "'";
                                    Log.d("update", sync_values.toString());
                                    db.update("specialist", sync_values, selection, null);
                                }
                                cur.close();
                            }
                        }
                        if (JsonSpecialist.has("update_sync")) {
                        }
                        _mutex.unlock();
                    }
                } else if (msg.arg1 == 1) {
                    // Like events, a batch that changed something marks the doctor_list plugin as
                    // synced now, but only when no download is running.
                    if (total_specialist > 0 && FileAsync.bloading == false) {
                        total_specialist = 0;

                        ActifPluggin sync_item = (ActifPluggin) plugginManager.pluggin_sync_list.get("doctor_list");
                        if (sync_item != null) {
                            sync_item.last_sync = System.currentTimeMillis();
                        }
                    } else {
                        // An empty batch switches sync_field to "update_sync". If it was not
                        // already that, total_specialist is set to 1 so the next empty batch is
                        // not read as a first empty batch.
                        if (total_specialist == 0) {
                            if (sync_field.equals("update_sync")) {
                                sync_field = "update_sync";
                            } else {
                                sync_field = "update_sync";
                                total_specialist = 1;
                            }
                        }
                    }
                    Intent intentUI = new Intent("SERVICE_UPDATE");
                    intentUI.putExtra("update_type", 167);
                    sendBroadcast(intentUI);
                }
                break;

            case 173:
                break;

            // QoS image request. arg1 100 carries the record id, and the file is handed on only if
            // it already exists under uploads.
            case 2600:
                if (msg.arg1 == 100) {
                    String qos_keyid = ((JSONObject) msg.obj).optString("id");
                    String qos_data = mOpenHelper.get_meta_data("qos_mode", qos_keyid);
                    try {
                        JSONObject j = new JSONObject(qos_data);
                        String filename_get = "/" + j.optString("fileloc");
                        File root = SignageApplication.get_external_path();
                        File f2 = new File(root, "uploads" + filename_get);
                        if (f2.exists()) {
                            plugginManager.get_qos_image(f2, j);
                        }
                    } catch (JSONException e) {
                    }
                }
                break;

            // Plugin sync results. arg1 0 is one record routed by the plugin cmdid, arg1 1 is a
            // whole array for the plugin, and arg1 2 means the plugin's sync is finished.
            case 4000:
                if (msg.arg1 == 0) {
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    if (actobj != null) {
                        JSONObject JsonSync = (JSONObject) actobj.obj;
                        Log.d("onceServiceCore", "timer: refresh: plugin_sync: arg:" + msg.arg2 + " " + actobj.actifPluggin.keyid + ":" + JsonSync.toString() + " cmdid:" + actobj.actifPluggin.cmdid + " " + actobj.actifPluggin.line1_field);

                        switch (actobj.actifPluggin.cmdid) {
                            case 400: {
                                String key = "local_video_content_" + venueid;
                                String filename = JsonSync.optString("filename");
                                // Every local video record is stored under its filename, whatever
                                // its status.
                                mOpenHelper.save_meta_data(key, filename, JsonSync.toString());

                                if (JsonSync.optString("astatus").equals("active")) {
                                    long size = JsonSync.optLong("size");
                                    File root = BravivexApplication.get_external_path();
                                    File f2 = new File(root, "uploads" + filename);
                                    // Deletes and downloads happen only for paths that resolve
                                    // inside uploads, so a filename with ".." cannot reach files
                                    // elsewhere.
                                    boolean inUploads = isInUploadsFolder(root, f2);

                                    // A file the server reports as broken is deleted first, so the
                                    // exists check below re-downloads it in the same pass.
                                    if (JsonSync.has("file_error") && JsonSync.optInt("file_error") == 1) {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: file_error:" + f2.getAbsolutePath());
                                        if (inUploads && f2.exists()) f2.delete();
                                    }

                                    if (!inUploads) {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: outside uploads:" + f2.getAbsolutePath());
                                    } else if (!f2.exists()) {
                                        String local_path = "http://" + SignageApplication.serverIpAddress + filename;
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: local_path:" + local_path + " size:" + size);
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: fileAsync.loading:" + FileAsync.bloading + " local_path:" + local_path);
                                        plugginManager.fileAsync.do_svr_action("video_sync", filename, SignageApplication.serverIpAddress, filename, venueid, "", true, 400, size);
                                    } else {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: active file exist:" + f2.getAbsolutePath() + " size:" + size);
                                    }
                                } else {
                                    File root = BravivexApplication.get_external_path();
                                    File f2 = new File(root, "uploads" + filename);
                                    Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: inactive file exist4:" + f2.getAbsolutePath());
                                    if (isInUploadsFolder(root, f2) && f2.exists()) f2.delete();
                                }
                                // The plugin's sync point is advanced only when it tracks
                                // update_time.
                                if (actobj.actifPluggin.line1_field.equals("update_time") && JsonSync.has("last_sync")) {
                                    mOpenHelper.save_meta_data("last_sync", actobj.actifPluggin.keyid + "_sync_" + venueid, JsonSync.optString("last_sync"));
                                }
                                break;
                            }

                            case 167: {
                                mLastTime = System.currentTimeMillis();
                                if (JsonSync != null) {
                                    Log.d("timer", JsonSync.toString());
                                    total_specialist++;
                                    _mutex.lock();
                                    SQLiteDatabase db = mOpenHelper.getWritableDB();
                                    // This branch mirrors case 167 above, but takes the sync field
                                    // from the plugin and also records the specialist sync date.
                                    String update_sync = JsonSync.optString(actobj.actifPluggin.sync_field);
                                    mOpenHelper.save_meta_data("sync_date", this.venueid + "_specialist", update_sync);
                                    String specialistid, userid, venueid, name, active_status, online, availability, user_type, onlineStatus, doc_profile;

                                    venueid = JsonSync.optString("venueid");
                                    name = JsonSync.optString("name");
                                    specialistid = JsonSync.optString("id");
                                    userid = JsonSync.optString("userid");
                                    active_status = JsonSync.optString("active_status");
                                    availability = JsonSync.optString("availability");
                                    online = JsonSync.optString("online");
                                    user_type = JsonSync.optString("user_type");
                                    onlineStatus = JsonSync.optString("onlineStatus");
                                    doc_profile = "/docprofile/" + JsonSync.optString("docprofile");
                                    String details = JsonSync.toString();

                                    Log.d("onceServiceCore", "timer: keyid:" + actobj.actifPluggin.keyid + " sync_field:" + actobj.actifPluggin.sync_field + " sync_val:" + update_sync);
                                    plugginManager.fileAsync.do_svr_action("specialist_sync", specialistid, JsonSync.optString("profile_url"), doc_profile, this.venueid + "_specialist", update_sync, false);

                                    ContentValues sync_values = new ContentValues();
                                    sync_values.put("specialistid", specialistid);
                                    sync_values.put("userid", userid);
                                    sync_values.put("name", name);
                                    sync_values.put("venueid", venueid);
                                    sync_values.put("user_type", user_type);
                                    sync_values.put("active_status", active_status);
                                    sync_values.put("availability", availability);
                                    sync_values.put("online", online);
                                    sync_values.put("onlineStatus", onlineStatus);

                                    sync_values.put("sync_date", update_sync);
                                    sync_values.put("details", details);

                                    String sql = "Select id from specialist where specialistid=?";
                                    Cursor cur = db.rawQuery(sql, new String[]{specialistid});
                                    if (cur != null) {
                                        if (cur.getCount() == 0) {
                                            cur.close();
                                            Log.d("onceServiceCore", "insert:" + sync_values.toString());
                                            db.insert("specialist", null, sync_values);
                                        } else {
                                            cur.moveToFirst();
                                            int column_id = cur.getColumnIndex("id");
                                            if (column_id >= 0) {
                                                int _id = cur.getInt(column_id);
                                                String selection = "id='" + _id + "'";
                                                Log.d("onceServiceCore", "update:" + sync_values.toString());
                                                db.update("specialist", sync_values, selection, null);
                                            }
                                            cur.close();
                                        }
                                    }
                                    _mutex.unlock();
                                }
                                break;
                            }

                            case 500: {
                                String filename_get = JsonSync.optString("fileloc");
                                String last_sync = JsonSync.optString("last_sync");
                                String event_id = JsonSync.optString("eventid");
                                String event_status = JsonSync.optString("event_status");
                                long size = JsonSync.optLong("size");
                                Log.d("onceServiceCore", "timer: refresh: " + "sync_image:" + filename_get + " last_sync:" + last_sync + " event_status:" + event_status + " size:" + size + " eventid:" + event_id);

                                _mutex.lock();
                                SQLiteDatabase db = mOpenHelper.getWritableDB();
                                // Here the row uses the service's own venue id rather than a value
                                // from the record.
                                String venueid = this.venueid;
                                String event_category, start_date, end_date, file_type, sync_date, event_name, event_desc, details;
                                event_category = JsonSync.optString("event_category");
                                start_date = JsonSync.optString("start_date");
                                end_date = JsonSync.optString("end_date");
                                file_type = JsonSync.optString("file_type");

                                int start_day = JsonSync.optInt("start_active_day");
                                if (start_day == 0) start_day = 1;
                                int end_day = JsonSync.optInt("end_active_day");
                                sync_date = JsonSync.optString("last_sync");
                                event_name = JsonSync.optString("event_name");
                                event_desc = JsonSync.optString("event_desc");
                                details = JsonSync.toString();

                                try {
                                    JSONObject JsonDetails = new JSONObject(details);
                                    // Only checks that the record text can be parsed again as
                                    // JSON. The result is discarded.
                                    JsonDetails.has("event_location");
                                } catch (JSONException e) {
                                    Log.d("onceServiceCore", "timer: refresh: json:" + e.getMessage() + " details:" + details);
                                }

                                ContentValues values = new ContentValues();
                                values.put("venueid", venueid);
                                values.put("eventid", event_id);
                                values.put("category", event_category);
                                values.put("event_status", event_status);
                                values.put("file_type", file_type);
                                values.put("start_active_day", start_day);
                                values.put("end_active_day", end_day);
                                values.put("start_date", start_date);
                                values.put("end_date", end_date);
                                values.put("sync_date", sync_date);
                                values.put("event_name", event_name);
                                values.put("event_desc", event_desc);
                                values.put("fileloc", filename_get);
                                values.put("details", details);

                                String sql = "Select id from events where eventid=?";
                                Log.d("sync_event", "eventid:" + event_id + " sql:" + sql);
                                Cursor cur = db.rawQuery(sql, new String[]{event_id});
                                if (cur != null) {
                                    if (cur.getCount() == 0) {
                                        cur.close();
                                        Log.d("onceServiceCore", "timer: refresh: eventid:" + event_id + " insert values:" + values.toString());
                                        db.insert("events", null, values);
                                    } else {
                                        cur.moveToFirst();
                                        int column_id = cur.getColumnIndex("id");
                                        if (column_id >= 0) {
                                            int _id = cur.getInt(column_id);
                                            String selection = "id='" + _id + "'";
                                            Log.d("onceServiceCore", "timer: refresh: eventid:" + event_id + " update values:" + values.toString() + " filter:" + selection);
                                            db.update("events", values, selection, null);
                                        }
                                        cur.close();
                                    }
                                }
                                // The lock is released before any file work, so a download or
                                // delete never holds _mutex.
                                _mutex.unlock();

                                // Active rows, in either letter case, are downloaded when missing.
                                // Anything else has its local file removed.
                                if (((event_status.equals("active") || event_status.equals("ACTIVE")) && disable_content == false) && disable_video_content == false) {
                                    File root = BravivexApplication.get_external_path();
                                    File f2 = new File(root, "uploads" + filename_get);
                                    if (isInUploadsFolder(root, f2) && f2.exists() == false) {
                                        plugginManager.fileAsync.do_svr_action("sync_image", event_id, SignageApplication.serverIpAddress, filename_get, this.venueid + "_local_image", "", true, 500, size);
                                    }
                                } else {
                                    File root = BravivexApplication.get_external_path();
                                    File f2 = new File(root, "uploads" + filename_get);
                                    Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: inactive file exist3:" + f2.getAbsolutePath());
                                    if (isInUploadsFolder(root, f2) && f2.exists()) f2.delete();
                                }

                                if (actobj.actifPluggin.line1_field.equals("last_sync") && JsonSync.has("last_sync")) {
                                    mOpenHelper.save_meta_data("last_sync", actobj.actifPluggin.keyid + "_sync_" + venueid, JsonSync.optString("last_sync"));
                                }
                                break;
                            }

                            default:
                                // Generic plugins download a file only when they name a file field
                                // present in the record. subfolder prefixes the path with the
                                // plugin keyid, and link_field, when present, replaces the default
                                // link on the queue server.
                                if (actobj.actifPluggin.file_field != null && actobj.actifPluggin.file_field.length() > 0) {
                                    if (JsonSync.has(actobj.actifPluggin.file_field)) {
                                        String filename_get = JsonSync.optString(actobj.actifPluggin.file_field);
                                        if (actobj.actifPluggin.subfolder) {
                                            filename_get = "/" + actobj.actifPluggin.keyid + filename_get;
                                        }
                                        String localpath = "http://" + SignageApplication.serverIpAddress + "/actif" + filename_get;
                                        if (actobj.actifPluggin.link_field.length() > 0 && JsonSync.has(actobj.actifPluggin.link_field)) {
                                            localpath = JsonSync.optString(actobj.actifPluggin.link_field);
                                        }
                                        String attach_id = "";
                                        if (actobj.actifPluggin.attach_id.length() > 0 && JsonSync.has(actobj.actifPluggin.attach_id)) {
                                            attach_id = actobj.actifPluggin.keyid + "_" + JsonSync.optString(actobj.actifPluggin.attach_id);
                                        }
                                        Log.d("onceServiceCore", "timer: sync_data: stock image:" + filename_get + " key:" + actobj.actifPluggin.keyid + " link:" + localpath + " attach_id:" + attach_id);
                                        plugginManager.fileAsync.do_svr_action("stock_image", attach_id, localpath, filename_get, actobj.actifPluggin.keyid, "2017-01-01", false);
                                    }
                                }
                                break;
                        }
                    }
                } else if (msg.arg1 == 1) {
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    JSONArray JsonMsgArray = (JSONArray) actobj.obj;
                    // cmdid 167 arrays are skipped here because their records already arrived one
                    // by one. cmdid 350 takes the first message as the profile's scroll text, and
                    // all other plugins are stored whole.
                    if (actobj.actifPluggin.cmdid != 167) {
                        _mutex.lock();
                        if (actobj.actifPluggin.cmdid == 350) {
                            if (JsonMsgArray.length() > 0) {
                                try {
                                    JSONObject JsonItem = JsonMsgArray.getJSONObject(0);

                                    String venueprofile = mOpenHelper.get_meta_data("venue", "profile");
                                    if (venueprofile.length() > 0) {
                                        JSONObject Json = new JSONObject(venueprofile);
                                        Json.put("scroll_text", JsonItem.optString("MessageDesc"));
                                        mOpenHelper.save_meta_data("venue", "profile", Json.toString());
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        } else {
                            mOpenHelper.save_meta_data("pluggin", actobj.actifPluggin.keyid, JsonMsgArray.toString());
                        }
                        _mutex.unlock();
                    }
                } else if (msg.arg1 == 2) {
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    int cmdid = actobj.actifPluggin.cmdid;
                    // A specialist sync that changed something starts one more local fetch, only
                    // when every loader is idle and the download queue is empty. Otherwise the
                    // next plugin is processed.
                    if (cmdid == 167) {
                        if (total_specialist > 0 && FileAsync.bloading == false && chkServer.bloading == false
                                && plugginManager.fileAsync.v.size() == 0) {
                            total_specialist = 0;
                            ChkServer server = new ChkServer(this, "https://www.vendor.example/", "apps");
                            server.actifPluggin = actobj.actifPluggin;
                            server.thread_safe = true;
                            server.TAG = "sync_file";
                            server.mHandler = mUpdateHandler;
                            server.get_local_data("eventPlugin");
                        } else {
                            plugginManager.processWhenDone(mUpdateHandler);
                        }
                    } else if (cmdid == 400 || cmdid == 500) {
                        plugginManager.query_done = true;
                    } else {
                        plugginManager.processWhenDone(mUpdateHandler);
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when f, after resolving "..", symlinks and similar, lies strictly below
     * root/uploads. A path equal to the uploads folder itself is rejected because the trailing
     * separator is part of the prefix, and a sibling such as "uploads2" is rejected for the same
     * reason. Any IOException from canonicalisation counts as outside, so callers never delete or
     * download on an unresolved path.
     */
    private static boolean isInUploadsFolder(File root, File f) {
        try {
            String base = new File(root, "uploads").getCanonicalPath();
            String path = f.getCanonicalPath();
            // The separator is appended so that "/x/uploads" does not match "/x/uploadsOld/file"
            // as a prefix.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
