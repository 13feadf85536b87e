package com.obrito.signagelib;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.imin.printerlib.port.UsbPrinter;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that loads venue settings, starts plug-ins, registers for FCM and routes
 * handler messages to login, content queries and plug-in changes.
 */
public class OnceServiceCore extends BaseService {

    protected int total_specialist=0;
    protected long mLastTime2;
    private String sync_field="upload_sync";
    static long last_query_specialist=0;
    static PlugginManager plugginManager;
    private static final int SET_GENQUEUE = 500;
    public final static int SET_LISTEN_CLIENT = 146;
    static final int SET_START_CONNECT = 101;
    public final static int SET_CONNECT_DONE = 102;
    public final static int SET_CONNECT_FAILED = 104;
    static final int SET_DISCONNECT = 106;
    public final static int SET_DONE_REGISTER_TERM = 107;
    static final int SET_READ_BLOCK_FAILED = 139;

    private final static int CHECK_ALIVE = 134;
    public final static int LOGIN_START=124;
    public final static int MSG_QUERY_VIDEO=125;
    public final static int MSG_QUERY_IMAGE = 126;
    public final static int MSG_RESET_VENUE_PROFILE=127;
	private boolean bCheckServer=false;
	protected ChkServer chkServer = null;
    static final int MSG_RECONNECT=8;
    static final int MSG_STOP_THREAD=9;
    private boolean print_ticket_http=false;
    public final static int MSG_QUERY_BED_INFO=142;
    public final static int MSG_QUERY_COMMITTEE=143;
    public final static int MSG_ASSIGN_VIDEO_CONTENT=145;

    private long last_time_invoked;
    private boolean reconnect =false;
    private long time_to_check=1000*60*5;
    private long wait_check=10000;
    private long refresh_hadith_freq=0;
    private boolean resync_event=false;
    public ArrayList<MixedArray> call_list=new ArrayList<>();
    public ArrayList<String> play_list=new ArrayList<>();
    private long refresh_image_query=0;
    private int tag=1;
    private int play_file_index=0;
    /**
     * Fair lock, so waiting threads get it in arrival order. It guards changes to file_list in
     * do_load_calc_notify.
     */
    public final Lock _mutex = new ReentrantLock(true);
    private boolean first_connect=false;
    private boolean queue_display_mode=false;
    private boolean printer_display_mode=false;
    private long start_interval=10000;

    private boolean refresh_pluggin_now=false;
    public boolean disable_video_content=false;
    private boolean banner_image_alternate =false;
    private int alernate_image_max=4;
    private boolean disable_banner=false;
    private boolean always_full_screen=false;
    private boolean full_screen_toggle =true;
    private boolean disable_content=true;
    private boolean effective_disable_content=false;
    private String refresh_keyid="";
    /**
     * Synchronized map keyed by the calc "id". Readers and writers can be on different threads.
     */
    public Map file_list = Collections.synchronizedMap(new HashMap<>());

    private static UsbPrinter usbPrinter;
    private final String atag = "onceServiceCore";
    private boolean querying_image = false;
    private String userid;


    public final static int MSG_REGISTER_TERM = 6;
    public final static int MSG_CONTINUE_LOGIN = 7;
    private double prevtime=0;
    private String venueid = "";


    protected long mLastTime = 0;
    protected int total_event=0;

    private boolean same_department = false;

    public final static int AFTER_TERMINAL_REGISTER = 998;


	public OnceServiceCore()
    {

	}


    private String Department="";
    public void onCreate() {
        super.onCreate();

        plugginManager = new PlugginManager(this,mUpdateHandler);

        Log.d(atag,"Service Created!");

        last_time_invoked = System.currentTimeMillis();


        userid = mOpenHelper.get_meta_data("profile","user_id");

        SignageApplication.QOSUserID = mOpenHelper.get_meta_data("client", "qos_userid");

        SignageApplication.TerminalID = mOpenHelper.get_meta_data("client", "terminalid", "display");

        SignageApplication.UserID = mOpenHelper.get_meta_data("client", "userid", "display");
        SignageApplication.DisplayID = SignageApplication.UserID;

        SignageApplication.serverIpAddress =  mOpenHelper.get_meta_data("client", "ipaddress", "127.0.0.1");


        venueid = mOpenHelper.get_meta_data("signage","venueid");

        Log.d(atag,"previousVersion:"+DatabaseHandler.previousVersion+" venueid:"+venueid);

        if (venueid.length()>0)
        {
            SignageApplication.set_venueid(venueid);

            String check_version = mOpenHelper.get_meta_data("local_video_file_"+venueid,"version","0");


            // Runs once per venue. The version is set to "1" before the old rows are deleted, so a
            // later start skips this block even if the deletion stops partway.
            if (check_version.equals("0"))
            {
                // Moves the sync mark back to a fixed early timestamp, so the next sync fetches
                // all local video content again.
                mOpenHelper.save_meta_data("last_sync","local_video_sync_"+venueid,"2020-01-01 00:00:00");
                mOpenHelper.save_meta_data("local_video_file_"+venueid,"version","1");
                String key_id = "local_video_content_"+venueid;
                String query="Select id,meta_value,meta_key from meta_data where meta_id=?";
                // Selects every row stored under this venue's local_video_content key. Each row is
                // then deleted by its id.
                Cursor c = mOpenHelper.getReadableDB().rawQuery(query, new String[]{key_id});
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {

                            int idx_id = c.getColumnIndex("id");
                            String local_id = "";
                            if (idx_id>=0)
                            {
                                local_id=c.getString(idx_id);
                                if (local_id.length()>0)
                                {
                                    mOpenHelper.delete_meta_data_by_id(local_id);

                                }
                            }



                        }
                        while (c.moveToNext());
                    }
                }
            }

            int prev_version = DatabaseHandler.previousVersion;
            reset_speacialist();
            plugginManager.loadPluggin(venueid);
        }

        // A null result means the venue has no setting of its own, so the shared default stored
        // under an empty meta_id is used. A non-null empty string applies nothing and does not
        // fall back.
        String option_setting = mOpenHelper.get_meta_data(venueid,"option_setting");

        if (option_setting!=null)
        {

            if (option_setting.length()>0)
            {
                set_option_setting(option_setting,false);
            }
        }
        else
        {
            String default_option_setting = mOpenHelper.get_meta_data("","option_setting");
            if (default_option_setting!=null)
            {
                if (default_option_setting.length()>0)
                {
                    set_option_setting(default_option_setting,false);
                    // Copies the default into the venue's own key. Later starts then read the
                    // venue value and skip this fallback.
                    mOpenHelper.save_meta_data(venueid,"option_setting",default_option_setting);
                }
            }

        }

        // disable_content starts as true. It stays true only when there is no profile or its JSON
        // can't be parsed. A parsed profile without the key turns content on.
        String venue_profile = mOpenHelper.get_meta_data("venue","profile");
        if (venue_profile.length()>0)
        {
            try {
                JSONObject profile = new JSONObject(venue_profile);
                if (profile.has("disable_content"))
                {
                    int ff = profile.optInt("disable_content");
                    // Only the value 1 disables content. Any other number, or a non-numeric value
                    // read by optInt as 0, enables it.
                    if (ff==1)
                    {
                        disable_content=true;
                    }
                    else
                    {
                        disable_content=false;
                    }
                }
                else
                {
                    disable_content=false;
                }
            } catch (JSONException e) {

            }
        }


        Log.i(atag, "Service Started.");
        System.setProperty("java.net.preferIPv4Stack", "true");
        Random random_port = new Random();
        int plus_minus = random_port.nextInt(2);



        chkServer = new ChkServer(this,"https://www.signage.example/","apps");
        // The server check replies through mUpdateHandler, so its results reach handleMainMessage.
        chkServer.thread_safe=true;
        chkServer.mHandler = mUpdateHandler;
        mLastTime = System.currentTimeMillis();
        mLastTime2 = System.currentTimeMillis();


        //register FCM


        String seen_token = mOpenHelper.get_meta_data("token","venueid");
        // A token is requested only when none is stored. After the first success this block is
        // skipped on later starts.
        if (seen_token.length()==0)
        {
            Log.d(atag,"FirebaseApp.initializeApp");

            Log.d(atag,"FirebaseApp.initializeApp..done");

            // The callback runs asynchronously. The token is saved after onCreate has returned, so
            // the log line below shows the value read before the request, which is empty on first
            // start.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(atag, "Fetching FCM registration token failed", task.getException());

                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();


                            Log.d(atag, "new method service:" + token);

                            // Stored under the same keys read above, which stops the request from
                            // repeating.
                            mOpenHelper.save_meta_data("token", "venueid", token);
                        }
                    });

        }




        Log.d(atag,"fcm token:"+seen_token);

	}



    /**
     * Copies until read returns 0 or -1, then closes both streams. The nested finally still closes
     * the input if closing the output throws. Both streams are closed by this method, so callers
     * must not reuse them.
     */
    public void copy(InputStream in, FileOutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }

        }
    }
    public int hadith_index=0;

    /**
     * Runs on the handler's thread. The query cases start worker threads so that database work
     * does not block it.
     */
    public void handleMainMessage(Message msg) { // Handle message transfers from the thread (UI thread)

        switch(msg.what)
        {
            case 5:
                Log.d("CBSERVICE","StartLogin()");
                Login();
                break;
            case MSG_QUERY_VIDEO:
                // querying_image is shared by the video, image and plug-in queries. While any one
                // of them runs, requests of all three kinds are dropped, not queued.
                if ((!querying_image)) {
                    querying_image=true;


                    QueryEventDB queryEventDB = new QueryEventDB(1);
                    new Thread(queryEventDB).start();
                }
                break;
            case MSG_QUERY_IMAGE:
                if ((!querying_image)) {
                    querying_image=true;
                    Log.d("debug_msg","query image: ...");

                    QueryEventDB queryEventDB = new QueryEventDB(0);
                    new Thread(queryEventDB).start();
                }
                break;

            case MSG_QUERY_BED_INFO:
                // Bed info is refreshed only while QOS mode and ward info are both on, as set by
                // MSG_SET_QOS_MODE.
                if ((plugginManager.qos_mode) && (plugginManager.ward_info))
                {
                    new refreshQOS().execute();
                }
                break;
            case 137:
                // arg1 == 1 turns the committee display on. Any other value turns it off and
                // removes the "committee_list" plug-in.
                if (msg.arg1==1)
                {
                    plugginManager.enable_committee_display=true;
                    String committee_display = mOpenHelper.get_meta_data(venueid,"committee_display");

                    if (committee_display!=null)
                    {
                        Log.d("contentPlugin","meta_value:"+committee_display);
                        if (committee_display.length()>0)
                        {
                            MixedArray tag_value = Pherialize.unserialize(committee_display).toArray();
                            // Duration is in milliseconds. The stored max time is in seconds: 7.5
                            // gives 7500 ms, and the default gives 5000 ms.
                            float disp_duration = 5 * 1000;
                            // The key spelling "committe_display_max_time" must match the stored
                            // data exactly. If the key is absent, the 5 s default stays.
                            if (tag_value.containsKey("committe_display_max_time")) {
                                float committee_display_max_time = tag_value.getFloat("committe_display_max_time");
                                disp_duration = 1000 * committee_display_max_time;
                            }

                            Log.d("contentPlugin","committe_display_max_time:"+disp_duration);

                            plugginManager.addCommitteePluggin(disp_duration);
                            // Sets a flag asking for the new plug-in to be shown promptly.
                            refresh_pluggin_now=true;


                        }
                    }


                }
                else
                {
                    plugginManager.enable_committee_display=false;
                    plugginManager.removePluggin("committee_list");
                }
                plugginManager.listAllpluggin();

                break;
            case MSG_SET_PLUGGIN:
                MixedArray data = (MixedArray)msg.obj;

                if (data.containsKey("line1_field"))
                {

                    Log.d("pluggin_setting","3. line1_field:"+data.getString("line1_field"));
                }

                // arg1 == 1 adds the plug-in described by msg.obj. Any other value removes it.
                // msg.obj must be a MixedArray.
                if (msg.arg1==1)
                {
                    plugginManager.addPluggin(data);
                    refresh_pluggin_now=true;
                }
                else
                {
                    plugginManager.removePluggin(data);
                }
                plugginManager.listAllpluggin();


                break;
            case MSG_SET_LOCAL_SVR_TIME:
                if (msg.arg1==1)
                {
                    plugginManager.offset_enabled=true;

                }
                else
                {
                    plugginManager.offset_enabled=false;
                }

                break;

            case MSG_SET_DOCTOR_LIST:
                if (msg.arg1==1)
                {
                    doctor_listing=true;

                    plugginManager.addDoctorListPluggin(venueid);
                    refresh_pluggin_now=true;

                }
                else
                {
                    doctor_listing=false;

                    plugginManager.removePluggin("doctor_list");
                }
                plugginManager.listAllpluggin();


                break;

            case MSG_SET_QOS_MODE:
                if (msg.arg1==1)
                {
                    plugginManager.qos_mode = true;
                    // arg2 is read only when QOS is being turned on. Turning QOS off leaves
                    // ward_info as it was.
                    if (msg.arg2==1)
                    {
                        plugginManager.ward_info=true;
                    }
                    else
                    {
                        plugginManager.ward_info=false;
                    }
                    Log.d("qos_mode","qosid:"+plugginManager.qosid+" DISPLAYGROUP:"+plugginManager.DisplayGroup+" arg2:"+msg.arg2);

                    new refreshQOS().execute();

                }
                else
                {
                    plugginManager.qos_mode = false;
                }
                Log.d("qos_mode","qosid:"+plugginManager.qosid+" DISPLAYGROUP:"+plugginManager.DisplayGroup);


                break;

            case MSG_REGISTER_TERM:
                RegisterQueueTerminal();

                break;
            case MSG_CONTINUE_LOGIN:
                Log.d("CBSERVICE","ContinueLogin()");
                ContinueLogin();

                break;
            case MSG_RECONNECT:
                Reconnect();
                break;

            case REGISTER_DISPLAY_TERMINAL:
                RegisterDisplayTerminal();
                break;

            case MSG_STOP_THREAD:
                // The listen thread is stopped before the service leaves the foreground and stops
                // itself, so the thread does not outlive the service.
                stopThread(SignageApplication.ListenThread);
                stopForeground(true);
                stopSelf();
                break;
            case MSG_QUERY_PLUGGIN:
                if (!querying_image)
                {

                    querying_image=true;
                    Log.d("timer","refresh: query specialist: start");
                    QueryEventDB queryEventDB = new QueryEventDB(2);
                    new Thread(queryEventDB).start();
                }
                else
                {
                    Log.d("timer","refresh: query specialist: on going:");
                }
                break;


        }

    }



    /**
     * Only call_no and newer_data go into the broadcast. update_type 10 tells the "SERVICE_UPDATE"
     * receiver what kind of update this is.
     */
    private void play_sound(String old_play_filename,String new_play_filename,String call_no,String counter_no,MixedArray newer_data)
    {



        Intent serviceIntent = new Intent("SERVICE_UPDATE");

        serviceIntent.putExtra("update_type",10);

        serviceIntent.putExtra("queue_num",call_no);
        // The whole record is passed in PHP-serialized form, so the receiver has to unserialize it
        // with Pherialize.
        serviceIntent.putExtra("serialize", Pherialize.serialize(newer_data));

        sendBroadcast(serviceIntent);


    }

    private boolean doctor_listing =false;
    private boolean mute_voice=false;

    /**
     * Loads prayer-time parameters stored under meta_id "solat_calc" into file_list, one CalcParam
     * per calc "id". Ids already in file_list are not rebuilt.
     */
    void do_load_calc_notify()
    {
        String calc_notify_key="solat_calc";

        String SQL2 = "Select id,meta_value,meta_key from meta_data where meta_id='"+calc_notify_key+"'";

        Cursor cursor2 = mOpenHelper.getReadableDB().rawQuery(SQL2, null);
        if (cursor2!=null)
        {


            if (cursor2.getCount()>0) {
                cursor2.moveToFirst();

                String meta_value = "";
                String id_pk = "";
                String meta_key = "";

                do {

                    int idx1 = cursor2.getColumnIndex("meta_value");
                    if (idx1>=0)
                    {
                        meta_value =cursor2.getString(idx1);
                    }


                    int idx2 = cursor2.getColumnIndex("id");
                    if (idx2>=0)
                    {
                        id_pk =cursor2.getString(idx2);
                    }

                    int idx3 = cursor2.getColumnIndex("meta_key");
                    if (idx3>=0)
                    {
                        meta_key =cursor2.getString(idx3);
                    }

                    Log.d("solat_calc","id:"+id_pk+" key:"+meta_key+" val:"+meta_value);


                    if (meta_value.length()>0)
                    {
                        MixedArray calc_param = Pherialize.unserialize(meta_value).toArray();
                        if (calc_param != null) {
                            if (calc_param.containsKey("id")) {
                                // Each row is also written again under its own calc id as
                                // meta_key.
                                mOpenHelper.save_meta_data(calc_notify_key, calc_param.getString("id"), meta_value);
                                CalcParam cparam = (CalcParam) file_list.get(calc_param.getString("id"));

                                // Rows whose id already has a CalcParam are skipped, so repeated
                                // calls don't replace entries in file_list.
                                if (cparam == null) {
                                    if (calc_param.containsKey("areacode")) {
                                        String areazone = calc_param.getString("areacode");



                                        if (areazone != null) {
                                            // Area codes starting with "MY0" are never added to
                                            // file_list.
                                            if (!areazone.substring(0, 3).equals("MY0")) {
                                                boolean isValid = true;

                                                cparam = new CalcParam();

                                                cparam.id = calc_param.getString("id");

                                                // The Active* strings come from meta data keyed by
                                                // the calc id, not from the row itself.
                                                cparam.ActiveWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveWaktuStr");
                                                cparam.ActivePreQuranWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActivePreQuranWaktuStr");
                                                cparam.ActivePreWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActivePreWaktuStr");
                                                cparam.ActiveLapseWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveLapseWaktuStr");
                                                cparam.ActiveSilenceLapseWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveSilenceLapseWaktuStr");



                                                cparam.areazone = areazone;

                                                cparam.lat = calc_param.getDouble("lat");

                                                cparam.lng = calc_param.getDouble("lng");
                                                cparam.countrycode = calc_param.getString("countrycode");

                                                // If no country code is given, it defaults to "MY",
                                                // so the entry counts as valid.
                                                if (cparam.countrycode == null) {
                                                    cparam.countrycode = "MY";

                                                }
                                                if (cparam.countrycode != null) {

                                                    // Only MY, SG and BN are accepted. Other countries
                                                    // make the row invalid, and it is deleted below.
                                                    if ((cparam.countrycode.equals("MY")) || (cparam.countrycode.equals("SG")) || (cparam.countrycode.equals("BN"))) {

                                                    } else {
                                                        isValid = false;
                                                    }
                                                }
                                                cparam.gmt_offset = calc_param.getDouble("gmt_offset");


                                                // calc_method defaults to 0. The prayer offsets and
                                                // the optional fields keep CalcParam's own defaults
                                                // when their keys are absent.
                                                if (calc_param.containsKey("calc_method")) {
                                                    cparam.calc_method = calc_param.getInt("calc_method");
                                                } else {
                                                    cparam.calc_method = 0;
                                                }


                                                if (calc_param.containsKey("subuh_offset")) {
                                                    cparam.subuh_offset = calc_param.getInt("subuh_offset");


                                                }
                                                if (calc_param.containsKey("syuruk_offset")) {
                                                    cparam.syuruk_offset = calc_param.getInt("syuruk_offset");


                                                }

                                                if (calc_param.containsKey("dhuha_offset")) {
                                                    cparam.dhuha_offset = calc_param.getInt("dhuha_offset");


                                                }

                                                if (calc_param.containsKey("zohor_offset")) {
                                                    cparam.zohor_offset = calc_param.getInt("zohor_offset");


                                                }

                                                if (calc_param.containsKey("asar_offset")) {
                                                    cparam.asar_offset = calc_param.getInt("asar_offset");


                                                }

                                                if (calc_param.containsKey("maghrib_offset")) {
                                                    cparam.maghrib_offset = calc_param.getInt("maghrib_offset");


                                                }

                                                if (calc_param.containsKey("isyak_offset")) {
                                                    cparam.isyak_offset = calc_param.getInt("isyak_offset");


                                                }

                                                if (calc_param.containsKey("juristic")) {
                                                    cparam.juristic = calc_param.getDouble("juristic");

                                                }

                                                if (calc_param.containsKey("area_desc")) {

                                                    cparam.area_desc = calc_param.getString("area_desc");

                                                }


                                                if (calc_param.containsKey("beta_topic")) {

                                                    cparam.topic = calc_param.getString("beta_topic");

                                                }


                                                // The map insert and the row delete happen while the
                                                // lock is held.
                                                _mutex.lock();
                                                if (isValid) {
                                                    file_list.put(calc_param.getString("id"), cparam);
                                                } else {
                                                    // Deletes the source row by primary key, so an
                                                    // unsupported country is not loaded again on the
                                                    // next call.
                                                    mOpenHelper.getWritableDB().execSQL("Delete from meta_data where id = ?", new Object[]{id_pk});
                                                }
                                                _mutex.unlock();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }




                }
                while (cursor2.moveToNext());




            }
            cursor2.close();

        }

    }

    long last_sync_event=0;

    /**
     * Applies a PHP-serialized option map. Flags are true only for the exact string "1".
     * needs_save is not read here. On unserialize failure, the error is logged and every setting
     * keeps its current value.
     */
    void set_option_setting(String new_value,boolean needs_save)
    {
        Log.d("option_set",new_value);
        try {
            MixedArray option_setting = Pherialize.unserialize(new_value).toArray();

            // If these keys are absent (disable_video_content, disable_banner,
            // banner_image_alternate, always_full_screen), the previous value is kept. The keys
            // handled with an else branch below reset to their defaults instead.
            if (option_setting.containsKey("disable_video_content"))
            {
                String value = option_setting.getString("disable_video_content");
                if (value.equals("1"))
                {
                    disable_video_content = true;
                }
                else
                {
                    disable_video_content = false;
                }
            }

            if (option_setting.containsKey("video_as_live"))
            {
                String value = option_setting.getString("video_as_live");
                if (value.equals("1"))
                {

                }
                else
                {

                }
            }


            if (option_setting.containsKey("disable_banner"))
            {
                String value = option_setting.getString("disable_banner");
                if (value.equals("1"))
                {
                    disable_banner = true;
                }
                else
                {
                    disable_banner = false;
                }
            }

            if (option_setting.containsKey("banner_image_alternate"))
            {
                String value = option_setting.getString("banner_image_alternate");
                if (value.equals("1"))
                {
                    banner_image_alternate = true;
                }
                else
                {
                    banner_image_alternate = false;
                }
            }



            // The key spelling "alernate_image_max" must match the stored data. If it is absent,
            // the value resets to 4.
            if (option_setting.containsKey("alernate_image_max"))
            {
                alernate_image_max  = option_setting.getInt("alernate_image_max");

            }
            else
            {
                alernate_image_max = 4;
            }

            if (option_setting.containsKey("same_department")) {

                String same_department_str = option_setting.getString("same_department");
                if (same_department_str.equals("1"))
                {
                    same_department=true;
                }
                else
                {
                    same_department=false;
                }
            }
            else
            {
                same_department = false;

            }


            // This is a setting for the whole application, held on SignageApplication. If the key
            // is absent, local login is turned off.
            if (option_setting.containsKey("enable_local_login")) {

                String enable_local_login_str = option_setting.getString("enable_local_login");
                if (enable_local_login_str.equals("1"))
                {
                    SignageApplication.set_enable_local_login(true);
                }
                else
                {
                    SignageApplication.set_enable_local_login(false);
                }


            }
            else
            {
                SignageApplication.set_enable_local_login(false);

            }


            if (option_setting.containsKey("print_ticket_http")) {

                String print_ticket_http_str = option_setting.getString("print_ticket_http");
                if (print_ticket_http_str.equals("1"))
                {
                    print_ticket_http=true;
                }
                else
                {
                    print_ticket_http=false;
                }


            }
            else
            {
                print_ticket_http=false;

            }
            Log.d("same_department","same_department:"+same_department);

            if (option_setting.containsKey("always_full_screen"))
            {
                String always_full_screen_str = option_setting.getString("always_full_screen");

                if (always_full_screen_str.equals("1"))
                {
                    always_full_screen = true;
                }
                else
                {
                    always_full_screen = false;
                }

            }

        } catch (UnserializeException e) {
            Log.e("set_option",e.getMessage());
        }


    }


    private int alternate_image=0;
    private int alternate_video=0;

    /**
     * These message codes are matched in handleMainMessage. Each needs a distinct value, or its
     * case will never be reached.
     */
    final static public int MSG_SET_LOCAL_SVR_TIME=139;
    final static public int MSG_SET_PLUGGIN=138;
    final static public int MSG_SET_DOCTOR_LIST=140;
    final static public int MSG_SET_QOS_MODE=141;
    final static public int MSG_QUERY_SPECIALIST=144;
    final static public int REGISTER_DISPLAY_TERMINAL=135;
    final static public int MSG_QUERY_PLUGGIN=136;
}
