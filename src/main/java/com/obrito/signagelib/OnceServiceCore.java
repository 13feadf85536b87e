/*
 * Keeps a display device in step with its servers from one long-lived Android service. onCreate
 * restores ids and settings from the meta_data store. TimerTick polls on a fixed cadence,
 * service_handleMessage applies ChkServer and plug-in replies, and defaultStartCommamd applies
 * setting changes delivered by intent. ListenClientThread does the socket work: it writes a
 * line-framed request and turns framed replies into Chattext records for sendAMessage. Content
 * queries run on QueryEventDB threads, one at a time through the querying_image flag, and report
 * as SERVICE_UPDATE broadcasts, while static SignageApplication fields, last_time_invoked and
 * _mutex hold the shared state.
 */
package com.obrito.signagelib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.imin.printerlib.port.UsbPrinter;
import com.obrito.actifqiblat.DownloadService;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.ActifReferenceObject;
import com.bravivex.lib.Base64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.UserStatus;
import com.posin.device.Printer;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that loads venue settings, starts plug-ins, registers for FCM and routes
 * handler messages to login, content queries and plug-in changes.
 *
 * Timer-driven service core. Each tick loads the venue profile, plays queued calls, schedules
 * server and plugin syncs and keeps the listen connection alive.
 *
 * Background service core that turns server responses, delivered as Message objects, into local
 * database rows, metadata, preference values, file downloads and SERVICE_UPDATE broadcasts. Every
 * table write in the event and specialist branches is wrapped in _mutex, so readers that take the
 * same lock see whole rows.
 */
public class OnceServiceCore extends BaseService {

    /**
     * Counts specialist rows stored since the last end-of-batch message. Case 167 and the cmdid
     * 167 branch of case 4000 add one per row. At the batch end, a non-zero count decides whether
     * the doctor_list plug-in gets a fresh last_sync stamp, or whether a follow-up local-data
     * fetch starts.
     */
    protected int total_specialist=0;
    /**
     * Time the last plug-in sync pass in TimerTick began. A new pass starts once more than 15
     * seconds have gone by, or at once when refresh_pluggin_now is set.
     */
    protected long mLastTime2;
    /**
     * Name of the JSON field that case 167 reads as the specialist sync date. That value is stored
     * as each row's sync_date and passed to the profile-image download.
     */
    private String sync_field="upload_sync";
    /**
     * Static, so the two-minute throttle in query_specialist holds across QueryEventDB threads. A
     * query started within two minutes of this value only re-broadcasts the current plug-in index.
     */
    static long last_query_specialist=0;
    /**
     * Static and replaced on each onCreate. TimerTick returns at once while it is null, and the
     * handlers, query threads and tasks all reach it without a null check, so it must exist before
     * any of them runs.
     */
    static PlugginManager plugginManager;
    /**
     * process_id given to ExecuteQuery for the /queuemgnt ticket and rating commands built in
     * defaultStartCommamd cases 6000 and 6001.
     */
    private static final int SET_GENQUEUE = 500;
    /**
     * Used in two ways: as the process_id of the listen thread built by ContinueLogin, and as the
     * message sent to bound clients the first time a listen socket sees an end-of-batch marker
     * (listen_init guards that).
     */
    public final static int SET_LISTEN_CLIENT = 146;
    /**
     * Sent to bound clients when a listen thread starts a fresh connection. A reconnect, where
     * SignageApplication.reconnect is true, skips it.
     */
    static final int SET_START_CONNECT = 101;
    /**
     * Sent when connecting fails: from processSelectionKey when finishConnect returns false, and
     * from run() when connect throws an IOException on a listen thread.
     */
    public final static int SET_CONNECT_DONE = 102;
    /**
     * Sent to clients after a listen thread has sent its opening request on a fresh connect. The
     * one-shot init exchange delivers it through sendAMessage instead.
     */
    public final static int SET_CONNECT_FAILED = 104;
    /**
     * Sent by a listen thread on exit when SignageApplication.disconnected is set after
     * readIncomingMessages returns.
     */
    static final int SET_DISCONNECT = 106;
    /**
     * Signals the end of a registration exchange, after the records pushed once proceed was set
     * have been drained and acknowledged.
     */
    public final static int SET_DONE_REGISTER_TERM = 107;
    /**
     * Has the same value, 139, as MSG_SET_LOCAL_SVR_TIME. This one reaches bound clients only
     * through sendEmptyMessage: when a listen connect throws, and after a listen set-up in
     * ProcessInitialization that sets ErrorString to "Connected!".
     */
    static final int SET_READ_BLOCK_FAILED = 139;

    /**
     * process_id of the one-shot thread CheckAlive starts. run() logs the record count and the
     * remaining buffer for replies on it.
     */
    private final static int CHECK_ALIVE = 134;
    /**
     * process_id of the Login thread. For it, run() sets SignageApplication.loginok to whether the
     * reply record's Text is non-empty.
     */
    public final static int LOGIN_START=124;
    /**
     * handleMainMessage starts QueryEventDB in mode 1 for it, which runs query_video and then the
     * image and text queries.
     */
    public final static int MSG_QUERY_VIDEO=125;
    /**
     * handleMainMessage starts QueryEventDB in mode 0 for it, which runs query_image followed by
     * query_specialist.
     */
    public final static int MSG_QUERY_IMAGE = 126;
    public final static int MSG_RESET_VENUE_PROFILE=127;
	/**
	 * Set once TimerTick has made its first venue-profile step. Case 6 clears it when the profile
	 * reply is null, so the step runs again after start_interval.
	 */
	private boolean bCheckServer=false;
	/**
	 * Shared HTTP helper whose replies reach service_handleMessage through mUpdateHandler. Its
	 * bloading flag, together with the file loader's, holds back new syncs while a transfer is
	 * running.
	 */
	protected ChkServer chkServer = null;
    /**
     * handleMainMessage answers it with Reconnect, which replaces the listen thread with a
     * command-102 connection.
     */
    static final int MSG_RECONNECT=8;
    /**
     * handleMainMessage answers it by stopping the listen thread, leaving the foreground and
     * stopping the service.
     */
    static final int MSG_STOP_THREAD=9;
    /**
     * Comes from option_setting. When true, ticket requests (intent id 6000) go through a new
     * ChkServer call. When false, they go as a /queuemgnt command over the socket.
     */
    private boolean print_ticket_http=false;
    /**
     * handleMainMessage starts refreshQOS for it, but only when both qos_mode and ward_info are
     * on.
     */
    public final static int MSG_QUERY_BED_INFO=142;
    /**
     * arg1 1 turns the committee display plug-in on and reads its stored settings; any other value
     * removes it.
     */
    public final static int MSG_QUERY_COMMITTEE=143;
    /**
     * Message code for assigning video content; it has no case in the handlers shown here.
     */
    public final static int MSG_ASSIGN_VIDEO_CONTENT=145;

    /**
     * Time of the last login, reconnect, registration or listen-socket read. TimerTick measures
     * idle time from it against 15 s, time_to_check and time_to_check + wait_check. Failure paths
     * in ListenClientThread move it back by (time_to_check + wait_check) - 2500 = 307,500 ms, so
     * the reconnect test, which needs more than 310,000 ms, passes 2.5 s later.
     */
    private long last_time_invoked;
    /**
     * Set on the first plug-in pass that finds the device connected, and by the listen-socket
     * failure paths. When an alive check goes unanswered, a true value re-registers or continues
     * login after setDisconnection; otherwise TimerTick calls Login.
     */
    private boolean reconnect =false;
    /**
     * Idle time in milliseconds before TimerTick sends an alive check: 1000 * 60 * 5 = 300,000 ms,
     * five minutes.
     */
    private long time_to_check=1000*60*5;
    /**
     * Extra time allowed for an alive reply. A check still pending after 300,000 + 10,000 =
     * 310,000 ms of silence starts a reconnect.
     */
    private long wait_check=10000;
    /**
     * Set in the refreshHadith constructor, when a refresh is created rather than when it
     * finishes. Case 161 and intent 3010 start a new one only after more than two hours.
     */
    private long last_hadith_refresh=0; // time of the last hadith refresh
    /**
     * Set by intent 3020. The next TimerTick then runs the event resync branch without waiting for
     * its 30-minute gap, and clears the flag whether or not the resync could start.
     */
    private boolean resync_event=false;
    /**
     * Calls queued by /call records in queue display mode, each with a time_start added. TimerTick
     * plays element 0 and removes it under _mutex, one call per tick, and only while no sound is
     * playing.
     */
    public ArrayList<MixedArray> call_list=new ArrayList<>();
    public ArrayList<String> play_list=new ArrayList<>();
    /**
     * Time the last image query started from case 161's end-of-batch branch. It spaces those
     * queries at least two minutes apart.
     */
    private long refresh_image_query=0;
    /**
     * Which prayer's parameters the case 133 chain is fetching: 1 Subuh, 2 Zohor, 3 Asar, 4
     * Maghrib, 5 Isyak, 6 Jumaat. At 7 the chain broadcasts and hands over to the plug-in sync.
     * TimerTick's resync branch sets it back to 1, and case 161 restarts the chain only when it is
     * 1.
     */
    private int tag=1;
    private int play_file_index=0;
    /**
     * A fair lock, so waiting threads get it in arrival order. It guards the events, specialist
     * and meta_data writes made by the reply handlers, call_list, and the user-status updates in
     * sendAMessage.
     */
    public final Lock _mutex = new ReentrantLock(true);
    /**
     * False until TimerTick makes its first Login. After that, a missing connection with a live
     * listen thread is answered by re-registering or continuing login instead.
     */
    private boolean first_connect=false;
    /**
     * Comes from the venue profile or intent 3024. It turns on /call queueing and playback, allows
     * the login and keep-alive logic in TimerTick, and makes query_image put every image in the
     * wide list.
     */
    private boolean queue_display_mode=false;
    /**
     * Comes from the venue profile or intent 3051. Only together with queue_display_mode does a
     * /service_button record become an update 125 broadcast.
     */
    private boolean printer_display_mode=false;
    /**
     * Milliseconds TimerTick waits after mLastTime before the venue-profile step: 10,000 at start.
     * A stored profile raises it to 2,400,000 (40 minutes). That value only matters if case 6
     * later clears bCheckServer, and the resync branch sets it back to 10,000 in that state.
     */
    private long start_interval=10000;

    /**
     * Asks for an immediate plug-in sync pass. Plug-in, committee and doctor-list changes and
     * /extrainfo records set it. The pass clears it only once plugginManager.query_done allows a
     * new firstSyncData.
     */
    private boolean refresh_pluggin_now=false;
    /**
     * Comes from option_setting. While true, case 161 queues no event downloads and the queries
     * neither download nor broadcast video; case 4000 skips local image downloads and deletes
     * those files instead.
     */
    public boolean disable_video_content=false;
    /**
     * When true, each banner or video broadcast moves alternate_image or alternate_video on, so
     * the next alernate_image_max queries skip that broadcast before the counter wraps to 0.
     */
    private boolean banner_image_alternate =false;
    /**
     * Number of queries skipped between alternating broadcasts. set_option_setting resets it to 4
     * when the key is missing. A value of 0 keeps the video counter at 0 after each broadcast, and
     * lets the all-banner broadcast go out whatever the image counter holds.
     */
    private int alernate_image_max=4;
    /**
     * Comes from option_setting. When true, query_image sends update 8 instead of any banner list
     * and holds back the square-image broadcast.
     */
    private boolean disable_banner=false;
    /**
     * Comes from option_setting. When true, query_image sends all_banner on every wide-image
     * broadcast instead of taking turns with the wide-only list.
     */
    private boolean always_full_screen=false;
    /**
     * Flips on each wide-image broadcast: true sends only the wide list and sets it false, false
     * sends all_banner and sets it true.
     */
    private boolean full_screen_toggle =true;
    /**
     * Starts true, so content stays off until a stored profile, a server profile or intent 3031
     * says otherwise. Downloads and content broadcasts check it.
     */
    private boolean disable_content=true;
    /**
     * Copy of disable_content taken at the profile step. While false, TimerTick's profile step and
     * its resync fetch the venue profile from the server, and the plug-in pass does a full sync
     * every 10 minutes instead of a local-only sync every 15.
     */
    private boolean effective_disable_content=false;
    /**
     * Plug-in key from an /extrainfo refresh_pluggin_now record. The next plug-in pass passes it
     * to firstSyncData once query_done allows, then clears it.
     */
    private String refresh_keyid="";
    /**
     * Synchronized map from calculation id to CalcParam, filled by do_load_calc_notify. An id
     * already present is not rebuilt.
     */
    public Map file_list = Collections.synchronizedMap(new HashMap<>());

    /**
     * Static and created on the first print record, then reused. A negative status sends the job
     * to the Printer class instead.
     */
    private static UsbPrinter usbPrinter;
    private final String atag = "onceServiceCore";
    /**
     * True while a QueryEventDB runs. The starter checks and sets it on the handler thread, and
     * QueryEventDB.run clears it when the whole chain ends, so at most one query chain runs at a
     * time.
     */
    private boolean querying_image = false;
    /**
     * User id from the profile meta row, passed to DownloadService in intent cases 101 and 102.
     */
    private String userid;


    /**
     * handleMainMessage answers it with RegisterQueueTerminal. The literal 6 also marks the
     * venue-profile reply in service_handleMessage, on a different path.
     */
    public final static int MSG_REGISTER_TERM = 6;
    /**
     * handleMainMessage answers it with ContinueLogin, which replaces the listen thread with a
     * command-101 connection.
     */
    public final static int MSG_CONTINUE_LOGIN = 7;
    /**
     * Value CheckAlive sends, split into whole part, twelve-digit fraction and byte-reversed raw
     * bits.
     */
    private double prevtime=0;
    /**
     * Empty until the signage/venueid row exists. While empty, TimerTick reloads it on every tick
     * and skips all sync, playback and login work keyed by it.
     */
    private String venueid = "";


    /**
     * Time the last server sync step started. It drives both the start_interval gate and the
     * 30-minute resync in TimerTick. Most reply handlers reset it, which pushes the next resync
     * back.
     */
    protected long mLastTime = 0;
    /**
     * Events stored in the current batch. Case 161 adds one per record whose count is positive or
     * missing. A non-zero total at the batch end, or on the next plug-in pass, requests another
     * sync_server.
     */
    protected int total_event=0;

    /**
     * Comes from option_setting and is copied into plugginManager before each plug-in query.
     */
    private boolean same_department = false;

    /**
     * message_type used when the first registration reply with Status 1 is passed to sendAMessage.
     * That record's To and Text become DisplayID and TerminalID.
     */
    public final static int AFTER_TERMINAL_REGISTER = 998;


	/**
	 * Does nothing. All setup happens in onCreate, once the service context and mOpenHelper exist.
	 */
	public OnceServiceCore()
    {

	}


    /**
     * Department name from the last /server_time record, saved as department/name and copied into
     * plugginManager by query_pluggin.
     */
    private String Department="";
    /**
     * Restores the device's state before the first TimerTick. Ids and the server address move from
     * the client meta rows into SignageApplication statics. With a venue id, a one-time migration
     * clears the old local video rows, the specialist reset runs and the plug-ins are loaded. The
     * option setting and the stored profile set the content flags. A ChkServer is wired to
     * mUpdateHandler, and an FCM token is requested only when none is stored.
     */
    public void onCreate() {
        super.onCreate();

        // Created first because TimerTick, the handlers and the query threads all reach
        // plugginManager and assume it exists.
        plugginManager = new PlugginManager(this,mUpdateHandler);

        Log.d(atag,"Service Created!");

        last_time_invoked = System.currentTimeMillis();


        userid = mOpenHelper.get_meta_data("profile","user_id");

        SignageApplication.QOSUserID = mOpenHelper.get_meta_data("client", "qos_userid");

        SignageApplication.TerminalID = mOpenHelper.get_meta_data("client", "terminalid", "display");

        SignageApplication.UserID = mOpenHelper.get_meta_data("client", "userid", "display");
        // DisplayID starts equal to UserID. A registration reply with Status 1 later replaces it
        // with that reply's To field, and a profile login_id replaces all three ids.
        SignageApplication.DisplayID = SignageApplication.UserID;

        SignageApplication.serverIpAddress =  mOpenHelper.get_meta_data("client", "ipaddress", "127.0.0.1");


        venueid = mOpenHelper.get_meta_data("signage","venueid");

        Log.d(atag,"previousVersion:"+DatabaseHandler.previousVersion+" venueid:"+venueid);

        // Without a venue id the migration, specialist reset and plug-in load are skipped.
        // TimerTick picks the id up later but only stores it.
        if (venueid.length()>0)
        {
            SignageApplication.set_venueid(venueid);

            String check_version = mOpenHelper.get_meta_data("local_video_file_"+venueid,"version","0");


            // A one-time migration per venue, keyed by local_video_file_<venueid>/version. Version
            // "0" resets the local video last-sync value to a fixed early date, records version 1
            // so this does not run again, and deletes every meta row filed under
            // local_video_content_<venueid>.
            if (check_version.equals("0"))
            {
                mOpenHelper.save_meta_data("last_sync","local_video_sync_"+venueid,"2020-01-01 00:00:00");
                mOpenHelper.save_meta_data("local_video_file_"+venueid,"version","1");
                String key_id = "local_video_content_"+venueid;
                String query="Select id,meta_value,meta_key from meta_data where meta_id=?";
                // Rows are deleted by their own id, one by one, while this read cursor walks them.
                // Rows with an empty id are left alone.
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
                    c.close();
                }
            }

            int prev_version = DatabaseHandler.previousVersion;
            reset_speacialist();
            plugginManager.loadPluggin(venueid);
        }

        // With an empty venue id this reads the row under the empty key. When this venue has no
        // value (null), the default stored under the empty key is applied and copied to this
        // venue, so later starts find it directly. An empty but non-null value changes nothing.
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
                    mOpenHelper.save_meta_data(venueid,"option_setting",default_option_setting);
                }
            }

        }

        // With no stored profile, or one that fails to parse, disable_content keeps its initial
        // true. A parsed profile without the key clears it, and a value of 1 sets it.
        String venue_profile = mOpenHelper.get_meta_data("venue","profile");
        if (venue_profile.length()>0)
        {
            try {
                JSONObject profile = new JSONObject(venue_profile);
                if (profile.has("disable_content"))
                {
                    int disable_value = profile.optInt("disable_content");
                    if (disable_value==1)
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
        // Makes the socket connections made later by ListenClientThread prefer IPv4 addresses.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Random random_port = new Random();
        int plus_minus = random_port.nextInt(2);



        chkServer = new ChkServer(this,"https://www.signage.example/","apps");
        // The server check replies through mUpdateHandler, so its results reach service_handleMessage.
        chkServer.thread_safe=true;
        chkServer.mHandler = mUpdateHandler;
        // Both timers start now. The first profile step therefore waits start_interval (10 s) and
        // the first plug-in pass about 15 s.
        mLastTime = System.currentTimeMillis();
        mLastTime2 = System.currentTimeMillis();


        //register FCM


        String seen_token = mOpenHelper.get_meta_data("token","venueid");
        // Only asks FCM for a token when none is stored under token/venueid. The callback saves
        // the new token, so later starts skip the request. A failed fetch is logged and saves
        // nothing, so the next onCreate asks again.
        if (seen_token.length()==0)
        {
            Log.d(atag,"FirebaseApp.initializeApp");

            Log.d(atag,"FirebaseApp.initializeApp..done");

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

                            mOpenHelper.save_meta_data("token", "venueid", token);
                        }
                    });

        }




        // Logs the stored token. On a first request it is empty, because the new token arrives
        // later in the callback.
        Log.d(atag,"fcm token:"+seen_token);

	}



    /**
     * Copies in to out in 1 KB chunks, then closes out and, in a nested finally, in, so in is
     * closed even when closing out throws. The loop also stops on a read that returns 0, not only
     * at end of stream.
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
    /**
     * Position in the cached mutiara_hadith rows that refreshHadith uses when offline. It moves
     * forward on each offline pick and wraps to 0 once it passes the last row.
     */
    public int hadith_index=0;

    /**
     * Dispatches work from the handler thread. Query cases start a QueryEventDB only when
     * querying_image is false and set it first; the worker clears it. Plug-in changes set
     * refresh_pluggin_now so that the next TimerTick runs a sync pass at once instead of waiting.
     */
    public void handleMainMessage(Message msg) { // Handle message transfers from the thread (UI thread)

        switch(msg.what)
        {
            // Literal code 5 starts Login, which sends the hashed password on a one-shot
            // connection.
            case 5:
                Log.d("CBSERVICE","StartLogin()");
                Login();
                break;
            case MSG_QUERY_VIDEO:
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
                // Bed information is refreshed only when QOS mode and ward info are both on;
                // otherwise the message is ignored.
                if ((plugginManager.qos_mode) && (plugginManager.ward_info))
                {
                    new refreshQOS().execute();
                }
                break;
            case MSG_QUERY_COMMITTEE:
                // Enabling sets the flag even when no stored committee_display value exists; the
                // plug-in itself is added only when the stored value is non-empty.
                if (msg.arg1==1)
                {
                    plugginManager.enable_committee_display=true;
                    String committee_display = mOpenHelper.get_meta_data(venueid,"committee_display");

                    if (committee_display!=null)
                    {
                        Log.d("contentPlugin","meta_value:"+committee_display);
                        if (committee_display.length()>0)
                        {
                            // The stored value is a PHP-serialized array. The duration key is read
                            // under the spelling "committe_display_max_time" and holds seconds: 12
                            // becomes 12 * 1000 = 12,000 ms. Without the key the default is 5,000
                            // ms.
                            MixedArray tag_value = Pherialize.unserialize(committee_display).toArray();
                            float disp_duration = 5 * 1000;
                            if (tag_value.containsKey("committe_display_max_time")) {
                                float committee_display_max_time = tag_value.getFloat("committe_display_max_time");
                                disp_duration = 1000 * committee_display_max_time;
                            }

                            Log.d("contentPlugin","committe_display_max_time:"+disp_duration);

                            plugginManager.addCommitteePluggin(disp_duration);
                            refresh_pluggin_now=true;


                        }
                    }


                }
                else
                {
                    plugginManager.enable_committee_display=false;
                    plugginManager.removePluggin("committee_list");
                }
                // Every change ends with listAllpluggin.
                plugginManager.listAllpluggin();

                break;
            case MSG_SET_PLUGGIN:
                // obj carries the plug-in definition as a MixedArray. arg1 1 adds it and forces a
                // sync pass; any other value removes it without a sync.
                MixedArray data = (MixedArray)msg.obj;

                if (data.containsKey("line1_field"))
                {

                    Log.d("pluggin_setting","3. line1_field:"+data.getString("line1_field"));
                }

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
                // While offset_enabled is on, query_video and query_image add
                // plugginManager.offset_second to the current time before comparing event windows.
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
                // Doctor listing on adds the doctor_list plug-in for this venue and forces a sync.
                // Off removes it by key.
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
                // arg2 decides ward_info only when QOS mode is turned on, and refreshQOS then runs
                // at once. Turning QOS off leaves ward_info as it was.
                if (msg.arg1==1)
                {
                    plugginManager.qos_mode = true;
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
                // Stops the listen thread first, so its selector wakes and its socket loop ends,
                // then leaves the foreground and stops this service.
                stopThread(SignageApplication.ListenThread);
                stopForeground(true);
                stopSelf();
                break;
            case MSG_QUERY_PLUGGIN:
                // Mode 2 runs query_specialist, which throttles itself to one plug-in query every
                // two minutes.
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
     * Hands a call to the UI as a SERVICE_UPDATE of type 10. The broadcast carries the queue
     * number and the whole call record, serialized again with Pherialize.
     */
    private void play_sound(String terminal_label,String counter_name,String call_no,String counter_no,MixedArray newer_data)
    {



        Intent serviceIntent = new Intent("SERVICE_UPDATE");

        serviceIntent.putExtra("update_type",10);

        serviceIntent.putExtra("queue_num",call_no);
        serviceIntent.putExtra("serialize", Pherialize.serialize(newer_data));

        sendBroadcast(serviceIntent);


    }

    private boolean doctor_listing =false;
    private boolean mute_voice=false;

    /**
     * Rebuilds file_list from every meta_data row under solat_calc. Each row holds a serialized
     * parameter array. The array is also saved again under its own id. A CalcParam is built only
     * for an id not yet in the map, with an areacode present that does not start with "MY0". The
     * country code defaults to MY, and any code other than MY, SG or BN makes the entry invalid:
     * it is not kept and its source row is deleted. Runs on loadCalcSolat's background thread.
     */
    void do_load_calc_notify()
    {
        String calc_notify_key="solat_calc";

        String SQL2 = "Select id,meta_value,meta_key from meta_data where meta_id='"+calc_notify_key+"'";

        Cursor cursor2 = mOpenHelper.getReadableDB().rawQuery(SQL2, null);
        if (cursor2!=null)
        {


            // An empty result skips the loop. moveToFirst is needed before the do-while because
            // the first row is read before moveToNext is called.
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
                                mOpenHelper.save_meta_data(calc_notify_key, calc_param.getString("id"), meta_value);
                                CalcParam cparam = (CalcParam) file_list.get(calc_param.getString("id"));

                                if (cparam == null) {
                                    if (calc_param.containsKey("areacode")) {
                                        String areazone = calc_param.getString("areacode");



                                        if (areazone != null) {
                                            if (!areazone.startsWith("MY0")) {
                                                boolean isValid = true;

                                                cparam = new CalcParam();

                                                cparam.id = calc_param.getString("id");

                                                // The Active* strings come from meta rows keyed by
                                                // the calculation id, not from the serialized array.
                                                cparam.ActiveWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveWaktuStr");
                                                cparam.ActivePreQuranWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActivePreQuranWaktuStr");
                                                cparam.ActivePreWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActivePreWaktuStr");
                                                cparam.ActiveLapseWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveLapseWaktuStr");
                                                cparam.ActiveSilenceLapseWaktuStr = mOpenHelper.get_meta_data(cparam.id,"ActiveSilenceLapseWaktuStr");



                                                cparam.areazone = areazone;

                                                cparam.lat = calc_param.getDouble("lat");

                                                cparam.lng = calc_param.getDouble("lng");
                                                cparam.countrycode = calc_param.getString("countrycode");

                                                // Missing country code becomes MY. For example, "ID"
                                                // fails the check below and the row is deleted.
                                                if (cparam.countrycode == null) {
                                                    cparam.countrycode = "MY";

                                                }
                                                if (cparam.countrycode != null) {

                                                    if ((cparam.countrycode.equals("MY")) || (cparam.countrycode.equals("SG")) || (cparam.countrycode.equals("BN"))) {

                                                    } else {
                                                        isValid = false;
                                                    }
                                                }
                                                cparam.gmt_offset = calc_param.getDouble("gmt_offset");


                                                // Without calc_method the method is 0. Missing
                                                // offsets, juristic, area_desc and topic keep
                                                // CalcParam's own values.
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


                                                // The lock covers only the map insert or the row
                                                // delete, so a reader holding _mutex sees the entry
                                                // added or its row gone as one step.
                                                _mutex.lock();
                                                if (isValid) {
                                                    file_list.put(calc_param.getString("id"), cparam);
                                                } else {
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

    /**
     * Time case 83 last started an event sync. Further prayer-data replies within five minutes do
     * not start another.
     */
    long last_sync_event=0;

    /**
     * Applies a serialized option array to the service flags. A key with "1" turns its flag on and
     * any other value turns it off. A missing disable_video_content, disable_banner,
     * banner_image_alternate or always_full_screen leaves that flag unchanged. A missing
     * alernate_image_max goes back to 4, and a missing same_department, enable_local_login or
     * print_ticket_http goes to false. A value that fails to unserialize is logged before any flag
     * changes.
     */
    void set_option_setting(String new_value,boolean needs_save)
    {
        Log.d("option_set",new_value);
        try {
            MixedArray option_setting = Pherialize.unserialize(new_value).toArray();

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



            // Read as an integer. 0 stops alternation, as the counters in query_video and
            // query_image show.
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


            // Local login is held by SignageApplication, where TimerTick's keep-alive test reads
            // it.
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


    /**
     * Image alternation counter. 0 lets the wide-image broadcast go out. With
     * banner_image_alternate on, each later query moves it on, and it wraps to 0 after passing
     * alernate_image_max.
     */
    private int alternate_image=0;
    /**
     * Video alternation counter, kept the same way as alternate_image but for the update 3 video
     * broadcast.
     */
    private int alternate_video=0;

    final static public int MSG_SET_LOCAL_SVR_TIME=139;
    final static public int MSG_SET_PLUGGIN=138;
    final static public int MSG_SET_DOCTOR_LIST=140;
    final static public int MSG_SET_QOS_MODE=141;
    final static public int MSG_QUERY_SPECIALIST=144;
    final static public int REGISTER_DISPLAY_TERMINAL=135;
    final static public int MSG_QUERY_PLUGGIN=136;

	/**
	 * Runs once while doc/reset is not "1". It sets this venue's specialist sync date to a fixed
	 * early date, deletes the venue's specialist rows, and records doc/reset = 1 so later starts
	 * skip it.
	 */
	void reset_speacialist()
	{
		String uv=mOpenHelper.get_meta_data("doc", "reset");
		if (!uv.equals("1"))
		{
			mOpenHelper.save_meta_data("sync_date", venueid+"_specialist", "2016-01-01");
			mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[]{venueid});
			mOpenHelper.save_meta_data("doc", "reset", "1");
		}
	}
	/**
	 * Periodic driver, in this order: one venue-profile step after start_interval; reload of a
	 * missing venue id; playback of at most one queued call; a 30-minute event resync; a plug-in
	 * sync pass every 15 s; and, in queue or local-login mode, login and keep-alive decisions
	 * based on idle time since last_time_invoked.
	 */
	@Override
		public void TimerTick() {
		// Nothing runs until onCreate has created plugginManager.
		if (plugginManager==null) return;
		// The profile step runs once per bCheckServer cycle, after start_interval and only with a
		// venue id. A stored profile sets the content and display flags, is broadcast as update 1,
		// and is refreshed from the server only if effective_disable_content was false. Without a
		// stored profile, only the server fetch is tried.
		if (!bCheckServer&&(System.currentTimeMillis()-mLastTime)>start_interval  && venueid.length()>0) {
			Log.d("onceServiceCore", "init: refresh: Time bCheckErver");
			mLastTime = System.currentTimeMillis();
			String json = mOpenHelper.get_meta_data("venue", "profile");
			if (json.length() > 0) {
				try {
					JSONObject j = new JSONObject(json);
					if (j.has("doctor_listing")) {
						if (j.optInt("doctor_listing")==1)
							doctor_listing=true;
						else
							doctor_listing=false;
					}
					else
						doctor_listing=false;
					// The doctor_list plug-in follows the stored flag each time this step runs:
					// added when it is 1, removed otherwise.
					if (doctor_listing)
						plugginManager.addDoctorListPluggin(venueid);
					else
						plugginManager.removePluggin("doctor_list");

                    if (j.has("printer_display_mode")) {
                        if (j.optInt("printer_display_mode")==1)
                            printer_display_mode=true;
                        else
                            printer_display_mode=false;
                    }
                    else
                        printer_display_mode=false;
				    if (j.has("mute_voice"))
					{
						if (j.optInt("mute_voice")==1)
							mute_voice=true;
						else mute_voice=false;
					}
					else mute_voice=false;
					if (j.has("queue_display_mode")) {
						if (j.optInt("queue_display_mode")==1)
							queue_display_mode=true;
						else
							queue_display_mode=false;
					}else
						queue_display_mode=false;
					if (j.has("disable_content")) {
						if (j.optInt("disable_content")==1)
							disable_content=true;
						else
							disable_content=false;
					}else
						disable_content=false;

					// The profile can redirect the queue server address and replace all three ids;
					// these only change memory here, while case 6 also saves them.
					if (j.has("queue_svr_ip")) {
						SignageApplication.serverIpAddress = j.optString("queue_svr_ip");
					}

					if (j.has("login_id"))
					{
						SignageApplication.TerminalID = j.optString("login_id");
                        SignageApplication.UserID = j.optString("login_id");
                        SignageApplication.DisplayID = j.optString("login_id");
					}




				} catch (JSONException e) {
				}
				Intent i = new Intent("SERVICE_UPDATE");
				i.putExtra("update_type", 1);
				i.putExtra("json", json);
				sendBroadcast(i);
				// effective_disable_content is tested before it is updated. Because it starts
				// false, the first profile step always asks the server, and later steps ask only
				// while content was enabled.
				if (!effective_disable_content) {
					chkServer.get_venue_profile(venueid);
					effective_disable_content=disable_content;
				}
				// 2,400,000 ms is 40 minutes. start_interval is only read while bCheckServer is
				// false, so this delays a retry after a failed fetch.
				start_interval = 2400000L;

			} else {
				Log.d("onceServiceCore", "init: effective_disable_content:" + effective_disable_content);
				if (!effective_disable_content) {
					Log.d("onceServiceCore", "init: get_venue_profile");
					chkServer.get_venue_profile(venueid);
				}
				effective_disable_content=disable_content;
			}
			bCheckServer = true;
		}
		else if (venueid.length()==0) {
			Log.d("onceServiceCore", "init: load venueid:");
			venueid = mOpenHelper.get_meta_data("signage", "venueid");
			if (venueid.length()>0)
				SignageApplication.set_venueid(venueid);
		}
		if (venueid.length()>0) {
			// One call per tick. The sound flag is set before the broadcast so the next tick waits
			// for it to clear. Element 0 of the record holds terminal_label, kaunter_name,
			// queue_num and kaunter_id.
			if (call_list.size() > 0 && !BravivexApplication.get_sound_playing()) {
				if (queue_display_mode) {
					_mutex.lock();
					try {
					MixedArray json = call_list.get(0);
					if (json != null) {
						Log.d("onceServiceCore", "timer: queue_num:" + json.getArray(0).getInt("queue_num"));
						{
							BravivexApplication.set_sound_playing(true);
							play_sound(json.getArray(0).getString("terminal_label"), json.getArray(0).getString("kaunter_name"),
									json.getArray(0).getString("queue_num"), json.getArray(0).getString("kaunter_id"), json);
							call_list.remove(0);
						}
					}
					} finally {
						_mutex.unlock();
					}
				}
			}
			// The resync runs after 30 minutes or on request, and only when neither loader is busy
			// and no download is queued. mLastTime is reset even when it is skipped, so a busy
			// loader defers the next try by a full 30 minutes. resync_event is cleared either way.
			if ((System.currentTimeMillis() - mLastTime) > 30 * 60 * 1000 || resync_event) {

				resync_event=false;
				try {
					if (!plugginManager.fileAsync.bloading && !chkServer.bloading) {
						if (plugginManager.fileAsync.v.size() == 0) {
							// Resetting tag to 1 lets the next event batch restart the
							// prayer-parameter chain from Subuh.
							tag = 1;
							// When the profile step has not happened, the resync only shortens
							// start_interval so that the step runs within 10 seconds.
							if (!bCheckServer)
								start_interval = 10 * 1000;
							else {
								Log.d("onceServiceCore", "timer: refresh: start get venue profile...");
								if (!effective_disable_content)
									chkServer.get_venue_profile(venueid);

							}
						}
					}
				}catch(NullPointerException e)
				{
					Log.d("onceServiceCore", "plugginManager.fileAsync.bloading: "+e.getMessage());
				}
				mLastTime = System.currentTimeMillis();
			}
			// since_invoked is taken before the sync block. All login and keep-alive decisions below use this
			// one value.
			long since_invoked = System.currentTimeMillis() - last_time_invoked;
			// Runs every 15 s, or at once on refresh_pluggin_now. Pending events take priority;
			// otherwise a keyed refresh and then a full plug-in sync are considered, with a
			// 10-minute period when content is enabled and a 15-minute local-only period when it
			// is not.
			if ((System.currentTimeMillis() - mLastTime2) > (15 * 1000)||refresh_pluggin_now) {

				// since_sync is in seconds. 60 * 10 = 600 s is 10 minutes, and 60 * 15 = 900 s is 15
				// minutes.
				long since_sync = (System.currentTimeMillis() - plugginManager.last_sync) / 1000;
				{
					// reconnect stays false until some pass finds the device connected, so a
					// failure before that point leads to Login rather than re-registration.
					if (SignageApplication.connected && reconnect == false) {
						reconnect = true;
					}
				}
				// While the last batch stored events and nothing is loading, another sync_server
				// runs instead of a plug-in sync. mLastTime is reset on every such pass, which
				// also postpones the 30-minute resync.
				if (total_event > 0) {
					if (!plugginManager.fileAsync.bloading && !chkServer.bloading &&
							plugginManager.fileAsync.v.size() == 0) {
						total_event = 0;
						if (!effective_disable_content) {
							chkServer.TAG = "onceServiceCore";
							chkServer.sync_server(venueid);
						}
					}
					mLastTime = System.currentTimeMillis();
				} else if (!effective_disable_content) {
					// last_sync is stamped even when the previous query is still running, so the
					// full-sync test below does not fire on age either. refresh_keyid is kept
					// until query_done lets the keyed sync start.
					if (refresh_keyid.length() > 0 && refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);
							refresh_keyid = "";
						}
					}
					// For example, a last_sync 11 minutes ago gives since_sync = 660 > 600, so a
					// full sync starts if the previous query is done.
					if ((since_sync) > (60 * 10) || refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(mUpdateHandler);
						}
					}
				} else {
					if (refresh_keyid.length() > 0 && refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);
							refresh_keyid = "";

						}
					}
					if ((since_sync) > (60 * 15) || refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						Log.d("onceServiceCore", "timer:refresh: plugin_sync: second: query_done:" + plugginManager.query_done);

						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							// With content disabled the sync is marked local_sync_only, and the
							// gap grows to 900 s.
							plugginManager.local_sync_only = true;
							plugginManager.firstSyncData(mUpdateHandler);
						}
					}
				}
				mLastTime2 = System.currentTimeMillis();

			}
			// Login and keep-alive run only when auto_login is on and either local login or queue
			// display mode is enabled.
			if (SignageApplication.auto_login&&(SignageApplication.get_enable_local_login()||queue_display_mode)) {
				if (!SignageApplication.connected) {
					// Without a connection, a new attempt starts every 15 s. The first is always a
					// Login, a missing listen thread also gets a Login, and otherwise the display
					// terminal re-registers or login continues. Each attempt resets
					// last_time_invoked.
					if (since_invoked > 15000) {

						Log.d("onceServiceCore", "timer:check_alive: listen socket invoked!:" + (since_invoked / 1000) + "s total_event:" + total_event
								+ " first_connect:" + first_connect + " fileAsync:" + plugginManager.fileAsync.bloading +
								" chkServer:" + chkServer.bloading
								+ " v.Size:" + plugginManager.fileAsync.v.size()
								+ " connect:" + SignageApplication.connected + " check_alive:" + SignageApplication.check_alive);
						if (!first_connect) {
							first_connect = true;
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						} else if (SignageApplication.ListenThread == null) {
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						} else {
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							if (queue_display_mode)
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						}
					}

				}
				else if (SignageApplication.connected&&SignageApplication.ListenThread==null)
				{
					if (since_invoked > 15000) {
						last_time_invoked = System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
				}
				if (SignageApplication.ListenThread != null) {

					// since_invoked was measured before this tick's actions. Example: idle for 320
					// s with no check pending sends CheckAlive, which sets check_alive, and the
					// test below is then already true (320 > 310), so the reconnect starts in the
					// same tick.
					if (since_invoked > time_to_check && !SignageApplication.check_alive) {

						Log.d("onceServiceCore", "timer: check_alive: listen socket invoked!:" + (since_invoked / 1000) + "s total_event:" + total_event +
								" fileAsync:" + plugginManager.fileAsync.bloading +
								" chkServer:" + chkServer.bloading
								+ " v.Size:" + plugginManager.fileAsync.v.size()
								+ " connect:" + SignageApplication.connected + " check_alive:" + SignageApplication.check_alive
								+ " count:" + SignageApplication.ListenThread.iCount + "/" + SignageApplication.checkAliveInterval);
						CheckAlive();

					}
					// A listen-socket read clears check_alive in processSelectionKey. If it is
					// still set after 310 s of silence, last_time_invoked is reset and the
					// connection is rebuilt.
					if (SignageApplication.check_alive && since_invoked > (time_to_check + wait_check)) {
						last_time_invoked = System.currentTimeMillis();
						SignageApplication.check_alive = false;
						if (reconnect) {
							Log.d("onceServiceCore", "timer: check_alive: Reconnecting...!");
							SignageApplication.setDisconnection();
							if (queue_display_mode)
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						} else {
							Login();
						}
					}
				}

			}
		}

	}

    /**
     * Applies replies delivered through mUpdateHandler. Record cases use arg1 0 for one record and
     * arg1 1 for end of batch; case 4000 also uses arg1 2 for a plug-in's completion. Record
     * handlers write rows under _mutex and queue downloads on plugginManager.fileAsync.
     * End-of-batch handlers broadcast and choose the next request, chaining profile, events,
     * prayer parameters and plug-ins.
     */
    @Override
    public void service_handleMessage(Message msg) {
        switch (msg.what) {
            // Venue profile reply. A null obj means the profile could not be fetched, so
            // bCheckServer and effective_disable_content are cleared and the profile step asks
            // again. The event sync below still runs either way, unless a prayer-time calendar
            // load was started instead.
            case 6: {
                String zone = "";
                boolean bUseJakimtime = false;
                JSONObject Json = (JSONObject) msg.obj;
                if (Json != null) {
                    Log.d("onceServiceCore", "init: GET_VENUE_PROFILE:" + Json.toString());
                    try {
                        JSONArray JsonArray;
                        JSONObject JsonItem;
                        // Each important date with a logo_link and a non-empty logo_link_fileloc
                        // stores the logo path and queues its download. A missing imp_dates array
                        // throws, which skips only this loop.
                        JsonArray=Json.getJSONArray("imp_dates");
                        for(int i=0;i<JsonArray.length();i++) {
                            JsonItem = JsonArray.getJSONObject(i);
                            String filename;
                            if (JsonItem.has("logo_link")) {
                                filename = JsonItem.optString("logo_link_fileloc");
                                if (filename.length() > 0) {
                                    mOpenHelper.save_meta_data("imp_date_logo", "logo_" + JsonItem.optString("id"), filename);
                                    plugginManager.fileAsync.do_svr_action("imp_date", "logo_" + JsonItem.optString("id"), JsonItem.optString("logo_link"), filename, "imp_date_logo", "2017-01-01", false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Unlike TimerTick, this path also saves the server address and login ids to
                    // the client meta rows, so onCreate restores them on the next start.
                    if (Json.has("queue_svr_ip")) {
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
                    // The doctor_list plug-in follows the flag just read from the server profile.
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
                    // The whole profile is stored for onCreate and TimerTick's profile step, which
                    // read flags from it.
                    mOpenHelper.save_meta_data("venue", "profile", Json.toString());
                    if (Json.has("solat_zone")) {
                        zone = Json.optString("solat_zone");
                    }
                    Log.d("onceServiceCore", "init: check:1");

                    // Check if language are defined
                    if (Json.has("language")) {
                        Log.d("onceServiceCore", "init: check:2");
                        try {
                            // getJSONObject and getJSONArray throw when the key is missing or of
                            // the wrong type, so set_language runs only when both language and
                            // lang_support are present.
                            JSONObject langJson = Json.getJSONObject("language");
                            if (langJson != null) {
                                Log.d("onceServiceCore", "sync_event: check:3");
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

                    Intent intentUI = new Intent("SERVICE_UPDATE");
                    intentUI.putExtra("update_type", 1);
                    intentUI.putExtra("json", Json.toString());
                    sendBroadcast(intentUI);
                } else {
                    bCheckServer = false;
                    effective_disable_content = false;
                    Log.d("onceServiceCore", "init: bCheckServer:" + bCheckServer);
                }

                Log.d("onceServiceCore", "init: 1. zone=" + zone);
                boolean bLoadCalendar = false;
                // Calendar handling applies only when the profile sets solat_time to 1. With a
                // zone, the zone is saved to preferences and the stored day count is checked.
                // Without one, the flag and location code are cleared.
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
                        int monthOfYear = c.get(Calendar.MONTH) + 1; // January = 0
                        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                        String strMonth = String.valueOf(monthOfYear);
                        // Month 3 and day 5 become "03" and "05", matching the zero-padded date
                        // form used to count stored rows.
                        if (strMonth.length() < 2) {
                            strMonth = "0" + strMonth;
                        }
                        String strDay = String.valueOf(dayOfMonth);
                        if (strDay.length() < 2) {
                            strDay = "0" + strDay;
                        }

                        String strDate = String.valueOf(year) + "-" + strMonth + "-" + strDay;
                        // Count of stored prayer-time rows for this zone from today on. The count
                        // is broadcast as update 799 so the UI can see how much data remains.
                        int count = mOpenHelper.getSolatTimeCount(zone, strDate);
                        Intent intentUI = new Intent("SERVICE_UPDATE");
                        intentUI.putExtra("update_type", 799);
                        intentUI.putExtra("count", count);
                        sendBroadcast(intentUI);
                        Log.d("onceServiceCore", "init: mWaktuSolatList.solatcalc.use_jakim_time=true, count=" + String.valueOf(count) + " areazone:" + zone);

                        String reload_get = mOpenHelper.get_meta_data("reload", "solat");

                        // A reload runs when 30 or fewer rows remain, or when the reload/solat
                        // flag is unset or "0". The flag is then set to "1", so later profiles
                        // reload only on a low count. The request's reply arrives as case 83,
                        // which starts the event sync itself; that is why bLoadCalendar skips the
                        // direct sync below.
                        if (count <= 30 || reload_get.length() == 0 || reload_get.equals("0")) {
                            bLoadCalendar = true;
                            mOpenHelper.save_meta_data("reload", "solat", "1");
                            chkServer.areacode = zone;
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
                // Without a calendar load the event sync starts here. This also happens after a
                // null profile reply.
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
            // Prayer-data reply. The UI is told with update 83, and an event sync starts unless
            // one was started by this case within the last five minutes.
            case 83: {
                Intent intentUI = new Intent("SERVICE_UPDATE");
                intentUI.putExtra("update_type", 83);
                sendBroadcast(intentUI);

                total_event = 0;
                if ((System.currentTimeMillis() - last_sync_event) > (60 * 1000 * 5)) { // 5 min
                    Log.d("onceServiceCore", "sync_event: GET_SOLAT_DATA:...3");
                    chkServer.TAG = "onceServiceCore";
                    chkServer.sync_server(venueid);
                    mLastTime = System.currentTimeMillis();
                    last_sync_event = mLastTime;
                }
                break;
            }
            case 133:
                // arg1 0 carries one prayer's parameters and tag says which prayer, so its
                // background files are queued and its JSON is saved as solat_param/<prayer>. The
                // lock keeps these meta writes whole for other holders of _mutex.
                if (msg.arg1 == 0) {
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
                    // Each end-of-batch advances tag and requests the next prayer. At 7 the chain
                    // broadcasts update 133 and starts a plug-in sync if the last one is done. An
                    // extra end message past 7 matches no case and requests nothing.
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
            case 161:
                // One event record. mLastTime is reset so the 30-minute resync does not start
                // while a batch arrives.
                if (msg.arg1 == 0) {
                    mLastTime = System.currentTimeMillis();
                    JSONObject JsonEvent = (JSONObject) msg.obj;
                    if (JsonEvent != null) {
                        // A record counts toward total_event when its count is positive or
                        // missing. A record with count 0 is still stored but does not by itself
                        // cause another sync.
                        if (JsonEvent.has("count")) {
                            if (JsonEvent.optInt("count") > 0) {
                                total_event++;
                            }
                        } else {
                            total_event++;
                        }
                        _mutex.lock();
                        try {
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
                        // A start_active_day of 0 or missing becomes 1, so the event window opens
                        // one day (1,440 minutes) before start_date in the queries.
                        if (start_day == 0) start_day = 1;
                        int end_day = JsonEvent.optInt("end_active_day");
                        String sync_date = JsonEvent.optString("last_sync");
                        // The sync date is saved after each record, so the last record of a batch
                        // sets the venue's sync point.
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
                                        // signage_display other than 1 sets display to 0, which
                                        // stops the media download below; the row is still stored.
                                        display = 0;
                                    }
                                    if (location.containsKey("filesize")) {
                                        filesize = location.getString("filesize");
                                        // filetime is read only when filesize is present. Both
                                        // stay "0" when absent, which keeps the Long.parseLong calls
                                        // below valid for events without these keys.
                                        if (location.containsKey("filetime")) filetime = location.getString("filetime");
                                    }
                                    if (location.containsKey("overlay")) {
                                        String overlay = location.getString("overlay");
                                        if (overlay.equals("1") && location.containsKey("speakers")) {
                                            MixedArray speakers = location.getArray("speakers");
                                            Log.d("onceServiceCore", "speaker_list: size:" + speakers.size());
                                            // Only the first speaker's file is queued, under the
                                            // key speakerid<speaker_id>.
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
                                    // Image items become stock-image downloads keyed
                                    // attach_id_<attach_id>.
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
                        // Downloads are queued only for displayed events while content and video
                        // are enabled. local_video files come from the queue server address with
                        // the local flag true; text events have no file.
                        if (display != 0 && disable_content == false && disable_video_content == false) {
                            if (file_type.equals("local_video")) {
                                String local_path = SignageApplication.serverIpAddress;
                                Log.d("onceServiceCore", "timer: sync_data: sync_event: local_path:" + local_path);
                                Log.d("onceServiceCore", "timer: sync_data: sync_event: fileAsync.loading:" + FileAsync.bloading + " local_path" + local_path);
                                plugginManager.fileAsync.do_svr_action("sync_event", event_id, local_path, filename_get, this.venueid + "_venue", sync_date, true);
                            } else if (!file_type.equals("text")) {
                                // filetime holds seconds and is passed in milliseconds: a filetime
                                // of 60 becomes 60,000.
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

                        // Upsert by eventid: a new eventid is inserted; otherwise the first
                        // matching row is updated by its numeric id.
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
                        } finally {
                            _mutex.unlock();
                        }
                    }
                } else if (msg.arg1 == 1) {
                    Intent intentUI = new Intent("SERVICE_UPDATE");
                    intentUI.putExtra("update_type", 161);
                    sendBroadcast(intentUI);

                    if (total_event > 0 && FileAsync.bloading == false) {
                        Log.d("onceServiceCore", "sync_event:...2:total_event:" + total_event);
                        total_event = 0;
                        chkServer.TAG = "onceServiceCore";
                        chkServer.sync_server(venueid);
                    } else {
                        long freq = System.currentTimeMillis() - last_hadith_refresh;
                        if (freq > (1000 * 60 * 60 * 2)) { // loop in 2 hours
                            new refreshHadith().execute();
                        }

                        if (tag == 1) {
                            chkServer.TAG = "onceServiceCore";
                            chkServer.get_solat_param(venueid, "Subuh", tag);
                            mLastTime = System.currentTimeMillis();
                        }

                        freq = System.currentTimeMillis() - refresh_image_query;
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
            case 167:
                // One specialist record, upserted into specialist by specialistid after its
                // profile image is queued under /docprofile/. The local venueid and userid shadow
                // the fields, so this.venueid names the service's own venue in the download key.
                if (msg.arg1 == 0) {
                    mLastTime = System.currentTimeMillis();
                    JSONObject JsonSpecialist = (JSONObject) msg.obj;
                    if (JsonSpecialist != null) {
                        Log.d("onceServiceCore", "sync:" + JsonSpecialist.toString());
                        total_specialist++;
                        _mutex.lock();
                        SQLiteDatabase db = mOpenHelper.getWritableDB();
                        String update_sync = JsonSpecialist.optString(sync_field);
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
                    // At the end of a specialist batch that stored rows while no download runs,
                    // the doctor_list plug-in's last_sync is stamped, so its own sync timing
                    // starts again from now.
                    if (total_specialist > 0 && FileAsync.bloading == false) {
                        total_specialist = 0;

                        ActifPluggin sync_item = plugginManager.pluggin_sync_list.get("doctor_list");
                        if (sync_item != null) {
                            sync_item.last_sync = System.currentTimeMillis();
                        }
                    } else {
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

            case 2600:
                // arg1 100 means a QOS image is ready. The stored QOS JSON under the record's id
                // is reloaded, and the image goes to plugginManager only if its file exists under
                // uploads.
                if (msg.arg1 == 100) {
                    String qos_keyid = ((JSONObject) msg.obj).optString("id");
                    String qos_data = mOpenHelper.get_meta_data("qos_mode", qos_keyid);
                    try {
                        JSONObject j = new JSONObject(qos_data);
                        String filename_get = "/" + j.optString("fileloc");
                        File root = SignageApplication.get_external_path();
                        File local_file = new File(root, "uploads" + filename_get);
                        if (local_file.exists()) {
                            plugginManager.get_qos_image(local_file, j);
                        }
                    } catch (JSONException e) {
                    }
                }
                break;

            case 4000:
                // One plug-in record. The plug-in's cmdid picks the handling: 400 local videos,
                // 167 specialists, 500 local images, anything else a generic file download.
                if (msg.arg1 == 0) {
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    if (actobj != null) {
                        JSONObject JsonSync = (JSONObject) actobj.obj;
                        Log.d("onceServiceCore", "timer: refresh: plugin_sync: arg:" + msg.arg2 + " " + actobj.actifPluggin.keyid + ":" + JsonSync.toString() + " cmdid:" + actobj.actifPluggin.cmdid + " " + actobj.actifPluggin.line1_field);

                        switch (actobj.actifPluggin.cmdid) {
                            case 400: {
                                // Each video record is kept under local_video_content_<venueid>,
                                // keyed by filename; onCreate's migration clears these same rows.
                                String key = "local_video_content_" + venueid;
                                String filename = JsonSync.optString("filename");
                                mOpenHelper.save_meta_data(key, filename, JsonSync.toString());

                                if (JsonSync.optString("astatus").equals("active")) {
                                    long size = JsonSync.optLong("size");
                                    File root = BravivexApplication.get_external_path();
                                    File local_file = new File(root, "uploads" + filename);
                                    // Files are only written or deleted when their canonical path
                                    // lies inside uploads. A path outside is logged and skipped.
                                    boolean inUploads = isInUploadsFolder(root, local_file);

                                    // A record flagged file_error deletes the local copy first, so
                                    // the missing-file branch below downloads it again in the same
                                    // pass.
                                    if (JsonSync.has("file_error") && JsonSync.optInt("file_error") == 1) {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: file_error:" + local_file.getAbsolutePath());
                                        if (inUploads && local_file.exists()) local_file.delete();
                                    }

                                    if (!inUploads) {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: outside uploads:" + local_file.getAbsolutePath());
                                    } else if (!local_file.exists()) {
                                        String local_path = "http://" + SignageApplication.serverIpAddress + filename;
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: local_path:" + local_path + " size:" + size);
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: fileAsync.loading:" + FileAsync.bloading + " local_path:" + local_path);
                                        plugginManager.fileAsync.do_svr_action("video_sync", filename, SignageApplication.serverIpAddress, filename, venueid, "", true, 400, size);
                                    } else {
                                        Log.d("onceServiceCore", "timer: sync_data: video_sync: active file exist:" + local_file.getAbsolutePath() + " size:" + size);
                                    }
                                } else {
                                    File root = BravivexApplication.get_external_path();
                                    File local_file = new File(root, "uploads" + filename);
                                    Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: inactive file exist4:" + local_file.getAbsolutePath());
                                    if (isInUploadsFolder(root, local_file) && local_file.exists()) local_file.delete();
                                }
                                // The plug-in's sync point is saved as
                                // last_sync/<keyid>_sync_<venueid> only when its line1_field is
                                // update_time.
                                if (actobj.actifPluggin.line1_field.equals("update_time") && JsonSync.has("last_sync")) {
                                    mOpenHelper.save_meta_data("last_sync", actobj.actifPluggin.keyid + "_sync_" + venueid, JsonSync.optString("last_sync"));
                                }
                                break;
                            }

                            // Same upsert as case 167, but the sync field comes from the plug-in
                            // definition and the sync date is saved with every record.
                            case 167: {
                                mLastTime = System.currentTimeMillis();
                                if (JsonSync != null) {
                                    Log.d("timer", JsonSync.toString());
                                    total_specialist++;
                                    _mutex.lock();
                                    SQLiteDatabase db = mOpenHelper.getWritableDB();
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
                                // Local image records are upserted into events without package or
                                // promote. The lock is released before any file is touched.
                                String filename_get = JsonSync.optString("fileloc");
                                String last_sync = JsonSync.optString("last_sync");
                                String event_id = JsonSync.optString("eventid");
                                String event_status = JsonSync.optString("event_status");
                                long size = JsonSync.optLong("size");
                                Log.d("onceServiceCore", "timer: refresh: " + "sync_image:" + filename_get + " last_sync:" + last_sync + " event_status:" + event_status + " size:" + size + " eventid:" + event_id);

                                _mutex.lock();
                                SQLiteDatabase db = mOpenHelper.getWritableDB();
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
                                _mutex.unlock();

                                // Active images with content enabled are fetched from the queue
                                // server when missing. Any other state deletes the local file,
                                // again only inside uploads.
                                if (((event_status.equals("active") || event_status.equals("ACTIVE")) && disable_content == false) && disable_video_content == false) {
                                    File root = BravivexApplication.get_external_path();
                                    File local_file = new File(root, "uploads" + filename_get);
                                    if (isInUploadsFolder(root, local_file) && local_file.exists() == false) {
                                        plugginManager.fileAsync.do_svr_action("sync_image", event_id, SignageApplication.serverIpAddress, filename_get, this.venueid + "_local_image", "", true, 500, size);
                                    }
                                } else {
                                    File root = BravivexApplication.get_external_path();
                                    File local_file = new File(root, "uploads" + filename_get);
                                    Log.d("onceServiceCore", "timer: sync_data: video_sync: delete: inactive file exist3:" + local_file.getAbsolutePath());
                                    if (isInUploadsFolder(root, local_file) && local_file.exists()) local_file.delete();
                                }

                                if (actobj.actifPluggin.line1_field.equals("last_sync") && JsonSync.has("last_sync")) {
                                    mOpenHelper.save_meta_data("last_sync", actobj.actifPluggin.keyid + "_sync_" + venueid, JsonSync.optString("last_sync"));
                                }
                                break;
                            }

                            default:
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
                    // End of a plug-in batch with the whole array. For cmdid 350 the first item's
                    // MessageDesc becomes the profile's scroll_text. Other plug-ins, apart from
                    // 167, store the array as pluggin/<keyid>.
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    JSONArray JsonMsgArray = (JSONArray) actobj.obj;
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
                    // Plug-in completion. Specialists that stored rows while nothing loads trigger
                    // a fresh ChkServer fetch of local data; other plug-ins advance through
                    // processWhenDone. 400 and 500 only mark query_done, which lets TimerTick
                    // start the next sync.
                    ActifReferenceObject actobj = (ActifReferenceObject) msg.obj;
                    int cmdid = actobj.actifPluggin.cmdid;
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
     * True only when f's canonical path lies strictly below root/uploads. Canonicalizing resolves
     * ".." first, so "uploads/../x" gives false; the uploads folder itself also gives false, and
     * so does any IOException.
     */
    private static boolean isInUploadsFolder(File root, File f) {
        try {
            String base = new File(root, "uploads").getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores one background setting and queues its files. The key is <solat>_<setting>, or just
     * the setting when solat_name is empty: "backgnd" with "Zohor" reads Zohor_backgnd_params,
     * Zohor_backgnd_fileloc and right_mode_Zohor_backgnd. Missing params save "" and a missing
     * right_mode saves "0".
     */
    void get_solat_file(JSONObject object, String setting_name, String solat_name) {
        String none_name = setting_name;
        setting_name = solat_name + "_" + setting_name;
        if (solat_name.length() == 0) {
            setting_name = none_name;
        }
        String solat_params = setting_name + "_params";
        Log.d("onceServiceCore", "get_solat_file: key:" + setting_name + "_params");
        if (object.has(solat_params)) {
            String backgnd_params = object.optString(solat_params);
            Log.d("onceServiceCore", "get_solat_file: backgnd_params:" + setting_name + "_params:" + backgnd_params);
            // The params value is a PHP-serialized list. Each image entry is queued. An entry's
            // nested images list is queued the same way, so both levels reach the download queue.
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
                                // filetime is read only together with filesize. Both default to
                                // "0", which keeps Long.parseLong valid, and filetime seconds
                                // become milliseconds by the * 1000.
                                if (backgnd_array.getArray(i).containsKey("filetime")) filetime = backgnd_array.getArray(i).getString("filetime");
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
                                        if (custom_bar_array.getArray(j).containsKey("filetime")) filetime = custom_bar_array.getArray(j).getString("filetime");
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

        // With a filesize the main file's download gets size and time for comparison; without it
        // the shorter form is used.
        if (object.has(setting_name + "_filesize")) {
            String filesize = object.optString(setting_name + "_filesize");
            String filetime = object.optString(setting_name + "_filetime", "0");
            Log.d("onceServiceCore", "get_solat_file: fileloc:" + fileloc + " filetime:" + filetime + " filesize:" + filesize);
            plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + ": solat_param", setting_name, object.optString(setting_name), fileloc, venueid + "_solat", "2017-01-01", false, 0, Long.parseLong(filesize), Long.parseLong(filetime) * 1000);
        } else {
            plugginManager.fileAsync.do_svr_action("onceServiceCore: " + "get_solat_file" + ": solat_param", setting_name, object.optString(setting_name), fileloc, venueid + "_solat", "2017-01-01", false);
        }
    }

    /**
     * The general settings are stored first, then the prayer-specific ones. They write different
     * keys, so a Zohor reply with both backgnd and Zohor_backgnd keeps both.
     */
    void get_solat_files(JSONObject object, String solat_name) {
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
        if (object.has(solat_name + "_backgnd"))
            get_solat_file(object, "backgnd", solat_name);
        if (object.has(solat_name + "_prior_solat"))
            get_solat_file(object, "prior_solat", solat_name);
        if (object.has(solat_name + "_during_azan"))
            get_solat_file(object, "during_azan", solat_name);
        if (object.has(solat_name + "_iqamah"))
            get_solat_file(object, "iqamah", solat_name);
        if (object.has(solat_name + "_solat"))
            get_solat_file(object, "solat", solat_name);
        if (object.has(solat_name + "_isolat"))
            get_solat_file(object, "isolat", solat_name);
    }

    /**
     * Sends each bound client two messages: what 3 with arg1 set to value, and what 4 with a
     * bundle string "ab<value>cd". The loop runs back to front so removing a dead client does not
     * shift the indices still to visit.
     */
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


    /**
     * Sends a bare message with only what set to every bound client, dropping clients whose send
     * fails; it runs back to front for the same reason.
     */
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


    /**
     * Central sink for parsed records from every ListenClientThread. Text prefixes trigger local
     * actions: refresh or user status, printing, server time, device commands, QOS refresh,
     * service buttons and call queueing. Every record except a queued Mode 1 /call is then copied
     * to each bound client with message_type as its what.
     */
    public void sendAMessage(Chattext cht,
                             int message_type) {
        // set when a queued call was taken over here and must not be forwarded to the clients
        boolean handled = false;
        // Any record counts as activity and resets the listen thread's counter.
        setCounter(0);

        // /extrainfo needs at least 12 characters and applies only in queue display or local-login
        // mode. Room selects the meaning, and the payload starts at index 11, after the command
        // and one separator: "/extrainfo busy" gives "busy".
        if (cht.Text.length() >= 12) {
            if ((queue_display_mode || SignageApplication.get_enable_local_login()) &&
                    cht.Text.substring(0, 10).equals("/extrainfo")) {
                if (cht.Room.equals("refresh_pluggin_now")) {
                    refresh_pluggin_now = true;
                    refresh_keyid = cht.Text.substring(11);
                    Log.d("onceServiceCore", "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
                }
                // Availability is saved per sender and mirrored into SignageApplication's status.
                // last_time_changed moves only when the value differs, and an unknown sender gets
                // a new status entry.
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
            // Ticket images go to the USB printer first. A negative status sends the bytes to the
            // Printer class instead. Any Throwable is logged so a print failure cannot end the
            // record handling.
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
                    Log.e("print", String.valueOf(e.getMessage()));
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
            // Room carries the server time offset in seconds and To the department name. The
            // department is saved, and the offset is broadcast as update 124.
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
            // The payload is a JSON command, decoded with the platform charset and delivered back
            // to this service through startService. defaultStartCommamd then applies its id and
            // meta_value like any setting change.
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
            // The sender, room and recipient become the QOS id, display group and service id, and
            // a refresh follows when QOS mode is on.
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
            // The QOS id changes only when the record's group matches this display's group.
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
                    JSONObject button = new JSONObject();
                    try {
                        button.put("Service", cht.Room);
                        button.put("Title", cht.To);
                        button.put("Mode", cht.Fromid);

                        String alias = "";
                        String alias_num = "";
                        // With Status 1 the second and third space-separated words of Text become
                        // the alias and alias number: "/service_button A 100" gives Alias "A" and
                        // Alias_Num "100".
                        if (cht.Status == 1) {
                            StringTokenizer st = new StringTokenizer(cht.Text); //separated by blank
                            if (st.hasMoreElements()) {
                                st.nextElement(); // skip the command word
                                if (st.hasMoreElements()) {
                                    alias = (String) st.nextElement();
                                    if (st.hasMoreElements()) alias_num = (String) st.nextElement();
                                }
                            }
                        }
                        button.put("Alias", alias);
                        button.put("Alias_Num", alias_num);
                        jsonArray.put(button);
                        Log.d("Alias", button.toString());

                        Intent updateIntent = new Intent("SERVICE_UPDATE").putExtra("update_type", 125);
                        updateIntent.putExtra("jarray", jsonArray.toString());
                        sendBroadcast(updateIntent);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        if (cht.Text.length() >= 5) {
            // Queue mode only, with a payload. A Mode 1 record is queued for TimerTick with its
            // arrival time and marked handled, so it is not forwarded. Other modes are forwarded
            // unchanged.
            if (queue_display_mode && cht.Text.substring(0, 5).equals("/call") && cht.Size > 0) {
                byte[] data = cht.ByteArray.toByteArray();
                try {
                    String mjson = new String(data, "UTF-8");
                    Log.d("onceServiceCore", "playsound:" + mjson);
                    if (cht.Mode == 1) {
                        MixedArray call_record = Pherialize.unserialize(mjson).toArray();
                        if (call_record != null) {
                            _mutex.lock();
                            call_record.put("time_start", System.currentTimeMillis());
                            call_list.add(call_record);
                            Log.d("onceServiceCore", "playsound: queue_num:" + call_record.getArray(0).getInt("queue_num"));
                            _mutex.unlock();
                        }
                        handled = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!handled) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    // Each client receives its own Chattext copy with a copy of the payload bytes.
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

    /**
     * Static and synchronized so two stops cannot interleave. Setting exit_thread and waking
     * readSelector makes a blocked select return and the read loop end. Clearing cThread lets
     * startThread start this object again. Without a readSelector only exit_thread is set.
     */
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

    /**
     * One-shot registration using command 450, the terminal id and, when set, the QOS user id.
     * init makes the first reply with Status 1 set DisplayID and TerminalID and start forwarding
     * the pushed records.
     */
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

    /**
     * Replaces the listen thread with a command-101 connection that carries the app version. The
     * old thread is stopped first, so only one listen socket stays in use.
     */
    public void ContinueLogin() {
        last_time_invoked = System.currentTimeMillis();
        stopThread(SignageApplication.ListenThread);
        SignageApplication.ListenThread = new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id = 101;
        SignageApplication.ListenThread.LocalCht.Mode = 0;
        SignageApplication.ListenThread.LocalCht.Text = "/version " + getAppVersionName();
        SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread = true;
        SignageApplication.ListenThread.process_id = SET_LISTEN_CLIENT;
        SignageApplication.ListenThread.listen_block = SignageApplication.listen_block;
        SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }

    /**
     * Fails with a RuntimeException if the package manager cannot find this app's own package.
     */
    private String getAppVersionName() { //gets the version of the app.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the display terminal on a new one-shot connection after stopping the listen
     * thread. To carries the device id and Room the local time in seconds. With a zone offset of
     * 28,800,000 ms, 28,800 seconds are added to the UTC seconds.
     */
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
        long offset = tz.getOffset(now.getTime());
        RegisterThread.LocalCht.Room = String.format("%d", (System.currentTimeMillis() / 1000) + offset / 1000);
        RegisterThread.init = true;
        RegisterThread.IPAddress = SignageApplication.serverIpAddress;
        RegisterThread.process_id = REGISTER_DISPLAY_TERMINAL;
        Thread RegisterActor = new Thread(RegisterThread);
        RegisterThread.ThreadID = RegisterActor.getId();
        RegisterActor.start();
    }


    /**
     * Synchronized, and starts a thread only when none is attached, so a second call on the same
     * object does nothing.
     */
    public synchronized void startThread(ListenClientThread runthread) {
        if (runthread.cThread == null) {
            runthread.cThread = new Thread(runthread);
            runthread.ThreadID = runthread.cThread.getId();
            runthread.cThread.start();
        }
    }

    /**
     * Replaces the listen thread with a command-102 connection. SignageApplication.reconnect is
     * set after the constructor, which clears it. run() then skips SET_START_CONNECT and
     * ProcessInitialization skips SET_CONNECT_DONE.
     */
    private void Reconnect() {
        last_time_invoked	= System.currentTimeMillis();

        if(SignageApplication.ListenThread!=null){
            stopThread(SignageApplication.ListenThread);
        }

        SignageApplication.ListenThread		= new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id	= 102;
        SignageApplication.ListenThread.LocalCht.Text		= "/version 1.0.0.0";
        SignageApplication.ListenThread.LocalCht.Fromid		= SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread=true;
        SignageApplication.reconnect=true;
        SignageApplication.ListenThread.listen_block=false;
        SignageApplication.ListenThread.IPAddress=SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }
    // reverses the order of the byte pairs in a hex string
    public static String reverseHex(String hexvar) {
        // Works from the end in steps of two characters: "0a1b2c" becomes "2c1b0a". The length
        // must be even; CheckAlive pads its value to 16.
        int i = hexvar.length();
        String item="";
        while(i>0) {
            int end=i-2;

            item+=hexvar.substring(end,i);
            i=i-2;
        }
        return item;

    }

    /**
     * Returns the raw IEEE bits in hex without leading zeros: 1.0 gives "3ff0000000000000", while
     * 0.0 gives "0".
     */
    private String getDoubleAsHexString(double v) {
        return Long.toHexString(Double.doubleToRawLongBits(v));
    }

    // sends prevtime as whole part, fractional part and byte-reversed raw double bits
    private void CheckAlive()
    {
        // Sends /alive with the byte-reversed bits on a separate one-shot connection. check_alive
        // is set after the ListenClientThread constructor, which clears it, so the flag survives
        // until a listen-socket read clears it.
        if(SignageApplication.ListenThread!=null) {
            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            long whole_part = (long) prevtime;

            // The fraction is scaled by 10^12: prevtime 2.5 gives whole part 2 and fraction
            // 500,000,000,000.
            long fraction_part = (long) ((prevtime - whole_part) * 1000000000000L);

            String hex = getDoubleAsHexString(prevtime);
            if(hex.length()==15){
                hex="0"+hex;
            }
            if(hex.length()==0){
                hex="0000000000000000";
            }
            // Zero has a one-digit hex form, so it is widened to sixteen zeros to match the other
            // cases.
            if(hex.equals("0")){
                hex="0000000000000000";
            }
            String reversed_hex= reverseHex(hex);
            Log.d("onceServiceCore", "check_alive: alive prevtime:" +prevtime+"val2:"+ fraction_part+" hex:"+hex+" s3:"+reversed_hex);
            ListenClientThread lct = new ListenClientThread();
            lct.TAG = "check_alive";
            lct.LocalCht.command_id = 450;

            lct.LocalCht.Text = "/alive " + reversed_hex;

            lct.LocalCht.Fromid = SignageApplication.UserID;
            lct.LocalCht.To = Long.toString(whole_part);
            lct.LocalCht.Room = Long.toString(fraction_part);
            lct.bcommand = true;
            lct.encode_fromid=true;
            SignageApplication.check_alive=true;
            SignageApplication.ListenThread.iAlive = 0;
            lct.IPAddress=SignageApplication.serverIpAddress;
            lct.process_id=CHECK_ALIVE;
            Thread thread = new Thread(lct);
            lct.ThreadID = thread.getId();
            thread.start();
        }

    }
    //encode md5 from string
    public static String getMd5Hash(String pass){
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
            String hash = new BigInteger(1, m.digest(pass.getBytes())).toString(16);
            // BigInteger drops leading zeros, so the loop restores all 32 hex digits. The method
            // returns null when MD5 is unavailable.
            while (hash.length()<32) {
                hash = "0"+hash; // pad the display value
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e("error","MD5:"+e.getMessage());
        }
        return null;
    }

    //submit a login request
    public void Login(){
        last_time_invoked=System.currentTimeMillis();

        ListenClientThread lct		= new ListenClientThread();
        lct.LocalCht.command_id		= 5;
        lct.LocalCht.Text			= getMd5Hash(SignageApplication.Password);
        lct.LocalCht.Fromid			= SignageApplication.UserID;
        lct.bcommand=true;
        lct.IPAddress=SignageApplication.serverIpAddress;
        lct.process_id=LOGIN_START;
        Thread thread = new Thread(lct);
        lct.ThreadID=thread.getId();
        thread.start();
    }

    /**
     * Applies a command delivered by intent. Nothing happens without a json extra. meta_key falls
     * back to the JSON's own value. The id picks the action: ticket or rating commands, phone
     * verification, downloads, server address or login changes, profile flags, or a plain
     * SERVICE_UPDATE forward. The service is always restarted as sticky.
     */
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
                        // A ticket request, with the phone number added when present. The media
                        // value travels as the room.
                        String phone = jsonObject.optString("phone");
                        String media = jsonObject.optString("meta_value");
                        if (print_ticket_http) {
                            ChkServer chkServer = new ChkServer(this, "https://www.signage-service.example/", "apps");
                            chkServer.thread_safe = true;
                            chkServer.TAG = "sync_data";

                            chkServer.gen_new_qticket(media, phone);
                        } else {
                            if (phone.length() > 0) {
                                ExecuteQuery(SET_GENQUEUE, "/queuemgnt " + phone, SignageApplication.QOSUserID, SignageApplication.UserID, media, 57, 105);
                            } else {
                                ExecuteQuery(SET_GENQUEUE, "/queuemgnt", SignageApplication.QOSUserID, SignageApplication.UserID, media, 57, 105);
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
                        // The real queue number is preferred when present. rate1 to rate5 map to 5
                        // down to 1, and doubles are joined as text: rate2 with total_rate 10
                        // sends "/queuemgnt *4.0/10.0 <number>".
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
                        ExecuteQuery(SET_GENQUEUE, "/queuemgnt *" + md + " " + active_queue_num, plugginManager.qosid, plugginManager.qosid, plugginManager.QOSServiceID, 57, 105);
                        break;
                    case 7000:
                        registerSMSCommand(jsonObject.optString("meta_value"));
                        break;
                    case 5000:
                        registerPatientAppoinment(jsonObject.optString("meta_value"));
                        break;
                    // These four updates are broadcast and then also written into the stored
                    // profile under meta_key.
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
                        // 3085 refreshes the hijri calendar or applies a new option_setting. 3031
                        // and 3042 change only the in-memory flags. 3070 stores potrait_mode as a
                        // boolean. The rest store meta_value under meta_key in the profile.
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
                        // Download type 1. An id in the serialized value sends an empty venue;
                        // otherwise this venue is used. A language value is saved to preferences
                        // first. From Android O on, the download must start as a foreground
                        // service.
                        Intent queue_request = new Intent(this, DownloadService.class);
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
                        Intent download_intent = new Intent(this, DownloadService.class);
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
                        // A new login id replaces all three ids, is saved to the client rows, and
                        // is copied into the profile.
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
                        // A leading "/" is dropped for the address used in memory, while the value
                        // is saved as received.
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

                        // The imsak flag is stored per venue, or under the literal key "venueid"
                        // when no venue is known yet.
                        mOpenHelper.save_meta_data(venueid.length() > 0 ? venueid : "venueid", "imsak_enable", meta_value);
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
                        long refresh_freq = System.currentTimeMillis() - last_hadith_refresh;
                        if (refresh_freq > 2 * 3600 * 1000) {
                            refreshHadith refresh = new refreshHadith();
                            refresh.execute();
                        }
                        break;
                    case 3001:
                        mOpenHelper.save_meta_data(venueid.length() > 0 ? venueid : "venueid", "dhuha_enable", meta_value);
                        Intent dhuha_intent = new Intent("SERVICE_UPDATE");
                        dhuha_intent.putExtra("update_type", type);
                        if (meta_value.equals("1")) {
                            dhuha_intent.putExtra("enable", true);
                        } else {
                            dhuha_intent.putExtra("enable", false);
                        }
                        sendBroadcast(dhuha_intent);
                        break;
                    // Any other id is broadcast with an enable flag that is true only for "1".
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

    /**
     * One-shot on port 4086 instead of the default TcpPort. The room number travels in Text, the
     * message in Room, and the sender id after the Base64 user id.
     */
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

    /**
     * The appointment text travels as the qnumber payload, which the request sends as SZ and BF
     * lines and then clears.
     */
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

	/**
	 * Starts a one-shot command thread with the given fields. encode_fromid puts the Base64 user
	 * id in front of fromid. Replies arrive in sendAMessage with process_id as their type.
	 */
	public void ExecuteQuery(int process_id,String command,String to,String fromid ,String room,int mode,int status) {
		ListenClientThread c;
		c =new ListenClientThread();
		c.LocalCht.command_id=450;
		c.LocalCht.Text=command;
		c.LocalCht.Status=status;
		c.LocalCht.Mode=mode;
		c.encode_fromid=true;
		c.LocalCht.Fromid=fromid;
		c.LocalCht.To=to;
		c.LocalCht.Room=room;
		c.IPAddress=SignageApplication.serverIpAddress;
		c.bcommand=true;
		c.process_id=process_id;
		Thread cThread = new Thread(c);
		{
			c.ThreadID= cThread.getId();
		    cThread.start();
		}
	}
	private void verifyPhone(String to,String room) {
		ListenClientThread c;
		c   =new ListenClientThread();
		c.LocalCht.command_id=450;
		c.LocalCht.Text="/verifyphone";
		c.LocalCht.Fromid=SignageApplication.UserID;
		c.LocalCht.To=to;
		c.LocalCht.Room=room;
		c.bcommand=true;
		c.encode_fromid=true;
		c.IPAddress=SignageApplication.serverIpAddress;
	
		c.TcpPort=4086;
		Thread cThread = new Thread(c);
		{
			c.ThreadID= cThread.getId();
			cThread.start();
		}
	}
	
    /**
     * Synchronized on the service. 0 resets the listen thread's counter and any other value adds
     * to it. Nothing changes while there is no listen thread.
     */
    public synchronized void setCounter(int iCount){
    	if (SignageApplication.ListenThread!=null) {
    		if (iCount==0)
    			SignageApplication.ListenThread.iCount=iCount;
    		else
    			SignageApplication.ListenThread.iCount=SignageApplication.ListenThread.iCount+iCount;
    	}
    }
    
	/**
	 * One TCP exchange with the queue server, configured through its fields before start. A listen
	 * thread connects without blocking through two selectors and keeps reading pushed records
	 * until it is stopped or fails. Any other instance connects with a 5-second timeout, sends one
	 * request, reads the reply and closes. Requests are TX, CD, FR, TO, ST, MD, RM, SZ and BF
	 * lines ending with ".\r\n..\r\n". Replies end each record with "\r\n.\r\n" and each batch
	 * with "\r\n..\r\n".
	 */
	public class ListenClientThread implements Runnable {
		private SocketChannel sChannel;
		private CharsetDecoder asciiDecoder;
		private ByteBuffer readBuffer;
		private ByteBuffer writeBuffer;
		/**
		 * Public so that stopThread can wake a thread blocked in select.
		 */
		public Selector readSelector = null;
		public Selector connectSelector = null;
		/**
		 * Set by startThread and cleared by stopThread. Threads started directly through new
		 * Thread leave it null.
		 */
		Thread cThread = null;
		public int TcpPort = 0;
		private boolean listen_init=false;
		/**
		 * Reset on every read and by setCounter(0).
		 */
		public int iCount = 0;
		public int iAlive = 0;
		private final static int BUFFER_SIZE = 4096;
		/**
		 * Pause in milliseconds between partial socket writes.
		 */
		private final static long CHANNEL_WRITE_SLEEP = 10;
		public long ThreadID;
		public String TAG = "CALLBUTTON";
		/**
		 * Marks a registration exchange: the first reply record with Status 1 sets proceed and the
		 * display ids.
		 */
		public boolean init;
		/**
		 * Value of SignageApplication.connected when run() started, before a listen thread clears
		 * it.
		 */
		boolean original_connected = false;
		/**
		 * When true, FR lines start with the Base64 of SignageApplication.UserID, and replies with
		 * Status above 0 go through FilterCommand.
		 */
		boolean encode_fromid=false;
		private boolean proceed;
		/**
		 * Whether sendAMessage has been called with process_id. run() makes sure it happens once
		 * per exchange, even for an empty reply.
		 */
		boolean ret_process_id=false;
		/**
		 * When true, each parsed reply record is delivered to sendAMessage.
		 */
		public boolean bcommand;
		public boolean listen_block;
		int CountChatItem = 0;
		public boolean listen_thread = false;
		public Chattext LocalCht;
		public String IPAddress;
		public int process_id;
		/**
		 * When true, the read loop ends, and run() then turns off connected, auto_login and the
		 * app timer.
		 */
		public boolean sameidconnected;
		public boolean error_read;
		private int iCountEOF;
		public boolean exit_thread;
		
		/**
		 * Creating any instance, even the one-shot ones, clears SignageApplication.reconnect and
		 * check_alive. Callers that need those flags set them after construction.
		 */
		public ListenClientThread() {
			TcpPort = SignageApplication.TcpPort;
			iCount = 0;
			iAlive = 0;
			init = false;
			proceed=false;
			bcommand=false;
			listen_block = false;
			SignageApplication.reconnect=false;
			LocalCht= new Chattext("");
			IPAddress = "";
			process_id=0;
			SignageApplication.check_alive=false;
			sameidconnected=false;
			error_read=false;
			iCountEOF=0;
			exit_thread=false;
			
		}

		/**
		 * Reads one Java-serialized object from the bytes; a missing class or an I/O error gives
		 * null.
		 */
		public Object deserializeObject(byte[] b) {
			try {
				ObjectInputStream in = new ObjectInputStream(
						new ByteArrayInputStream(b));
				Object object = in.readObject();
				in.close();

				return object;
			} catch (ClassNotFoundException cnfe) {
				Log.e(TAG, "class not found error", cnfe);

				return null;
			} catch (IOException ioe) {
				Log.e(TAG, "io error", ioe);
				return null;
			}
		}

		/**
		 * Writes o with Java serialization; an I/O error gives null.
		 */
		public byte[] serializeObject(Object o) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutput out = null;

				out = new ObjectOutputStream(bos);
				out.writeObject(o);
				out.close();

				// Get the bytes of the serialized object
				byte[] buf = bos.toByteArray();
				return buf;
			} catch (IOException ioe) {
				Log.e(TAG, "error", ioe);

				return null;
			}
		}
		/**
		 * Reset of iCount applies only when proceed is false. The record is delivered with its own
		 * command_id as message type.
		 */
		public void FilterCommand(Chattext LastCht,boolean proceed) {
			if (!proceed)
			iCount=0;
			OnceServiceCore.this.sendAMessage(LastCht,LastCht.command_id);
	
		}
		private void sendMessage(SocketChannel sChannel, String message) {
			   // use the ByteBuffer to send a message
			   prepWriteBuffer(message);
		
			   channelWrite(sChannel, writeBuffer);
			}
			/**
			 * write may send only part of the buffer, so the loop repeats, pausing 10 ms, until
			 * every remaining byte is out. Any exception ends the loop silently. The rewind lets
			 * the same buffer be sent again.
			 */
			private void channelWrite(SocketChannel sChannel, ByteBuffer writeBuffer) {
			   long nbytes = 0;
			   long toWrite = writeBuffer.remaining();
			   // loop on the channel.write() call since it will not necessarily
			   // write all bytes in one shot
			   while (nbytes != toWrite) {
			      try {
			    	  nbytes += sChannel.write(writeBuffer);
			       
			    	  try {
			            Thread.sleep(CHANNEL_WRITE_SLEEP);
			          } 
			          catch (InterruptedException e) {
			          }
			      } catch (Exception e) {
			    	  break;
			    	  
			      }
			   }
			   // get ready for another write if needed
			   writeBuffer.rewind();
			}
			
			/**
			 * The message bytes, in the platform charset, must fit the 4,096-byte buffer allocated
			 * in run(); a longer message overflows it.
			 */
			private void prepWriteBuffer(String message) {
			   writeBuffer.clear();
			   writeBuffer.put(message.getBytes());
			   writeBuffer.flip();
			}
			/**
			 * Returns 1 to keep listening and 0 when the connection failed or closed.
			 */
			public int processSelectionKey(SelectionKey selKey)
					throws IOException {
				// Since each SelectionKey can be either in a connectable, or readable,
				// state, we need to handle them accordingly.
				if (selKey.isValid() && selKey.isConnectable()) {
					// Get channel with connection request
					SocketChannel sChannel = (SocketChannel) selKey.channel();
					// A false result, which a non-blocking connect can give before it finishes, is
					// treated as failure. Clients are told, and the key is cancelled.
					boolean success = sChannel.finishConnect();
					if (!success) {
					
						// An error occurred; print out a message
						selKey.cancel();
						
						SignageApplication.connecting=false;
						Log.d(TAG, "CONNECTION FAILED!");
						// send a failure message
						for (int i = mClients.size() - 1; i >= 0; i--) {
							try {
								Message msg = new Message();
								msg.what = SET_CONNECT_FAILED;
								mClients.get(i).send(msg);
							} catch (RemoteException e) {
								// The client in list is dead. Remove it from list,
								mClients.remove(i);
							}
						}
						return 0;
					}
					selKey.cancel();
				
					Log.d(TAG, "CONNECTED!");

					// On success the connect key is cancelled and the opening request is sent.
					ProcessInitialization(sChannel);
					return 1;
				} else if (selKey.isValid() && selKey.isReadable()) {
					// Get channel with waiting data
					SocketChannel sChannel = (SocketChannel) selKey.channel();
					// For a listen thread, read interest is removed while this read runs and
					// restored afterwards. Data on the shared listen socket counts as activity and
					// clears the pending alive check.
					if (listen_thread) {
						Log.d(TAG, "deregister SelectionKey.OP_READ");
						selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);
						if (sChannel==SignageApplication.listenSocket) {
							last_time_invoked=System.currentTimeMillis();
							SignageApplication.check_alive=false;
					   		Log.d(TAG, "listen socket invoked!:"+this);
						}
					}
					// Clear the read buffer prior to reading the incoming data.
					readBuffer.clear();
					StringBuffer cb = new StringBuffer();
					Chattext newCht = new Chattext("");
					// Reads until a batch marker arrives or the stream ends. An end of stream with
					// nothing buffered stops at once; with text buffered, that text is still
					// parsed. Any read resets both counters.
					while (true) {
						int nread;
						// Read chat text from the channel.
						nread=sChannel.read(readBuffer);
						
						// If a read was detected, it means the connection is
						// still alive, otherwise initiate a close operation.
						if (nread == -1) {
							iCountEOF++;
							if (cb.length() == 0) {
								break;
							}
						}
						iCountEOF=0;
						iCount = 0;

						// Flip the read buffer to make it ready for reading
						readBuffer.flip();
						// Decode the message being read from the channel
						cb.append(asciiDecoder.decode(readBuffer).toString());
						// Handle if the message doesn't end with a newline
						String message = cb.toString();
						while (true) {
							// Each complete record goes to FilterCommand. Deleting boundary + 3
							// removes the record and "\r\n." but keeps "\r\n": "A\r\n.\r\n..\r\n"
							// leaves "\r\n..\r\n", which is the batch marker tested below.
							int boundary = message.indexOf("\r\n.\r\n");
							if (boundary >= 0) {
								// If a full line is found, handle it and proceed
								message = message.substring(0, boundary + 5);
								newCht.Init(message);
								while (newCht.FillNext() == 1) {
									FilterCommand(newCht,false);
								}
								boundary += 3;
								cb.delete(0, boundary);
								message = cb.toString();
								continue;
							}
							break;
						} // End InnerWhile
					
						// Without the end-of-batch marker the loop keeps reading into a cleared
						// buffer, while cb keeps any partial record, until the end of stream.
						int find=message.indexOf("\r\n..\r\n");
						 if (find==-1) {
							if (nread == -1) break;
							readBuffer.clear();
							continue;
						 }
						 else {	
							 //Finish reading from the channel, break from the while loop...
							 Log.d(TAG,"!FOUND double dots listen!"+" cmdid="+String.valueOf(newCht.command_id));
							 // A batch is acknowledged with the same terminator, and clients hear
							 // SET_LISTEN_CLIENT after the first batch only.
							 sendMessage(sChannel,".\r\n..\r\n");
							 if (!listen_init) {
							  listen_init=true;
							  for (int i = mClients.size()-1; i >= 0; i--) {
								  
									try {
										Message msg = new Message();
										msg.what=SET_LISTEN_CLIENT;
										mClients.get(i).send(msg);
									} catch (RemoteException e) {
										// The client is dead.  Remove it from the list;
										// we are going through the list from back to front
										// so this is safe to do inside the loop.
										
										mClients.remove(i);
										
									}
								
								}
							 }
								
								break;
							  
						
						}
			}

	
					// Leftover text means a record is incomplete, so read interest is restored and
					// listening goes on.
					if (cb.length() > 0) {
						// We have received data, continue waiting...
						
						//re-register...
						if (listen_thread) {
							Log.d(TAG, "re-register SelectionKey.OP_READ:"+cb.length());
							selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);	
						}
						return 1;
					}
					// We won't proceed further if the connection is still
					// active, just return to the original for-loop
					if (sChannel.isConnected()) {
						
						// An end of stream with nothing buffered means the server closed. For the
						// shared listen socket, the device is marked not connected, an alive check
						// is marked pending and reconnect is set, and last_time_invoked is moved
						// back so that TimerTick rebuilds the connection about 2.5 s later.
						if (iCountEOF>=1) {
							 Log.d(TAG,"detect -1>=1");
							 selKey.cancel();
							if (sChannel==SignageApplication.listenSocket) {
								
								// Backdate the last activity so the alive check runs soon
								long t=System.currentTimeMillis();
								last_time_invoked=t-((time_to_check+wait_check)-2500);
								SignageApplication.check_alive=true;
								SignageApplication.connected=false;
								SignageApplication.disconnected=false;
								reconnect=true;
							}
							return 0;
						}
					 Log.d(TAG,"still connected ret=1");	
					if (listen_thread) {
						//re-register again...
						Log.d(TAG, "re-register SelectionKey.OP_READ:"+cb.length());
						selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
					
					}
					return 1;
				    }
					// A closed channel is handled in the same way.
					Log.d(TAG,"ret=0");
					selKey.cancel();
					if (sChannel==SignageApplication.listenSocket) {
						long t=System.currentTimeMillis();
						last_time_invoked=t-((time_to_check+wait_check)-2500);
						SignageApplication.check_alive=true;
						SignageApplication.connected=false;
						SignageApplication.disconnected=false;
						reconnect=true;
					}
					return 0;
				}
				return 1;
			}
			/**
			 * Connects and then reads until told to stop. While not connected it waits on
			 * connectSelector, whose handling finishes the connect and sends the request. It then
			 * blocks on readSelector, stopping on exit_thread, disconnect, read errors, a 0 or
			 * negative result, or sameidconnected. Any exception moves last_time_invoked back so
			 * that TimerTick reconnects soon.
			 */
			private void readIncomingMessages() {
				
				int ret = 1;
				try {
				
				boolean init=false;
				do {
					
					// Wait for an event on one of the registered channels
					try {
						while (!SignageApplication.connected) {
							if (!init) {
								// When connected was true at thread start, it is set back to true
								// here, which ends this connect loop without waiting on
								// connectSelector.
								if (original_connected) {
									SignageApplication.connected=true;
								}
								
								init = true;
							}
							// The select count is stored in SignageApplication.total_event, which
							// is separate from the service's own total_event.
							SignageApplication.total_event  = connectSelector.select();
							 if (SignageApplication.total_event  > 0) {
							// Iterate over the set of keys for which events are
							// available
							Iterator<SelectionKey> selectedKeys = connectSelector
									.selectedKeys().iterator();
							while (selectedKeys.hasNext()) {
								SelectionKey selKey = selectedKeys
										.next();
								selectedKeys.remove();
								try {
									ret = processSelectionKey(selKey);
									if (ret == 0) {
										Log.d(TAG, "cancel selKey.cancel");
										selKey.cancel();
									}
								} catch (IOException ie) {
									Log.d(TAG, "error:" + ie.getMessage());	//connection error
									selKey.cancel();
								}
							}
							Log.d(TAG, "while loop done");
							if (SignageApplication.disconnected) {
								Log.d(TAG, "DISCONNECTED0!");
								return;
							}
							 }
						}
				     		 // Blocks until data arrives or stopThread calls wakeup; exit_thread
				     		 // is checked right after.
				     		 SignageApplication.total_event  = readSelector.select();
					} catch (IOException ie) {
						Log.d(TAG, "wait for event error");	//connection error
						error_read=true;
						return;
					}
					
					if (exit_thread) {
						Log.d(TAG, "exit_thread!");
						return;
					}
					
					if (SignageApplication.disconnected) {
						Log.d(TAG, "DISCONNECTED1!");
						return;
					}
					
					if (error_read)
						return;
				
					// Iterate over the set of keys for which events are available
					Iterator<SelectionKey> selectedKeys = readSelector
							.selectedKeys().iterator();
					while (selectedKeys.hasNext()) {
						SelectionKey selKey = selectedKeys
								.next();
						selectedKeys.remove();
						try {
										ret=processSelectionKey(selKey);
				
						} catch (IOException ie) {
							Log.d(TAG,"read:"+ie.getMessage());
							selKey.cancel();
						}
					}
					if (ret==0) {
						Log.d(TAG,"RET=0");
						error_read=true;
						return;
					}
					
					
					if (ret<0) {
						Log.d(TAG,"RET="+String.valueOf(ret));
						error_read=true;
						return;
					}
					   
					if (SignageApplication.disconnected) {
						Log.d(TAG, "DISCONNECTED!");
						
						long t=System.currentTimeMillis();
						last_time_invoked=t-((time_to_check+wait_check)-2500);
						
						
						SignageApplication.connected=false;
						return;
					}
				
				} while (!sameidconnected && !error_read);
				} catch (Exception e) {
					Log.d(TAG,e.getMessage()+" LOOP BREAK!");
					long t=System.currentTimeMillis();
					last_time_invoked=t-((time_to_check+wait_check)-2500);
					error_read=true;
				}
			}
			/**
			 * Sends the opening request on a freshly connected channel. A listen thread then marks
			 * the device connected and tells clients SET_CONNECT_DONE unless this is a reconnect,
			 * and returns. Without listen_thread the reply is read and parsed here before the
			 * channel closes.
			 */
			public boolean ProcessInitialization (SocketChannel Sc)
					throws IOException {
				Log.d(TAG,"C: Connected:"+this.IPAddress);
				//Send Command First ( CD command Fixed NR )
				if (init) 
				SignageApplication.initializing =true;
				
				SignageApplication.disconnected=false;
				String message="";
				int find=0;
				if (this.LocalCht.Text.length()>0) {
					message = "TX " + this.LocalCht.Text + "\r\n";
				}
				message = message + "CD " + String.valueOf(this.LocalCht.command_id) + "\r\n";
				if (this.LocalCht.Fromid.length()>0)
				{
					if (encode_fromid) 
					message 	= message+ "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,
							SignageApplication.UserID.getBytes().length) + " " +this.LocalCht.Fromid + "\r\n";
					else	
					message = message + "FR " + this.LocalCht.Fromid + "\r\n";
				}
				else {
					if (encode_fromid)
					message 	= message+ "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,
							SignageApplication.UserID.getBytes().length) + " \r\n";
					
				}
				if (this.LocalCht.To.length()>0)
				message = message + "TO " + this.LocalCht.To + "\r\n";
				if (this.LocalCht.Status>0)
					message = message + "ST " + String.valueOf(this.LocalCht.Status) + "\r\n";
				if (this.LocalCht.Mode>0)
					message = message + "MD " + String.valueOf(this.LocalCht.Mode) + "\r\n";
				if (this.LocalCht.Room.length()>0)
				message = message + "RM " + this.LocalCht.Room + "\r\n";
				
				if (this.LocalCht.qnumber!=null) {
					int length=this.LocalCht.qnumber.length;
					message = message + "SZ " + String.valueOf(length) + "\r\n";
					find=0;
					// Send the payload in Base64 chunks of at most 60 bytes
					do {
						int n = Math.min(60,length-find);
						
						message = message + "BF " + Base64.encodeBytes(this.LocalCht.qnumber,find,n) + "\r\n";
							find=find+n;
					} while (find<length);
					this.LocalCht.qnumber=null;
				}
				
				
				message = message + ".\r\n..\r\n";
				Log.d(TAG, "SendMessage");
				sendMessage(Sc,message);
				
				
				if (listen_thread) {
				SignageApplication.connected = true;
				Log.d(TAG, "Listen to incoming...listen thread");
				if (!SignageApplication.reconnect)
				OnceServiceCore.this.sendEmptyMessage(SET_CONNECT_DONE);
				
				return true;
				}
				//Now get the response and check for FIFO
				readBuffer.clear();
				StringBuffer cb  = new StringBuffer();
				int ret=0;
				Ret:
				 while (Sc.read(readBuffer) != -1) {
						// Flip the read buffer to make it ready for reading
						readBuffer.flip();
						// Decode the message being read from the channel
						cb.append(asciiDecoder.decode(readBuffer).toString());
						// Handle if the message doesn't end with a newline
						String message1 = cb.toString();
						InnerWhile:
							while (true) {
								find = message1.indexOf("..\r\n");
								if (find==0) {
									find=find+4;
									cb.delete(0, find);
									break InnerWhile;
								}
								else
								find = message1.indexOf(".\r\n");
								if (find==0) {
									find=find+3;
									cb.delete(0, find);
									break InnerWhile;
								}
								find  = message1.indexOf("\r\n.\r\n");
								
							if (find >= 0) {
								// If a full line is found, handle it and proceed
								message1 = message1.substring(0, find + 5);
								final Chattext newCht = new Chattext(message1);
								if (newCht.FillNext()==1) {
							
									if (bcommand)
									OnceServiceCore.this.sendAMessage(newCht,process_id);
							
									//notify the caller..
									if (init && !proceed) {
										Log.d(TAG,"init=true "+message1);	
											if (newCht.Status==1) {
												proceed=true;
												SignageApplication.DisplayID=newCht.To;
												if (newCht.Text.length()>0)
												SignageApplication.TerminalID=newCht.Text;
												Log.d(TAG,"fromid="+newCht.Fromid);
												StringTokenizer st = new StringTokenizer(newCht.Fromid);
										        int tok=0;
										        while (st.hasMoreElements()) {
													String token = (String)st.nextElement();
											    	tok++;
											    	Log.d(TAG,"Token="+String.valueOf(tok)+" "+token);
													if (tok==2) {
														if (Integer.parseInt(token)>0) {
															SignageApplication.enabled_next=true;
									    				}
												    	else
												    		SignageApplication.enabled_next=false;
											    	}
											    	if (tok==3) {
											    		SignageApplication.access_right=Integer.parseInt(token);
											    	}
												}
												if (SignageApplication.enabled_next)
												Log.d("CB","FIFO Enabled!");
												else
												Log.d(TAG,"FIFO disabled!");
												OnceServiceCore.this.sendAMessage(newCht,AFTER_TERMINAL_REGISTER);
											}
										
											
									}
								
								}
								
						
								find += 3;
								cb.delete(0, find);
									message1 = cb.toString();
							if (proceed) {
								if (ret==0) {
								ret=1;
								break  InnerWhile;
							}
							}
								continue;
							}
								
							break;
						} // End InnerWhile
					
						find = message1.indexOf("\r\n..\r\n");
						if (find>=0) {
							cb.delete(0, find + 6);
							break Ret;
						}
						readBuffer.clear();

						
					}
				       
				 if (proceed) {
						//forward  all command to companion
							readBuffer.clear();
						
							while (Sc.read(readBuffer) != -1) {
						
								// Flip the read buffer to make it ready for reading
								readBuffer.flip();
						
								// Decode the message being read from the channel
								cb.append(asciiDecoder.decode(readBuffer).toString());
								// Handle if the message doesn't end with a newline
								String message1 = cb.toString();
						
								InnerWhile:
									while (true) {
										find = message1.indexOf("\r\n.\r\n");
										if (find >= 0) {
											// If a full line is found, handle it and proceed
											message1 = message1.substring(0, find + 5);
											final Chattext newCht = new Chattext(message1);
							
											while (newCht.FillNext()==1) {
												//forward always..
												FilterCommand(newCht,true);
											}
											find += 3;
											cb.delete(0, find);
											message1 = cb.toString();
											
										} 
										else
											break;
									
									} 
								
									
									int find1 = message1.indexOf("\r\n..\r\n");
									if (find1>=0) {
										break;
									}
						
								readBuffer.clear();
						
							} // while 

							
						sendMessage(Sc,".\r\n..\r\n");
						
						if (init)
						OnceServiceCore.this.sendEmptyMessage(SET_DONE_REGISTER_TERM);
				}
				
				if (listen_thread) {
								    		SignageApplication.connected = true;
								    		
											sendMessage(Sc,".\r\n..\r\n");
											Log.d(TAG, "Listen to incoming...listen thread");
											SignageApplication.ErrorString = "Connected!";
											OnceServiceCore.this.sendEmptyMessage(SET_READ_BLOCK_FAILED);
							} 
				else {
					if (init)
					OnceServiceCore.this.sendEmptyMessage(SET_CONNECT_DONE);

					sChannel.close();
					Log.d(TAG, "SOCKET CLOSE id="+String.valueOf(this.process_id));
				}
				
				return true;
				}
			
			
        /**
         * Prepares the thread, connects, and then either listens until stopped or runs one request
         * and reply. I/O failures are logged; any other exception also clears
         * SignageApplication.connected.
         */
        @Override
        public void run() {


            try {

                if (listen_thread) {

                    // Old selectors and the old listen socket are closed only when this same
                    // object runs again; a new object starts with none.
                    if (readSelector != null) {

                        readSelector.close();
                        readSelector = null;
                        SignageApplication.listenSocket.close();
                    }

                    if (null == readSelector)
                        readSelector = Selector.open();

                    if (connectSelector != null) {

                        connectSelector.close();
                        connectSelector = null;
                    }

                    if (null == connectSelector)
                        connectSelector = Selector.open();

                    if (SignageApplication.reconnect == false) {
                        sendEmptyMessage(SET_START_CONNECT);
                    }
                    SignageApplication.disconnected = false;
                }

                // Captured before connected is cleared below, so readIncomingMessages can restore
                // it.
                original_connected = SignageApplication.connected;
                writeBuffer = ByteBuffer.allocateDirect(4096);
                readBuffer = ByteBuffer.allocateDirect(4096);
                // The decoder reports invalid bytes instead of replacing them, so a non-ASCII
                // reply ends the exchange through the IOException handler.
                asciiDecoder = Charset.forName("US-ASCII").newDecoder();


                try {

                    // A leading "/" is removed, so "/host" connects to "host".
                    if (IPAddress.length() > 1) {
                        if (IPAddress.charAt(0) == '/') {
                            IPAddress = IPAddress.substring(1);
                        }
                    }

                    Log.d(TAG, "Connecting..." + IPAddress + " Thread=" + String.valueOf(ThreadID));

                    InetSocketAddress serverAddr = new InetSocketAddress(IPAddress, TcpPort);

                    sChannel = SocketChannel.open();

                    // The listen socket is published in SignageApplication, where
                    // processSelectionKey recognizes it and onDestroy closes it.
                    if (listen_thread) {
                        SignageApplication.connected = false;
                        SignageApplication.listenSocket = sChannel;
                        sChannel.socket().setKeepAlive(true);
                    }

                    if (listen_thread) {

                        // A listen socket is non-blocking and registered with both selectors
                        // before connecting, so connect below returns at once and
                        // readIncomingMessages finishes it.
                        sChannel.configureBlocking(false);
                        sChannel.register(connectSelector, SelectionKey.OP_CONNECT);
                        sChannel.register(readSelector, SelectionKey.OP_READ);
                    } else {
                        sChannel.configureBlocking(true);
                    }

                    SignageApplication.connecting = true;
                    SignageApplication.iConnecting = 0;

                    if (listen_thread) {
                        try {
                            sChannel.connect(serverAddr);
                        } catch (Exception e) {
                            SignageApplication.ErrorString = e.getMessage();
                            Log.d(TAG, SignageApplication.ErrorString);
                            sendEmptyMessage(SET_READ_BLOCK_FAILED);
                            SignageApplication.connected = false;
                            SignageApplication.connecting = false;
                            sChannel.close();
                            return;
                        }
                    } else {
                        // One-shot connections block for up to 5,000 ms.
                        sChannel.socket().connect(serverAddr, 5000);
                        if ((sChannel.isConnected() == false) && (listen_thread == false || listen_block)) {
                            sChannel.close();
                            Log.d(TAG, "C: Connecting...failed!");
                            if (listen_thread) {
                                if (original_connected == true)
                                    SignageApplication.connected = true;
                            }
                            return;
                        }
                    }

                    SignageApplication.connecting = false;
                    SignageApplication.iConnecting = 0;

                    if (listen_thread) {
                        Log.d(TAG, "readIncomingMessages()");
                        SignageApplication.disconnected = false;
                        // When listening ends, the channel is closed and the shared flags settle.
                        // A disconnect is reported and clears connected; a same-id clash turns off
                        // auto login; and disconnected is set afterwards only if the device still
                        // counts as connected.
                        readIncomingMessages();
                        Log.d(TAG, "readIncomingMessages() Done! Thread=" + String.valueOf(ThreadID));
                        sChannel.close();

                        if (SignageApplication.disconnected)
                            sendEmptyMessage(SET_DISCONNECT);
                        if (SignageApplication.disconnected)
                            SignageApplication.connected = false;
                        if (sameidconnected == true) {
                            SignageApplication.connected = false;
                            SignageApplication.auto_login = false;
                            SignageApplication.app_timer_on = false;
                        }
                        SignageApplication.disconnected = false;
                        SignageApplication.connecting = false;
                        if (SignageApplication.connected)
                            SignageApplication.disconnected = true;
                        return;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "C: Connecting...failed:Exception: " + e.getMessage());
                    if (listen_thread) {
                        SignageApplication.connecting = false;
                        sendEmptyMessage(SET_CONNECT_FAILED);
                    }
                    return;
                }

                Log.d(TAG, "Connected to:" + IPAddress);
                if (init)
                    SignageApplication.initializing = true;

                SignageApplication.disconnected = false;

                //Connected to remote server

                String request;
                // Builds the same request lines as ProcessInitialization. Empty fields and
                // non-positive Status or Mode values are left out.
                request = "";
                if (LocalCht.Text.length() > 0)
                    request += "TX " + LocalCht.Text + "\r\n";
                request += "CD " + String.valueOf(LocalCht.command_id) + "\r\n";
                if (LocalCht.Fromid.length() > 0) {
                    if (encode_fromid) {
                        request += "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(), 0, SignageApplication.UserID.getBytes().length) + " " + LocalCht.Fromid + "\r\n";
                    } else {
                        request += "FR " + LocalCht.Fromid + "\r\n";
                    }
                } else {
                    if (encode_fromid) {
                        request += "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(), 0, SignageApplication.UserID.getBytes().length) + " \r\n";
                    }
                }

                if (LocalCht.To.length() > 0)
                    request += "TO " + LocalCht.To + "\r\n";
                if (LocalCht.Status > 0)
                    request += "ST " + String.valueOf(LocalCht.Status) + "\r\n";
                if (LocalCht.Mode > 0)
                    request += "MD " + String.valueOf(LocalCht.Mode) + "\r\n";
                if (LocalCht.Room.length() > 0)
                    request += "RM " + LocalCht.Room + "\r\n";
                if (LocalCht.qnumber != null) {
                    int fsize;
                    fsize = LocalCht.qnumber.length;
                    int i = 0;
                    request += "SZ " + String.valueOf(fsize) + "\r\n";

                    for (; ; ) {
                        int chunk_size = Math.min(60, fsize - i);

                        request += "BF " + Base64.encodeBytes(LocalCht.qnumber, i, chunk_size) + "\r\n";
                        i += chunk_size;
                        if (i >= fsize)
                            break;
                    }

                    LocalCht.qnumber = null;
                }

                request += ".\r\n";
                request += "..\r\n";
                sendMessage(sChannel, request);
                readBuffer.clear();
                StringBuffer sb = new StringBuffer();
                Chattext CS;
                CS = new Chattext("");
                // set once the first reply block after "proceed" has been handled
                boolean proceedBreak = false;

                // Reads the reply until the server closes, a batch ends, or the first block after
                // proceed has been handled. Each complete record goes to sendAMessage, or to
                // FilterCommand while on_receiving_data is set.
                while (true) {
                    if (sChannel.read(readBuffer) == -1) {
                        Log.d(TAG, "no more data break, balance len=" + String.valueOf(sb.length()));
                        break;
                    }

                    readBuffer.flip();
                    sb.append(asciiDecoder.decode(readBuffer).toString());

                    String inputStr = sb.toString();
                    boolean skip = false;

                    while (true) {

                        int iStatus = 0;

                        // A bare "..\r\n" ends the batch and makes sure the caller hears
                        // process_id once.
                        if (inputStr.indexOf("..\r\n") == 0) {
                            if (ret_process_id == false) {
                                SignageApplication.on_receiving_data = false;
                                sendAMessage(CS, process_id);
                                ret_process_id = true;
                            }

                            sb.delete(0, 4);

                            Log.d("CB", "found dot dot \r\n, break balance len=" + String.valueOf(sb.length()));
                            inputStr = sb.toString();

                            break;
                        }

                        if (inputStr.indexOf("\r\n..\r\n") == 0) {
                            if (ret_process_id == false) {
                                SignageApplication.on_receiving_data = false;
                                sendAMessage(CS, process_id);
                                ret_process_id = true;
                            }
                            sb.delete(0, 4);

                            inputStr = sb.toString();
                            Log.d(TAG, "!FOUND double dots!" + " before proceed=" + String.valueOf(sb.length()));

                            if (sb.length() <= 2) {
                                skip = true;
                                break;
                            }
                        }


                        // A leading ".\r\n" is a record terminator left over after a delete. When
                        // nothing else is buffered, more data is read.
                        if (inputStr.indexOf(".\r\n") == 0) {
                            sb.delete(0, 3);

                            inputStr = sb.toString();

                            if (sb.length() == 0) {
                                break;
                            }
                            Log.d(TAG, "found dot \r\n, break balance len=" + String.valueOf(sb.length()));
                        }


                        int iEnd;
                        iEnd = inputStr.indexOf("\r\n.\r\n");

                        if (iEnd >= 0) {

                            // block up to and including its "\r\n.\r\n" terminator
                            inputStr = inputStr.substring(0, iEnd + 5);

                            if (process_id == CHECK_ALIVE)
                                Log.d(TAG, String.valueOf(CountChatItem));

                            CS.Init(inputStr);

                            iStatus = CS.FillNext();

                            if (iStatus == 1) {


                                CountChatItem++;

                                if (bcommand) {

                                    // A login reply succeeds exactly when its Text is non-empty.
                                    if (process_id == LOGIN_START) {
                                        if (CS.Text.length() > 0)
                                            SignageApplication.loginok = true;
                                        else
                                            SignageApplication.loginok = false;
                                    }

                                    ret_process_id = true;

                                    // The latest reply fields are copied into
                                    // SignageApplication.SharedChattext for code that reads them
                                    // there.
                                    SignageApplication.SharedChattext.Fromid = CS.Fromid;
                                    SignageApplication.SharedChattext.Room = CS.Room;
                                    SignageApplication.SharedChattext.Status = CS.Status;
                                    SignageApplication.SharedChattext.Mode = CS.Mode;
                                    SignageApplication.SharedChattext.To = CS.To;
                                    SignageApplication.SharedChattext.Text = CS.Text;
                                    SignageApplication.SharedChattext.command_id = CS.command_id;

                                    Log.d(TAG, "count=" + String.valueOf(CountChatItem) + " process_id=" + String.valueOf(process_id) + " size=" + String.valueOf(CS.Size) + " status=" + String.valueOf(CS.Status) + " id=" + String.valueOf(CS.command_id));

                                    // Status above 0 on an encoded exchange means more records
                                    // will follow, so this one goes through FilterCommand instead
                                    // of answering process_id.
                                    if (CS.Status > 0) {

                                        if (encode_fromid)
                                            SignageApplication.on_receiving_data = true;
                                        else
                                            SignageApplication.on_receiving_data = false;
                                    } else
                                        SignageApplication.on_receiving_data = false;

                                    if (SignageApplication.on_receiving_data == false) {
                                        sendAMessage(CS, process_id);
                                    } else
                                        FilterCommand(CS, true);
                                }

                                if (init && proceed == false) {
                                    Log.d(TAG, "init=true " + inputStr);
                                    if (CS.Status == 1) {
                                        proceed = true;
                                        SignageApplication.DisplayID = CS.To;
                                        if (CS.Text.length() > 0) {
                                            SignageApplication.TerminalID = CS.Text;
                                        }

                                        Log.d(TAG, "fromid=" + CS.Fromid);
                                        // Fromid holds space-separated tokens. The second, when
                                        // positive, enables the next-call function, and the third
                                        // is the access right: "X 1 3" gives enabled_next true and
                                        // access_right 3.
                                        StringTokenizer st2 = new StringTokenizer(CS.Fromid);
                                        int i = 0;
                                        while (st2.hasMoreElements()) {
                                            String token = (String) st2.nextElement();
                                            i++;
                                            Log.d(TAG, "Token=" + String.valueOf(i) + " " + token);

                                            if (i == 2) {
                                                int next_flag = Integer.parseInt(token);
                                                if (next_flag > 0)
                                                    SignageApplication.enabled_next = true;
                                                else
                                                    SignageApplication.enabled_next = false;
                                            }
                                            if (i == 3) {
                                                SignageApplication.access_right = Integer.parseInt(token);
                                            }
                                        }

                                        Log.d(TAG, "message handler0.2!");
                                        sendAMessage(CS, AFTER_TERMINAL_REGISTER);
                                    }
                                }

                            } else {
                                Log.d(TAG, "ret=0");
                            }

                            sb.delete(0, iEnd + 3);
                            inputStr = sb.toString();

                            if (process_id == CHECK_ALIVE)
                                Log.d(TAG, "3.134=" + inputStr);

                            // After proceed both loops stop once, so the remaining stream is
                            // handled by the second loop below, where every record goes to
                            // FilterCommand.
                            if (proceed && !proceedBreak) {
                                proceedBreak = true;
                                break;
                            }

                        } else {
                            break;
                        }
                    }
                    if (proceedBreak) break;

                    int iEnd = inputStr.indexOf("\r\n..\r\n");
                    // With a plain FR, or a last Status of 0, the batch marker ends the exchange.
                    // An encoded exchange with a positive status keeps reading the next batch.
                    if ((iEnd >= 0) || skip) {

                        Log.d(TAG, "!FOUND double dots!");

                        if (encode_fromid == false) {
                            sb.delete(0, iEnd + 6);
                            inputStr = sb.toString();

                            Log.d(TAG, "1.Double dots, break");
                            break;
                        }

                        if (CS.Status == 0) {
                            sb.delete(0, iEnd + 6);
                            inputStr = sb.toString();

                            Log.d(TAG, "Status=0, break");
                            break;
                        }

                        sb.delete(0, iEnd + 6);
                        inputStr = sb.toString();
                    }

                    readBuffer.clear();
                }

                // Drains the pushed records, those already read first, until a "\r\n..\r\n" appears
                // or the server closes. It then answers with the same terminator so the server
                // knows the client is done.
                if (proceed) {
                    readBuffer.clear();

                    while (sb.indexOf("\r\n..\r\n") >= 0 || sChannel.read(readBuffer) != -1) {

                        readBuffer.flip();
                        sb.append(asciiDecoder.decode(readBuffer).toString());
                        String inputStr = sb.toString();


                        while (true) {

                            int iEnd;
                            iEnd = inputStr.indexOf("\r\n.\r\n");

                            if (iEnd >= 0) {
                                // block up to and including its "\r\n.\r\n" terminator
                                inputStr = inputStr.substring(0, iEnd + 5);
                                CS.Init(inputStr);

                                while (CS.FillNext() == 1) {
                                    FilterCommand(CS, true);
                                }

                                sb.delete(0, iEnd + 3);
                                inputStr = sb.toString();

                            } else {
                                break;
                            }
                        }

                        int iEnd = inputStr.indexOf("\r\n..\r\n");

                        if (iEnd != -1) {
                            break;
                        }

                        readBuffer.clear();

                    }
                    sendMessage(sChannel, ".\r\n..\r\n");

                    if (init)
                        sendAMessage(CS, SET_DONE_REGISTER_TERM);
                }

                // The init exchange reports SET_CONNECT_DONE through sendAMessage, so clients
                // receive the last reply record with it.
                if (init)
                    sendAMessage(CS, SET_CONNECT_DONE);

                // Makes sure the caller hears process_id once even when no record was parsed.
                if ((ret_process_id == false) && (bcommand)) {
                    sendAMessage(CS, process_id);
                    ret_process_id = true;
                }

                sChannel.close();
                Log.d(TAG, "SOCKET CLOSE id=" + String.valueOf(process_id));

            } catch (IOException e) {
                Log.d(TAG, e.getMessage() + " id=" + String.valueOf(process_id));

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                SignageApplication.connected = false;
            }
        }
	}
	
	
	
	/**
	 * Explicit intent back to this service, used to replay /device_cmd payloads through
	 * defaultStartCommamd.
	 */
	public Intent getService() {
		return new Intent(this, OnceServiceCore.class);
	}
	
	/**
	 * Broadcasts update 1080 when a restart was requested, marks the device disconnected, then
	 * stops the listen thread and closes its socket so that no reader is left behind.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (service_restart) {
		Intent i = new Intent("SERVICE_UPDATE");
	    i.putExtra("update_type", 1080);
		Log.i("onceServiceCore","broadcast 1080");
		this.sendBroadcast(i);
		}
		Log.i("onceServiceCore", "Service Stopped.");
		SignageApplication.setDisconnection();
		
		{
			if (SignageApplication.ListenThread!=null) {
				stopThread(SignageApplication.ListenThread);
				SignageApplication.ListenThread =null;
				try {
					if (SignageApplication.listenSocket!=null)
					SignageApplication.listenSocket.close();
					SignageApplication.listenSocket=null;
				
				} catch (IOException e) {
				
				}
			}
			
		}
		
	}

    /**
     * Same test as isInUploadsFolder, used by refreshQOS: the canonical path must lie strictly
     * inside uploads, and an IOException gives false.
     */
    private static boolean isInsideUploads(File path, File file) {
        try {
            String basePath = new File(path, "uploads").getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works out today's hijri year and month with a fixed location and offset, then asks the
     * server for month lengths. Each returned entry is saved as hijri/<year>_<month>_maxday from
     * its offset_symbol, and update 200 is broadcast whenever a response arrived.
     */
    class refreshHijriCalendar extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask;
        protected String download_svr = null;
        protected String countrycode = "MY";

        refreshHijriCalendar() {

            cancelTask = true;
            SharedPreferences mPrefs;

            mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The country code comes from preferences and defaults to MY.
            countrycode = mPrefs.getString("countrycode", "MY");
            download_svr = "https://www.hijri-data.example/";
        }

        @Override
        protected JSONArray doInBackground(Context... params) {

            DSolatCalc calc = new DSolatCalc(mOpenHelper.mContext);
            calc.reloadOffset();
            calc.hijri_date = "";
            calc.JakimIsyak = "";
            calc.cal = Calendar.getInstance();
            calc.calc_GLT = 13.75;
            calc.calc_GBT = 100.5167;
            calc.GMT = +8.0;
            calc.ignored_timed = true;
            calc.do_hijri_calc = true;
            calc.format24hr = true;
            calc.TAG = "hijri.calc";
            calc.offset_second = 0;

            Calendar c = Calendar.getInstance();

            int iJSYear = c.get(Calendar.YEAR);
            int iJSMonth = (c.get(Calendar.MONTH) + 1);
            int iJSDay = (c.get(Calendar.DATE));

            calc.CalcSolatTime(true, mOpenHelper.mContext, iJSYear, iJSMonth, iJSDay, "hijri.calc", true);


            String download_link = download_svr + "actif_functions.php?id=2002&country_code=" + countrycode +
                    "&year=" + calc.h_y + "&month=" + calc.h_m;

            JSONArray jArray = JSONfunctions.getJSONfromURL(download_link);

            Log.d("onceServiceCore", "hijri.calendar: link:" + download_link);

            return jArray;
        }

        @Override
        protected void onPostExecute(JSONArray jarray) {

            try {
                // A null response, such as a failed download, broadcasts nothing; an empty array
                // still broadcasts update 200.
                if (jarray != null) {
                    if (jarray.length() > 0) {

                        for (int i = 0; i < jarray.length(); i++) {

                            JSONObject obj = jarray.getJSONObject(i);
                            String offset_symbol = "";

                            offset_symbol = obj.optString("offset_symbol");

                            Log.d("hijri.calendar", obj.toString());

                            String h_year = obj.optString("year");
                            String h_month = obj.optString("month");
                            String h_max_day = offset_symbol;

                            mOpenHelper.save_meta_data("hijri", h_year + "_" + h_month + "_maxday", h_max_day);

                        }

                    }
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 200);
                    sendBroadcast(intent);

                }
            } catch (JSONException e) {
                Log.d("onceServiceCore", "main_calc:" + e.getMessage());
            }
        }

        protected void stopIt() {
            cancelTask = false;
        }
    }

    /**
     * Fetches QOS data from the queue server. In ward mode each bed-info file missing inside
     * uploads is queued, and the whole array is broadcast as update 321. Otherwise the first
     * object's JSON is stored as qos_<userid>, and its image is handed over when present or
     * downloaded when missing.
     */
    class refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask = true;

        @Override
        protected JSONArray doInBackground(Context... params) {

            JSONArray jArray = null;

            String download_link;

            if (plugginManager.ward_info) {
                download_link = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2601&displayid=" +
                        SignageApplication.UserID;


                Log.d("onceServiceCore", "bed_info:" + download_link);

            } else {
                download_link = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2600&userid=" +
                        plugginManager.qosid + "&ward_info=" + plugginManager.ward_info + "&displayid=" + SignageApplication.get_userid();

                Log.d("onceServiceCore", "qos_mode:" + download_link);

            }

            jArray = JSONfunctions.getJSONfromURL(download_link);

            return jArray;
        }

        @Override
        protected void onPostExecute(JSONArray jarray) {

            try {
                if (jarray != null) {
                    if (jarray.length() > 0) {

                        JSONObject obj = jarray.getJSONObject(0);
                        if (plugginManager.ward_info) {


                            for (int i = 0; i < jarray.length(); i++) {


                                obj = jarray.getJSONObject(i);
                                // getLong throws when fsize is missing, which ends the loop and
                                // skips the broadcast through the JSONException handler.
                                long FSize = obj.getLong("fsize");
                                String meta_name = "bed_info_" + obj.optString("doc_code");
                                String download_link = "";
                                String filename = "";
                                String check_name = "bed_info";
                                String fileloc = obj.optString("fileloc");

                                File path = SignageApplication.get_external_path();
                                File exist_file = new File(path, "uploads" + fileloc);

                                if (isInsideUploads(path, exist_file) && !exist_file.exists()) {

                                    download_link = "http://" + SignageApplication.serverIpAddress + fileloc;

                                    filename = fileloc;

                                    plugginManager.fileAsync.do_svr_action(check_name, meta_name, download_link, filename, "ward_info", "2017-01-01", false, 2601, FSize);

                                } else
                                    continue;
                            }

                            Intent intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 321);
                            intent.putExtra("ward_info", plugginManager.ward_info);
                            intent.putExtra("jarray", jarray.toString());
                            intent.putExtra("file", "");
                            sendBroadcast(intent);

                        } else {
                            String meta_name = "";
                            String download_link = "";
                            String filename = "";
                            String check_name = "";
                            String meta_value = "";
                            String fileloc = "";

                            if (obj.has("userid")) {
                                check_name = "qos_mode";
                                meta_name = "qos_" + obj.optString("userid");
                                meta_value = obj.toString();
                                mOpenHelper.save_meta_data(check_name, meta_name, meta_value);
                                fileloc = "/" + obj.optString("fileloc");
                                Log.d("onceServiceCore", check_name + ": fileloc:" + fileloc);
                                filename = fileloc;


                                File path = SignageApplication.get_external_path();
                                File exist_file = new File(path, "uploads" + fileloc);

                                if (!isInsideUploads(path, exist_file)) {
                                    Log.d("onceServiceCore", check_name + ": fileloc outside uploads:" + fileloc);
                                } else if (exist_file.exists()) {
                                    plugginManager.get_qos_image(exist_file, obj);
                                } else {
                                    download_link = "http://" + SignageApplication.serverIpAddress + "/" + obj.optString("link");
                                    plugginManager.fileAsync.do_svr_action("qos_sync", meta_name, download_link, filename, "qos_profile", "2017-01-01", false, 2600);
                                }

                                Log.d("onceServiceCore", "qos_mode:" + obj.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }

        protected void stopIt() {
            cancelTask = false;
        }
    }

    /**
     * Fetches a hadith, falling back to the local cache when offline. Creating the task stamps
     * last_hadith_refresh, so the two-hour checks count from creation. lang_use comes from
     * quranic/lang_use, and prefEnglish false asks for lang=bm.
     */
    class refreshHadith extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask = true;
        protected boolean prefEnglish = true;
        protected String countrycode = "MY";
        protected String download_svr=null;

        protected boolean forced_quran = false;
        protected int lang_use = 58;
        protected void stopIt() {
            cancelTask = false;
        }

        refreshHadith() {
            download_svr = mOpenHelper.get_download_svr();
            download_svr = "https://www.signage-server.example/";
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefEnglish = false;
            countrycode = sharedPref.getString("countrycode", "MY");

            String meta_value = mOpenHelper.get_meta_data("quranic", "lang_use");
            if (meta_value.length()>0) lang_use = Integer.valueOf(meta_value);
            // Records when this refresh task was built.
            last_hadith_refresh = System.currentTimeMillis();
        }

        @Override
        protected JSONArray doInBackground(Context... params) {
            String sWSURL = download_svr+ "apps/getnew_hadith.php?quran=0&translation="+lang_use+"&mix=1&countrycode="+countrycode;
            if (prefEnglish)  sWSURL += "&lang=eng"; else sWSURL += "&lang=bm";
            if (forced_quran) sWSURL += "&forced_quran=1";
            Log.d("onceServiceCore","WS:"+sWSURL);
            JSONArray data=JSONfunctions.getJSONfromURL(sWSURL);


            // offline: rotate through the hadith cached locally
            if (data==null) {
                String Query2;
                Query2="Select id,meta_value,meta_key from meta_data where meta_id='mutiara_hadith'";
                SQLiteDatabase mydb = mOpenHelper.getReadableDB();
                Cursor c= mydb.rawQuery(Query2, null);
                int cdTag;
                int row_count=0;
                boolean found=false;
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            if (row_count==hadith_index) {
                                cdTag = c.getColumnIndex("meta_value");
                                if (cdTag >= 0) {
                                    try {
                                        data=new JSONArray();
                                        JSONObject d = new JSONObject();
                                        d.put("mutiara", c.getString(cdTag));
                                        data.put(d);
                                    } catch (JSONException ev) {
                                    }
                                }
                                found=true;
                                break;
                            }
                            row_count++;
                        } while (c.moveToNext());
                    }
                    if (!found) hadith_index=0; else hadith_index++;
                    c.close();
                }
            }
            return data;
        }

        /**
         * Saves the hadith, also by id when one is given. It then decodes the stored value from
         * Base64 as UTF-8 and broadcasts update 3010. A hijri refresh is chained every time, even
         * without data.
         */
        @Override
        protected void onPostExecute(JSONArray data) {
            Intent in;
            try {
                if (data != null && data.length() > 0) {
                    String id_tag, tag;
                    if (data.getJSONObject(0).has("mutiara")) {
                        tag = data.getJSONObject(0).getString("mutiara");
                        mOpenHelper.save_meta_data("mutiara", "hadith", tag);
                        if (data.getJSONObject(0).has("id")) {
                            id_tag = data.getJSONObject(0).getString("id");
                            tag = data.getJSONObject(0).getString("mutiara");
                            mOpenHelper.save_meta_data("mutiara_hadith", id_tag, tag);
                        }
                        tag = mOpenHelper.get_meta_data("mutiara", "hadith");
                        String text=tag;
                        try {
                            byte[] data1 = android.util.Base64.decode(tag, android.util.Base64.DEFAULT);
                            text = new String(data1, "UTF-8");
                            in = new Intent("SERVICE_UPDATE");
                            in.putExtra("update_type", 3010);
                            in.putExtra("meta_value", text);
                            sendBroadcast(in);
                        } catch (UnsupportedEncodingException ev) {
                            ev.printStackTrace();
                        }
                    }
                }
                new refreshHijriCalendar().execute();
            } catch (JSONException ev) {}
        }
    }

    /**
     * Runs one query chain off the handler thread: mode 0 runs query_image and then
     * query_specialist; mode 2 runs query_specialist only; any other mode runs query_video, which
     * runs query_image when it finds no video, and then query_text. querying_image is cleared at
     * the end.
     */
    public class QueryEventDB implements Runnable {
        private int mode;
        public QueryEventDB(int mode) {
            this.mode = mode; //0=image, 2=specialist, otherwise video
        }
        @Override
        public void run() {
            if (mode==0) {
                query_image();
            } else
            if (mode==2) {
                query_specialist();
            } else {
                query_video();
            }
            querying_image=false;
        }
        /**
         * Collects scroll text from active text events inside their window, or permanent ones, and
         * broadcasts them as update 331. The broadcast goes out even when the list is empty, so
         * the UI can clear the old text.
         */
        void query_text() { //text scroll
            Cursor c;
            SQLiteDatabase mydb = mOpenHelper.getReadableDB();
            String sql;
            JSONArray ja=new JSONArray();
            // Window in whole minutes: start is start_date minus start_active_day days, so a value
            // of 1 opens the window 1,440 minutes early. Now must be after the start and not after
            // end_date.
            sql="select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid=? and (file_type='text') and event_status='ACTIVE' "+
                    "and ((category='permanent' ) or ("+
                    "( sekarang > (start_second)) and "+
                    "( end_second >= sekarang ))"+
                    ")";
            c= mydb.rawQuery(sql, new String[]{String.valueOf(venueid)});
            if (c != null) {
                int sTag;
                if (c.moveToFirst()) {
                    do {
                        sTag = c.getColumnIndex("details");
                        if (sTag >= 0) {
                            String details = c.getString(sTag);
                            if (details!=null && details.length() >0) {
                                try {
                                    JSONObject o = new JSONObject(details);
                                    Log.d("onceServiceCore","timer: query_text: "+o.toString());
                                    if (o.has("scroll_text")) {
                                        JSONObject d = new JSONObject();
                                        d.put("scroll_text", o.optString("scroll_text"));

                                        ja.put(d);
                                        Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.2 added:" + ja.length());
                                    }
                                } catch (JSONException ev) {
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
            Log.d("onceServiceCore","scroll_text: gen_scroll: 0.1 length:"+ja.length());
            Intent intent = new Intent("SERVICE_UPDATE");
            intent.putExtra("update_type", 331);
            intent.putExtra("jarray", ja.toString());
            sendBroadcast(intent);
            Log.d("onceServiceCore","scroll_text: gen_scroll: 0.15 length:"+ja.length());

        }

		/**
		 * Throttled to once per two minutes through the static timestamp. A throttled call only
		 * re-broadcasts the current plug-in index as update 27 and lists the plug-ins.
		 */
		void query_specialist() {
			if (System.currentTimeMillis() - OnceServiceCore.last_query_specialist < 2 * 60 * 1000)
			{
				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 27);
					intent.putExtra("pluggin_index", PlugginManager.pluggin_index);
					sendBroadcast(intent);
				}
				plugginManager.listAllpluggin();
				return;
			}
			OnceServiceCore.last_query_specialist = System.currentTimeMillis();
			query_pluggin();

		}
	/**
	 * True when file's canonical path lies strictly below base; errors give false.
	 */
	private boolean is_inside_folder(File base, File file) {
		try {
			String base_path = base.getCanonicalPath();
			String file_path = file.getCanonicalPath();
			return file_path.startsWith(base_path + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Refreshes the department settings in plugginManager before querying the venue's plug-ins.
	 */
	void query_pluggin() {
		Department = mOpenHelper.get_meta_data("department","name");
		plugginManager.same_department = same_department;
		plugginManager.Department = Department;
		plugginManager.query_pluggin(venueid);

	}

	/**
	 * Scans the venue's video events. Missing files of active events are downloaded when content
	 * is on; existing files of inactive events are deleted; existing active files go to the
	 * background list (update 33) or the main list (update 3), with the main list limited by
	 * alternation. With no video found, the image query follows, and the text query runs last.
	 */
	void query_video() {
		SQLiteDatabase   db_read = mOpenHelper.getReadableDB();
		int total_video = 0;
		int total_backgnd = 0;
		// times are compared in minutes; permanent events always match
		String strQuery = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
		"(strftime('%s',end_date)/60 + 0*24*60) as end_second," +
		"strftime('%s','now')/60 as sekarang" +
			" from events where venueid=? and "+
			"(file_type='video' or file_type='local_video') and " +
			"((category='permanent' ) or "+
	                "(( sekarang > (start_second)) and " +
	                "( end_second >= sekarang )))";
		
		// With the server offset on, offset_second is added to now before dividing: an offset of
		// 120 moves now forward two minutes.
		if ((plugginManager.offset_enabled))
		{
			strQuery = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
					"(strftime('%s',end_date)/60 + 0*24*60) as end_second," +
					"("+plugginManager.offset_second+" + strftime('%s','now'))/60 as sekarang" +
					" from events where venueid=? and "+
					"(file_type='video' or file_type='local_video') and " +
					"((category='permanent' ) or "+
			                "(( sekarang > (start_second)) and " +
			                "( end_second >= sekarang )))";
		}
		File external_path = BravivexApplication.get_external_path();
		File uploads_path = new File(external_path, "uploads");

		JSONArray json_array = new JSONArray();
		JSONArray json_array_backgnd = new JSONArray();
		
		Cursor cur = db_read.rawQuery(strQuery, new String[] { String.valueOf(venueid) });
		if (cur != null) {
		    if (cur.moveToFirst()) {
		    	do {
		    		int id = 0;
					{
			    		int col = cur.getColumnIndex("id");	
			    		if (col >= 0){
							id = cur.getInt(col);
			    		}
					}
					String event_status = "";
					{
			    		int col = cur.getColumnIndex("event_status");	
			    		if (col >= 0){
							event_status = cur.getString(col);
			    		}
					}
					String eventid = "";
					{
			    		int col = cur.getColumnIndex("eventid");	
			    		if (col >= 0){
							eventid = cur.getString(col);
			    		}
					}
					{
			    		int col = cur.getColumnIndex("sync_date");	
			    		if (col >= 0){
							cur.getString(col);
			    		}
					}
					String file_type = "";
					{
			    		int col = cur.getColumnIndex("file_type");	
			    		if (col >= 0){
							file_type = cur.getString(col);
			    		}
					}
					String event_name = "";
					{
			    		int col = cur.getColumnIndex("event_name");	
			    		if (col >= 0){
							event_name = cur.getString(col);
			    		}
					}
					String start_date = "";
					{
			    		int col = cur.getColumnIndex("start_date");	
			    		if (col >= 0){
							start_date = cur.getString(col);
			    		}
					}

					String end_date = "";
					{
			    		int col = cur.getColumnIndex("end_date");	
			    		if (col >= 0){
							end_date = cur.getString(col);
			    		}
					}


					int end_active_day = 0;
					{
			    		int col = cur.getColumnIndex("end_active_day");	
			    		if (col >= 0){
							end_active_day = cur.getInt(col);
			    		}
					}

					int start_active_day = 0;
					{
			    		int col = cur.getColumnIndex("start_active_day");	
			    		if (col >= 0){
							start_active_day = cur.getInt(col);
			    		}
					}
					
					String fileloc = "";
					{
			    		int col = cur.getColumnIndex("fileloc");	
			    		if (col >= 0){
							fileloc = cur.getString(col);
			    		}
					}
					String category = "";
					{
			    		int col = cur.getColumnIndex("category");	
			    		if (col >= 0){
							category = cur.getString(col);
			    		}
					}
					
					Log.d("onceServiceCore","query_video: id:"+id+ " event_name:"+ event_name);
					
					String details = "";
					String filetime = "0";
					String filesize = "0";
					long size = 0;
					// Defaults for records without details: 8-second duration, zero volume,
					// foreground, displayed.
					int event_duration = 8;
					String file_video = "";
					float volume = 0; 
					boolean backgnd = false;
					boolean signage_display = true;
					boolean inner_banner_pause = false;
					{
			    		int col = cur.getColumnIndex("details");	
			    		if (col >= 0){
			    			details = cur.getString(col);
			    			if (details != null && details.length() > 0)
			    			{
                                try {
                                    JSONObject decode = new JSONObject(details);
                                    if (decode.has("size"))
                                    {
                                        size = decode.optLong("size");
                                    }
                                    if (decode.has("backgnd"))
                                    {
                                        backgnd = decode.optInt("backgnd") == 1;
                                    }
									if (decode.has("float_enabled"))
									{
										// inner_banner_pause is true unless float_enabled is "1".
										inner_banner_pause = !decode.optString("float_enabled").equals("1");
									}
                                    Log.d("onceServiceCore","id:"+id+" details:" + decode.toString());
                                    if (decode.has("audiomuted"))
									{
										volume = (float) decode.optDouble("audiomuted");
										Log.d("onceServiceCore","volume:" + volume);
									}
									if (decode.has("file")){
										file_video = decode.optString("file");
									}
									if (decode.has("event_location"))
									{
										String event_location = decode.optString("event_location");
                                        MixedArray detail_array = Pherialize.unserialize(event_location).toArray();
                                        if (detail_array != null)
                                        {
                                            // filetime is only read together with filesize
                                            if (detail_array.containsKey("filesize")){
                                                filesize = detail_array.getString("filesize");
                                                if (detail_array.containsKey("filetime")) filetime = detail_array.getString("filetime");
                                            }
                                            if (detail_array.containsKey("event_duration")){
                                                event_duration = detail_array.getInt("event_duration");
                                                Log.d("onceServiceCore","query_video: event_duration:" + event_duration);
                                            }
                                            if (detail_array.containsKey("signage_display")){
                                                signage_display = detail_array.getInt("signage_display") == 1;
                                                Log.d("onceServiceCore","query_video: signage_display:" + detail_array.getInt("signage_display"));
                                            }
                                            Log.d("onceServiceCore","query_video: signage_display:" + signage_display);
                                        }
                                        else
                                        {
                                            Log.d("onceServiceCore","query_video: detail_array: null" + (detail_array == null));
                                        }
									}
									else
									{
										Log.d("onceServiceCore","query_video: event_location: not found" + (!decode.has("event_location")));
									}
								}catch (JSONException e)
								{
									Log.d("onceServiceCore","query_video: json:" + e.getMessage() + " details:" + details);
								}
			    			}
			    		}
					}					
					Log.d("onceServiceCore","query_video: event_status:" + event_status + " disable_video_content:"+ disable_video_content 
							+ " signage_display: volume:"+ volume +" backgnd:" + backgnd
							+" 0. id:"+ id +" eventid:" + eventid	
							+" category:" + category
							+" event_name:" + event_name								
							+" start_date:" + start_date								
							+" end_date:" + end_date								
							+" start_active_day:" + start_active_day								
							+" end_active_day:" + end_active_day								
							+" fileloc:" + fileloc);

					
					File dst_file = new File(external_path,"uploads" + fileloc);
					// Rows whose path leaves uploads are skipped entirely: no download, no list
					// entry, no delete.
					if (!is_inside_folder(uploads_path, dst_file))
					{
						Log.d("onceServiceCore","query_video: fileloc outside uploads: id:" + id + " fileloc:" + fileloc);
						continue;
					}
	    			if (!(dst_file.exists() && dst_file.isFile()))
	    			{
	    				if (!disable_content && !disable_video_content)
	    				{
			    			if (event_status.equals("ACTIVE") || event_status.equals("active"))
			    			{
			    				Log.d("onceServiceCore","timer: 1. id:"+ id +" eventid:" + eventid
										+" category:" + category
			    						+" event_name:" + event_name
										+" start_date:" + start_date
										+" end_date:" + end_date
										+" start_active_day:" + start_active_day
										+" end_active_day:" + end_active_day
				    					 +" fileloc:" + fileloc);

                                // local_video files come from the queue server address; other
                                // videos need a file URL in the details.
                                if (!dst_file.exists() && signage_display)
                                {

                                    Log.d("onceServiceCore","timer: query_video: file not found:" + dst_file.getAbsolutePath()
                                            +" file_type:" + file_type
                                            +" fileloc:" + fileloc);

                                    if (file_type.equals("local_video"))
                                    {
                                        String local_path = "http://"+SignageApplication.serverIpAddress + fileloc;
                                        Log.d("onceServiceCore","query_video:local_path:"+local_path);
										FileAsync fileAsync =plugginManager.fileAsync;
                                        Log.d("onceServiceCore","query_video: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_path);
                                        plugginManager.fileAsync.do_svr_action("query_video", eventid,SignageApplication.serverIpAddress,fileloc,venueid+"_venue", "",true,500,size);

                                    }
                                    else {
                                        if (file_video.length() > 0)
                                        {
                                            plugginManager.fileAsync.do_svr_action("query_video", eventid,file_video,fileloc,venueid+"_venue", "",false,0,Long.parseLong(filesize),Long.parseLong(filetime)*1000L);
                                        }
                                    }
                                }

			    			}
	    				}
	    			}
	    			else
	    			{
	    				Log.d("onceServiceCore","timer: exist:" + dst_file.getAbsolutePath());
	    				if (event_status.equals("ACTIVE") || event_status.equals("active"))
		    			{
	    					// Background entries carry the row id. Foreground entries are added
	    					// only when signage_display is on.
	    					if (backgnd)
	    					{
	    						try {
			    					JSONObject jobj = new JSONObject();
									jobj.put("file","uploads" + fileloc);
									jobj.put("fileloc",fileloc);
									jobj.put("duration",event_duration);
									jobj.put("volume",volume);
									jobj.put("id",id);
									jobj.put("inner_banner_pause",inner_banner_pause);
									json_array_backgnd.put(jobj);
	    						}catch (JSONException e) {
			    					continue;
								}
	    					}
	    					else
	    					{
	    						try {
			    					JSONObject jobj = new JSONObject();
			    					jobj.put("file","uploads" + fileloc);
			    					jobj.put("fileloc",fileloc);
			    					jobj.put("duration",event_duration);
			    					jobj.put("volume",volume);
									jobj.put("inner_banner_pause",inner_banner_pause);
			    					if (signage_display){
										json_array.put(jobj);
									}
			    				}catch (JSONException e) {
			    					continue;
			    				}
	    					}
		    			}
		    			else
		    			{
		    				// Inactive events lose their local file even when video content is
		    				// disabled.
		    				Log.d("onceServiceCore","timer:sync_data: video_sync: delete:  inactive: exist1:" + dst_file.getAbsolutePath() + " deleted" 
		    						+" disable_video_content:"+disable_video_content
		    						+" event_status:" + event_status);
		    				dst_file.delete();
		    			}
	    				Log.d("onceServiceCore","timer: 1. id:"+ id +" eventid:" + eventid
								+" category:" + category
	    						+" event_name:" + event_name
								+" start_date:" + start_date
								+" end_date:" + end_date
								+" start_active_day:" + start_active_day
								+" end_active_day:" + end_active_day
		    					 +" fileloc:" + fileloc);
	    			}
		    	}while (cur.moveToNext());
		    }
		    cur.close();
		    total_backgnd = json_array_backgnd.length();
		    if (total_backgnd > 0)
		    {
				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 33);
					intent.putExtra("jarray", json_array_backgnd.toString());
					sendBroadcast(intent);
				}
		    }
		    total_video = json_array.length();
		    Log.d("onceServiceCore","debug_msg: query_video: total_backgnd:" + total_backgnd  + " total_video:"+ json_array.length() + " alternate_video:" + alternate_video
		    		+ " disable_content:" + disable_content + " disable_video_content:" + disable_video_content);
		    // With banner_image_alternate on and a maximum of 4, the counter goes 0 (send) to 1,
		    // then 2, 3, 4, and then 5 wraps to 0, so one query in five sends the list. A maximum
		    // of 0 resets the counter after each send.
		    if (json_array.length() > 0 && !disable_content && !disable_video_content && alternate_video == 0)
		    {

				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 3);
					intent.putExtra("jarray", json_array.toString());
					sendBroadcast(intent);
					Log.d("onceServiceCore","debug_msg: query_video: service_update:3"  + " total_video:"+ total_video);

				}
		    	if (banner_image_alternate) alternate_video ++;
		    	if (alernate_image_max == 0) alternate_video = 0;
		    }
		    else
		    {
		    	boolean need_change = true;
		    	// Background video alone does not send update 333, so the main area keeps what it
		    	// shows.
		    	if (total_backgnd > 0 && total_video == 0) need_change = false;
		    	if (need_change)
		    	{

					{
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 333);
						sendBroadcast(intent);
					}
				}
		    	if (alternate_video > 0)
		    	{
		    		if (banner_image_alternate) alternate_video ++;
			    	if (alternate_video > alernate_image_max) alternate_video = 0;
		    	}
		    }
    	}
		Log.d("onceServiceCore","debug_msg: SERVICE_UPDATE: alternate_video:" + alternate_video + "/" + alernate_image_max);
        // Zero also covers a null cursor, so the image query still runs.
        if (total_video == 0)
        {
            Log.d("onceServiceCore","debug_msg: query_image: 3. once_start query image...");
            query_image();
        }
		query_text();
	  	}

        /**
         * Scans the venue's active image events within their window. local_image files are synced
         * or deleted first. Each existing file is then sorted by aspect ratio into wide, square or
         * rect lists, and each missing one is requested. Broadcasts follow: wide or all banners
         * (update 2, with update 7), none (update 8), and square images (update 5).
         * query_specialist always follows.
         */
        void query_image(){
            String query_sql;

            final SQLiteDatabase dbR = mOpenHelper.getReadableDB();

            query_sql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";

            if(plugginManager.offset_enabled ) {
                query_sql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,(" + plugginManager.offset_second + " + strftime('%s','now'))/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";
            }


            final Cursor dbCursor = dbR.rawQuery(query_sql, new String[]{String.valueOf(venueid)});
            if(dbCursor!=null) {

            if(dbCursor.moveToFirst()) {

                File dir = BravivexApplication.get_external_path();
                JSONArray jarray = new JSONArray();
                JSONArray square_array = new JSONArray();
                JSONArray all_banner = new JSONArray();


                do {
                    int index=0;
                    float aspect_ratio=0.0f;
                    int id = 0;
                    String event_status = "";
                    String eventid = "";
                    String event_name = "";
                    String file_type = "";
                    String start_date = "";
                    String end_date = "";
                    int end_active_day = 0;
                    int start_active_day = 0;
                    String fileloc = "";
                    String category = "";

                    index = dbCursor.getColumnIndex("id");
                    if(index>=0 ) {
                        id = dbCursor.getInt(index);
                    }

                    index = dbCursor.getColumnIndex("event_status");
                    if(index>=0 ) {
                        event_status = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("eventid");
                    if(index>=0 ) {
                        eventid = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("event_name");
                    if(index>=0 ) {
                        event_name = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("file_type");
                    if(index>=0 ) {
                        file_type = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("start_date");
                    if(index>=0 ) {
                        start_date = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("end_date");
                    if(index>=0 ) {
                        end_date = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("end_active_day");
                    if(index>=0 ) {
                        end_active_day = dbCursor.getInt(index);
                    }
                    index = dbCursor.getColumnIndex("start_active_day");
                    if(index>=0 ) {
                        start_active_day = dbCursor.getInt(index);
                    }
                    index = dbCursor.getColumnIndex("fileloc");
                    if(index>=0 ) {
                        fileloc = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("category");
                    if(index>=0 ) {
                        category = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("details");
                    String d="";


                    boolean signage_display=true,overlay_enabled=false;
                    String file_url = "",filesize="0",filetime="0";
                    int ievent_duration=8;
                    String details_found="no";
                    JSONObject details=null;
                    // local_image rows only sync or delete here; an existing file still goes
                    // through the sorting below with the details-free defaults.
                    if(file_type.equals("local_image") ){

                        long size = 0;
                        if(index >= 0) {
                            d = dbCursor.getString(index);
                            JSONObject object = null;
                            try {
                                object = new JSONObject(d);
                                details_found = "";
                            }catch(JSONException e){

                            }
                            if(details_found.length()==0 && object != null){
                                try {
                                    size = object.optLong("size");
                                    ievent_duration = object.optInt("duration");
                                }catch(Exception e){
                                    Log.e("onceServiceCore ","query_image: JSONException01:"+e.getMessage());
                                }
                            }
                        }


                        if( (event_status.equals("active") || event_status.equals("ACTIVE"))  && !disable_content && !disable_video_content){
                            File local_file = new File(dir, "uploads" + fileloc);

                            if (isUploadPath(dir, local_file) && !local_file.exists()) {
                                plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid + "_local_image", "", true,500, size);
                            }
                        }else{
                            File local_file = new File(dir, "uploads" + fileloc);
                            Log.d("onceServiceCore", "query_image: sync_data: video_sync: delete: inactive file exist2:" + local_file.getAbsolutePath());
                            if(isUploadPath(dir, local_file) && local_file.exists()) {
                                local_file.delete();
                            }
                        }

                    }else {

                        if (index >= 0) {
                            d = dbCursor.getString(index);
                            if(d != null) {
                                Log.d("onceServiceCore", "query_image:  details:" + d);
                            }
                            if(d != null && d.length() > 0){
                                try {
                                    details = new JSONObject(d);
                                    // do-while(false) acts as a block that break can leave early.
                                    do {
                                        // media file collection, remote
                                        if(details.has("file")){
                                            file_url = details.optString("file");
                                        }
                                        if(!details.has("event_location")){
                                            break;
                                        }
                                        MixedArray ma = Pherialize.unserialize(details.optString("event_location")).toArray();
                                        if(ma == null){
                                            break;
                                        }

                                        if( ma.containsKey("event_duration")) {
                                            ievent_duration = ma.getInt("event_duration");
                                            Log.d("onceServiceCore", "query_image" + ": event_duration:" + ma.getString("event_duration"));
                                        }

                                        if( ma.containsKey("filesize")) {
                                            filesize = ma.getString("filesize");
                                            // filetime is read only when filesize exists, and
                                            // stays "0" when absent. Both are later passed to
                                            // Long.parseLong.
                                            if (ma.containsKey("filetime")) filetime = ma.getString("filetime");
                                        }

                                        if( ma.containsKey("file")) {
                                            file_url = ma.getString("file");
                                        }

                                        if( ma.containsKey("signage_display")) {
                                            signage_display = (ma.getInt("signage_display") == 1) ? true : false;
                                        }
                                        Log.d("onceServiceCore", "query_image" + ": signage_display:" + signage_display);


                                        if( ma.containsKey("overlay")  && ma.getString("overlay").equals("1") && ma.containsKey("speakers") ) {
                                            MixedArray marray = ma.getArray("speakers");
                                            if( marray.size() > 0) {
                                                MixedArray mup = marray.getArray(0);
                                                if( mup.containsKey("fileloc")){
                                                    String fileloc2 = mup.getString("fileloc");
                                                    File speaker_file = new File(dir, "uploads" + fileloc2);
                                                    speaker_file.exists();
                                                }
                                            }
                                        }
                                        // Any record whose event_location unserializes gets
                                        // overlay_enabled set, so its details JSON is attached to
                                        // the entry.
                                        overlay_enabled = true;

                                    } while (false);
                                }catch(JSONException ex){
                                    Log.d("onceServiceCore", "query_image: json:"+ex.getMessage()+" details:"+d);
                                }
                            }
                        }
                    }//else


                    try {
                        final File f = new File(dir, "uploads" + fileloc);

                        if (!isUploadPath(dir, f)) {
                            Log.d("onceServiceCore","query_image: fileloc outside uploads:"+fileloc+" eventid:"+eventid);
                        } else if (f.exists()) {
                            JSONObject j = new JSONObject();
                            j.put("overlay_enabled", false);
                            if(overlay_enabled) {
                                j.put("overlay_enabled", true);
                                j.put("details", details.toString());
                            }
                            j.put("file", "uploads" + fileloc);
                            j.put("duration", ievent_duration);

                            if(signage_display) {
                                // Only the bounds are decoded. A file that cannot be decoded
                                // reports -1 for both sides, which gives a ratio of 1 and the rect
                                // class.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                                aspect_ratio = (float) options.outWidth / options.outHeight;
                                // classify by the nearest of 16:9, 13:10 and 1:1
                                float r1 = 1.777778f;
                                float r2 = 13.0f / 10.0f;
                                float r3 = 1.0f / 1.0f;


                                float distance1 = Math.abs(r1 - aspect_ratio);
                                float distance2 = Math.abs(r2 - aspect_ratio);
                                float distance3 = Math.abs(r3 - aspect_ratio);
                                // 1920x1080 gives 1.778, nearest 16:9, so the wide list. 1280x1024
                                // gives 1.25, nearest 13:10, so square with rect false. 1000x1000
                                // gives rect true. Queue display mode puts every image in the wide
                                // list.
                                if( (distance1 < distance2) || queue_display_mode) {
                                    j.put("aspect_ratio", aspect_ratio);
                                    jarray.put(j);
                                    all_banner.put(j);
                                } else if (distance2 < distance3 ) {
                                    j.put("rect", false);
                                    j.put("aspect_ratio", aspect_ratio);
                                    square_array.put(j);
                                    all_banner.put(j);
                                }else{
                                    j.put("rect", true);
                                    j.put("aspect_ratio", aspect_ratio);
                                    square_array.put(j);
                                    all_banner.put(j);
                                }

                                Log.d("onceServiceCore", "query_image: aspect_ratio:"+aspect_ratio+" distance1:"+distance1+ " distance2:"+distance2 +" distance3:"+distance3+" id:" + id +" eventid:" + eventid + " category:" + category + " event_name:" + event_name + " start_date:" + start_date + " end_date:" + end_date + " start_active_day:" + start_active_day + " end_active_day:" + end_active_day + " found_fileloc:" + fileloc+" overlayfile:");
                            }
                        }else{
                            Log.d("onceServiceCore","query_image: file not found:"+f.getAbsolutePath()+" link:"+file_url+" eventid:"+eventid+" fileloc:"+fileloc);

                            // no file found, pull it from the server
                            plugginManager.fileAsync.do_svr_action("query_image", eventid, file_url, fileloc, venueid + "_venue", "", false, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000L);
                        }
                    }catch(JSONException ex){
                    }catch(OutOfMemoryError o){
                    }

                }while(dbCursor.moveToNext());



                do {
                    // disable_banner wins: the UI gets update 8 and no banner list.
                    if (disable_banner) {
                        Intent intent = new Intent("SERVICE_UPDATE");

                        intent.putExtra("update_type", 8);

                        OnceServiceCore.this.sendBroadcast(intent);
                        break;
                    }
                    // Wide images are sent only when the counter is 0, alternating between the
                    // wide-only list and all banners unless always_full_screen forces all banners.
                    // Update 7 then carries all banners for the secondary area.
                    if (jarray.length() > 0 && !disable_content && alternate_image == 0) {
                        Intent intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 2);
                        if (full_screen_toggle && !always_full_screen) {
                            intent.putExtra("jarray", jarray.toString());
                            full_screen_toggle = false;
                        } else {
                            full_screen_toggle = true;
                            if (all_banner.length() > 0)
                                intent.putExtra("jarray", all_banner.toString());
                            else
                                intent.putExtra("jarray", jarray.toString());
                        }
                        Log.d("onceServiceCore","query_image: always_full_screen:" + always_full_screen + " count" + jarray.length() + " update_type:2 alternate_image:"+alternate_image);
                        OnceServiceCore.this.sendBroadcast(intent);

                        if (all_banner.length() > 0) {
                            intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 7);
                            intent.putExtra("jarray", all_banner.toString());
                            OnceServiceCore.this.sendBroadcast(intent);
                            Log.d("onceServiceCore","query_image: all_banner:"+all_banner.length()+" update_type:7 alternate_image:"+alternate_image);
                        }
                        if(banner_image_alternate) alternate_image += 1;

                        break;
                    }

                    // Without wide images, all banners are sent when the counter is 0 or
                    // alternation is off.
                    if( all_banner.length() > 0 && !disable_content && (alternate_image == 0 || alernate_image_max == 0)){
                        Intent intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 2);

                        intent.putExtra("jarray", all_banner.toString());
                        OnceServiceCore.this.sendBroadcast(intent);
                       Log.d("onceServiceCore","query_image: all_banner:" + all_banner.length() + " update_type:2 alternate_image:"+alternate_image);

                        if(banner_image_alternate) alternate_image += 1;
                        if(alernate_image_max == 0) alternate_image = 0;
                        break;
                    }

                    // Nothing to show this time. The counter keeps stepping toward its wrap, or
                    // stays 0 when alternation is off.
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 8);

                    OnceServiceCore.this.sendBroadcast(intent);
                    Log.d("onceServiceCore","query_image:all_banner:0 update_type:8 alternate_image:"+alternate_image);

                    if(alternate_image > 0) {
                        if (banner_image_alternate) alternate_image += 1;
                        if(alternate_image > alernate_image_max) alternate_image = 0;
                    }else{
                        if(!banner_image_alternate) alternate_image = 0;
                    }


                }while(false);

                do {
                    // Square images go out separately as update 5, independent of the alternation
                    // counter.
                    if((square_array.length() > 0) && !disable_content && !disable_banner){
                        Intent intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 5);
                        intent.putExtra("jarray", square_array.toString());
                        OnceServiceCore.this.sendBroadcast(intent);

                        Log.d("onceServiceCore","query_image: square_array:" + square_array.length() + " update_type:5 alternate_image:" + alternate_image);
                    }
                }while(false);

                Log.d("onceServiceCore","query_image: SERVICE_UPDATE: alternate_image:"+alternate_image+"/"+alernate_image_max);

            }

            dbCursor.close();
            }
            // The plug-in query runs after every image query, subject to its own two-minute
            // throttle.
            query_specialist();
        }
    }

    /**
     * Like isInUploadsFolder, but the uploads folder itself also counts as inside; errors give
     * false.
     */
    private static boolean isUploadPath(File dir, File f) {
        try {
            String base = new File(dir, "uploads").getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs do_load_calc_notify on a background thread. There is no result to publish.
     */
    class loadCalcSolat extends AsyncTask<Context, ProgressBar, JSONArray> {
        @Override
        protected JSONArray doInBackground(Context... result) {
            do_load_calc_notify();
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
        }

    }
}
