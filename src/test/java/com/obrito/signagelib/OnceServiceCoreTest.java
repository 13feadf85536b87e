/*
 * Integration tests that run OnceServiceCore against a separate stub server process, started once
 * for the class from a copied data tree and reached over loopback. Each test restarts the app,
 * collects every SERVICE_UPDATE broadcast, points the cloud URL at the stub, then starts the
 * service and binds a Messenger whose handler records reply codes and forwarded texts. Nothing
 * arrives until the main looper is idled, so every check goes through waitFor, which idles and
 * polls. The stub's control endpoints report which requests it received and push records down the
 * open listen socket, so start must come before send, listen and push.
 */
package com.obrito.signagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.actifqiblat.MainActivity;
import com.obrito.actifqiblat.MyFirebaseMessagingService;
import com.obrito.actifqiblat.TestApp;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * OnceServiceCore against the venue's servers, played by stubs/VenueServer.java,
 * which the class starts on loopback (HTTP 80, TCP 4084/4086) with a copy of stubs/venue-data
 * in target/venue-data (its log: target/venue-server.log).
 * The service runs as Android runs it: its Timer ticks, its threads and HTTP calls run for real,
 * and the test idles the main looper, where the replies and broadcasts are delivered. The test
 * is also a bound client; the queue display's login goes on through MainActivity, the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnceServiceCoreTest {

    /**
     * No port is given, so requests go to port 80; the service is sent here through cloud_url, and
     * get() uses it for the control endpoints.
     */
    private static final String SERVER = "http://127.0.0.1";
    /**
     * Static, so one copied tree serves the whole class; a test that rewrites a file here changes
     * what the stub serves to the tests after it.
     */
    private static Path data;
    /**
     * Replaced by each startVenueServer call and ended by stopServer, which one test calls in the
     * middle of its run.
     */
    private static Process server;

    private Application app;
    private DatabaseHandler db;
    private ServiceController<OnceServiceCore> controller;
    private OnceServiceCore svc;
    private Messenger service;
    /**
     * A new instance is made for each test, so these three lists start empty every time; the
     * receiver and the reply handler append to them in arrival order.
     */
    private final List<Intent> updates = new ArrayList<>();
    private final List<Integer> replies = new ArrayList<>();
    private final List<String> forwarded = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        data = Paths.get("target/venue-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/venue-data"))) {
            // Files.walk gives a directory before its contents, so every target directory exists
            // before a file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/venue-data").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // an event whose file the server does not have, with a size but no file time: its download fails
        Files.writeString(data.resolve("venues/1001/events.jsonl"), "{\"eventid\":\"E2\",\"venueid\":\"1001\","
                + "\"event_status\":\"ACTIVE\",\"event_category\":\"permanent\",\"start_date\":\"2024-01-01 00:00:00\","
                + "\"end_date\":\"2030-12-31 23:59:59\",\"file_type\":\"image\",\"last_sync\":\"2024-01-01 00:00:00\","
                + "\"fileloc\":\"/events/missing.png\",\"file\":\"http://{host}/files/missing.png\","
                + "\"event_location\":\"a:1:{s:8:\\\"filesize\\\";s:2:\\\"10\\\";}\"}\n", StandardOpenOption.APPEND);
        startVenueServer();
    }

    private static void startVenueServer() throws Exception {
        File log = new File("target/venue-server.log");
        // The stub's source file is run directly by the same JVM that runs the tests, with the
        // data directory and bind address as arguments; stdout and stderr are merged into the log.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/VenueServer.java", data.toString(), "bind=127.0.0.1")
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log for up to 60 s for the readiness line; a process that exits first fails at
        // once, and the log text goes into the failure message.
        long end = System.currentTimeMillis() + 60000;
        while (!Files.readString(log.toPath()).contains("VenueServer: data")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) fail("VenueServer: " + Files.readString(log.toPath()));
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Waiting for the process to end means its ports are free again before startVenueServer
        // binds them in the reconnect test.
        server.destroy();
        server.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the application and database helper are taken below.
        TestApp.restart();
        // process-wide state that Robolectric keeps from the test before
        FileAsync.bloading = false;
        OnceServiceCore.last_query_specialist = 0;
        BravivexApplication.set_sound_playing(false);
        SignageApplication.set_enable_local_login(false);
        app = RuntimeEnvironment.getApplication();
        // Registered on the application, not the service, so broadcasts are kept from before the
        // service starts until the test ends.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("SERVICE_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
        db = BravivexApplication.getHelper(app);
        // Without this the service's HTTP calls would not reach the stub.
        db.save_meta_data("client", "cloud_url", SERVER);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call start, such as the token test, have nothing to shut down.
        if (controller == null) return;
        controller.destroy();
        // the replies and downloads still under way end here, not in the next test
        long quiet = System.currentTimeMillis(), end = quiet + 30000;
        while (System.currentTimeMillis() - quiet < 2000 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || FileAsync.bloading) quiet = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the service for the venue and binds to it as the screen does. */
    private void start(String venueid) throws Exception {
        // Saved before create(), so the venue id is in place when the service starts; the ids used
        // here match venue directories in the stub data.
        db.save_meta_data("signage", "venueid", venueid);
        controller = Robolectric.buildService(OnceServiceCore.class).create();
        svc = controller.get();
        // onBind is called directly, and its binder is wrapped so the test can send to the service
        // as a client would.
        service = new Messenger(svc.onBind(new Intent(app, OnceServiceCore.class)));
        // Message 1 carries replyTo, which registers the handler below as a client; replies run on
        // the main looper, so they show up only when waitFor idles it.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
                // Lets tests tell which pushed commands the service handed on to its client
                // instead of handling itself.
                if (msg.obj instanceof Chattext) forwarded.add(((Chattext) msg.obj).Text);
            }
        });
        service.send(register);
    }

    private void send(int what, int arg1) throws Exception {
        // Only what and arg1 are set; arg2 is zero and there is no obj.
        service.send(Message.obtain(null, what, arg1, 0));
    }

    /** The profile step waits 10 s after start; this lets it run on the next tick. */
    private void fetchProfile() {
        // Eleven seconds back gives a one-second margin over the 10 s wait; calling it again
        // re-arms the step, as the null-profile test does.
        svc.mLastTime = System.currentTimeMillis() - 11000;
    }

    /**
     * Idles before each check, so the condition sees everything delivered so far, and it is
     * checked at least once even if the time is already up; the 50 ms sleep lets the service's
     * threads move on.
     */
    private void waitFor(String what, BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private void waitFor(String what, BooleanSupplier done) throws Exception {
        // Thirty seconds covers the downloads in these tests; the reconnect test passes a longer
        // limit.
        waitFor(what, done, 30000);
    }

    /**
     * Returns the earliest broadcast of that type, so a later one of the same type is never looked
     * at; null means none has arrived yet.
     */
    private Intent update(int type) {
        for (Intent i : updates) {
            if (i.getIntExtra("update_type", -1) == type) return i;
        }
        return null;
    }

    private File upload(String fileloc) {
        // fileloc starts with a slash, so "/events/event1.png" maps to
        // files/uploads/events/event1.png.
        return new File(app.getFilesDir(), "uploads" + fileloc);
    }

    /**
     * Any failure, including a stopped server, gives an empty string, which callers treat as no
     * answer.
     */
    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** The requests the stand-in has received that hold every one of the given texts. */
    private static int requests(String... texts) {
        // Counts the requests whose JSON contains every text; org.json writes slashes as "\/", so
        // they are undone first or "/files/missing.png" would never match.
        int n = 0;
        try {
            JSONArray all = new JSONArray(get("/_ctl/requests"));
            // The label lets a missing text skip straight to the next request; unparsable output
            // counts as zero.
            next:
            for (int i = 0; i < all.length(); i++) {
                for (String t : texts) {
                    if (!all.getJSONObject(i).toString().replace("\\/", "/").contains(t)) continue next;
                }
                n++;
            }
        } catch (Exception e) {
            return 0;
        }
        return n;
    }

    /** Has the stand-in push a record to the open listen socket, once the socket is there. */
    private void push(String tx, String to, String rm, int md, byte[] payload) throws Exception {
        // Text and payload are URL-encoded, the payload after Base64; to and rm are put in as
        // given, and md is passed through as a number.
        String q = "/_ctl/push?tx=" + URLEncoder.encode(tx, "UTF-8") + "&to=" + to + "&rm=" + rm + "&md=" + md
                + (payload == null ? "" : "&bf=" + URLEncoder.encode(Base64.getEncoder().encodeToString(payload), "UTF-8"));
        // A reply of {"sent":N} with N of 1 or more means a socket got the record; it is retried
        // until then, so push may be called before the socket opens.
        waitFor("a listen socket at the server", () -> get(q).matches("\\{\"sent\":[1-9].*"));
    }

    @Test
    public void venueProfileIsFetchedAndApplied() throws Exception {
        start("1001");
        fetchProfile();
        // The checks below run only after all three logo files are on disk.
        waitFor("the important dates' logos", () -> upload("/imp_date/logo1.png").exists()
                && upload("/imp_date/logo2.png").exists() && upload("/imp_date/logo3.png").exists());

        assertTrue(db.get_meta_data("venue", "profile").contains("Masjid Contoh"));
        assertTrue(update(1).getStringExtra("json").contains("Masjid Contoh"));
        assertEquals("Fajr", db.get_language("english").optString("Subuh"));
        assertEquals("/imp_date/logo2.png", db.get_meta_data("imp_date_logo", "logo_2"));
        assertTrue(OnceServiceCore.plugginManager.pluggin_sync_list.containsKey("doctor_list"));
    }

    @Test
    public void nullProfileReplyIsAskedForAgain() throws Exception {
        // Venue 1009 is the one whose profile reply comes back null.
        start("1009");
        fetchProfile();
        // The event sync request shows the profile step has passed; re-arming it must then bring a
        // second profile request.
        waitFor("the event sync after the failed profile", () -> requests("sync_event.php", "venueid=1009") > 0);
        fetchProfile();
        waitFor("the profile asked for again", () -> requests("venue_profile.php", "venueid=1009") >= 2);

        // After two failed replies nothing is stored and no profile broadcast (type 1) is sent.
        assertEquals("", db.get_meta_data("venue", "profile"));
        assertNull(update(1));
    }

    @Test
    public void eventIsSyncedDownloadedAndShown() throws Exception {
        start("1001");
        fetchProfile();
        // Waits both for the good file and for the stub to be asked for missing.png, the file of
        // the event appended in startServer.
        waitFor("the event's file", () -> upload("/events/event1.png").exists() && requests("/files/missing.png") > 0);
        JSONArray shown = new JSONArray();
        // The query is sent again on each poll until a type 2 broadcast arrives; the first element
        // of its jarray is kept.
        waitFor("the image query", () -> {
            try {
                send(OnceServiceCore.MSG_QUERY_IMAGE, 0);
                Intent wide = update(2);
                if (wide != null) shown.put(new JSONArray(wide.getStringExtra("jarray")).get(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return shown.length() > 0;
        });

        assertEquals("uploads/events/event1.png", shown.getJSONObject(0).getString("file"));
        // Two rows: the stub's event plus the appended E2, which is stored even though its
        // download failed.
        assertEquals(2, db.getReadableDB().rawQuery("select id from events where venueid=?", new String[]{"1001"}).getCount());
        // the failed download leaves neither the file nor its temporary file
        assertFalse(upload("/events/missing.png").exists());
        // The failed download's temporary file, ending in ".prefix", may be removed a little
        // later, so this is polled.
        waitFor("no temporary file left", () -> app.getFilesDir().list((dir, name) -> name.endsWith(".prefix")).length == 0);
    }

    @Test
    public void prayerCalendarAndParametersAreLoaded() throws Exception {
        start("1001");
        fetchProfile();
        waitFor("the prayer parameters", () -> update(133) != null && upload("/solat/backgnd.png").exists());

        assertNotNull(update(83));
        assertEquals(3, db.getSolatTimeCount("SGR01", "2026-12-12"));
        assertEquals("SGR01", PreferenceManager.getDefaultSharedPreferences(app).getString("LOC_CODE", ""));
        assertEquals(10, new JSONObject(db.get_meta_data("solat_param", "Jumaat")).getInt("iqamah_int"));
        assertEquals("/solat/backgnd.png", db.get_meta_data("solat_file", "backgnd"));
    }

    @Test
    public void hadithAndHijriMonthLengthsAreRefreshed() throws Exception {
        // Writes 11 years of 12 months, 132 lines, every one with offset 29, over the copied file;
        // it stays that way for later tests in the class.
        StringBuilder months = new StringBuilder();
        for (int y = 1445; y <= 1455; y++) {
            for (int m = 1; m <= 12; m++) months.append("{\"year\":\"" + y + "\",\"month\":\"" + m + "\",\"offset_symbol\":\"29\"}\n");
        }
        Files.writeString(data.resolve("hijri/MY.jsonl"), months);
        start("1001");
        Map<String, String> payload = new HashMap<>();
        payload.put("id", "3010");
        // The message with id 3010 goes through the messaging service, which starts
        // OnceServiceCore by intent; Robolectric only records that intent, so the test hands it to
        // onStartCommand itself.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("venue", payload, null));
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor("the hadith and the month lengths", () -> update(3010) != null && update(200) != null);

        assertEquals("Sebaik-baik manusia ialah yang paling bermanfaat bagi manusia.", update(3010).getStringExtra("meta_value"));
        assertTrue(db.get_meta_data("mutiara_hadith", "1").length() > 0);
        // Although all 132 lines carry 29, exactly one meta_data row with meta_id hijri and value
        // 29 is expected.
        assertEquals(1, db.getReadableDB().rawQuery("select id from meta_data where meta_id=? and meta_value=?", new String[]{"hijri", "29"}).getCount());
    }

    /** Login and the listen socket, as a local-login client asks for them. */
    private void listen() throws Exception {
        // The order matters: message 5, then both the LOGIN_START reply and loginok, then
        // MSG_CONTINUE_LOGIN, after which the listen socket is awaited.
        send(5, 0);
        waitFor("the login reply", () -> replies.contains(OnceServiceCore.LOGIN_START) && SignageApplication.loginok);
        send(OnceServiceCore.MSG_CONTINUE_LOGIN, 0);
        waitFor("the listen socket", () -> SignageApplication.connected);
    }

    @Test
    public void pushedCommandsAreHandled() throws Exception {
        // Venue 1002 is the queue display venue; here the login runs through MainActivity, not
        // listen().
        start("1002");
        // the screen binds to the service and answers its login and registration replies
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnceServiceCore.class),
                svc.onBind(new Intent(app, OnceServiceCore.class)));
        // MainActivity's bindService then gets the same binder as the test, so both are clients of
        // one service.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Emptied so the only started-service intent seen later is the device command's.
        shadowOf(app).clearStartedServices();
        fetchProfile();
        waitFor("the queue display profile", () -> update(1) != null);
        waitFor("the display registered and listening", () -> SignageApplication.connected);
        assertEquals("D1", SignageApplication.DisplayID);

        push("/server_time", "Kardiologi", "120", 0, null);
        waitFor("/server_time", () -> update(124) != null);
        assertEquals("Kardiologi", db.get_meta_data("department", "name"));
        assertEquals(120, OnceServiceCore.plugginManager.offset_second);

        MixedArray call = new MixedArray();
        call.put("queue_num", 12);
        call.put("terminal_label", "Bilik 3");
        call.put("kaunter_name", "Kaunter 3");
        call.put("kaunter_id", "3");
        MixedArray calls = new MixedArray();
        calls.put(0, call);
        // Mode 1: the call is played here (type 10) and not forwarded; the same call in mode 0
        // below is forwarded.
        push("/call", "", "", 1, Pherialize.serialize(calls).getBytes(StandardCharsets.UTF_8));
        waitFor("the call played", () -> update(10) != null);
        assertEquals("12", update(10).getStringExtra("queue_num"));
        assertFalse(forwarded.contains("/call"));
        // a call in another mode is not queued here: the screen gets it
        push("/call", "", "", 0, Pherialize.serialize(calls).getBytes(StandardCharsets.UTF_8));
        waitFor("the call handed on", () -> forwarded.contains("/call"));

        push("/device_cmd", "", "", 0, "{\"id\":3001,\"meta_value\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        // The device command comes back as a started-service intent, delivered by hand as with
        // push messages.
        waitFor("the device command", () -> shadowOf(app).peekNextStartedService() != null);
        Intent cmd = shadowOf(app).getNextStartedService();
        assertEquals(OnceServiceCore.class.getName(), cmd.getComponent().getClassName());
        svc.onStartCommand(cmd, 0, 1);
        assertEquals("0", db.get_meta_data("1002", "dhuha_enable"));
        // Exactly one registration request over the whole test, although the screen and the test
        // both bind.
        assertEquals(1, requests("/!registerm"));
    }

    @Test
    public void pushedTicketIsPrinted() throws Exception {
        start("1001");
        listen();
        // US-ASCII gives one byte per character: ESC, "@", "Nombor 0042" and a newline make 14
        // bytes.
        byte[] ticket = "\u001b@Nombor 0042\n".getBytes(StandardCharsets.US_ASCII);
        File printed = new File(app.getFilesDir(), "usb_printer.out");
        push("/QPTICKET", "", "", 0, ticket);
        waitFor("the ticket printed", printed::exists);
        // The file can exist before all bytes are written, so the length is waited for too.
        waitFor("the whole ticket", () -> printed.length() == ticket.length);
    }

    @Test
    public void listenSocketReconnectsWhenServerIsBack() throws Exception {
        // Local login is switched on for the venue before the service starts.
        MixedArray options = new MixedArray();
        options.put("enable_local_login", "1");
        db.save_meta_data("1001", "option_setting", Pherialize.serialize(options));
        start("1001");
        listen();

        // Stopping the stub drops the socket; the service must see that before the stub comes back
        // on the same ports.
        stopServer();
        waitFor("the lost connection", () -> !SignageApplication.connected);
        startVenueServer();
        // A longer limit, since reconnection waits on the service's own retry timing.
        waitFor("the listen socket opened again", () -> requests("\"CD\":\"101\"") > 0 && SignageApplication.connected, 45000);
    }

    @Test
    public void pushMessagesReachTheService() throws Exception {
        start("1001");
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Each pair is an id and its meta_value; each one starts the service, and the test
        // delivers that intent itself.
        String[][] messages = {{"3086", "azan2"}, {"3000", "0"}, {"6000", "kiosk"}};
        for (String[] m : messages) {
            Map<String, String> payload = new HashMap<>();
            payload.put("id", m[0]);
            payload.put("meta_value", m[1]);
            payload.put("phone", "0123456789");
            push.onMessageReceived(new RemoteMessage("venue", payload, null));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(OnceServiceCore.class.getName(), started.getComponent().getClassName());
            svc.onStartCommand(started, 0, 1);
        }
        // One idle delivers the broadcasts the three commands sent before the assertions read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("azan2", db.get_meta_data("voice_init", "voice_init"));
        assertEquals("azan2", update(3086).getStringExtra("meta_value"));
        assertEquals("0", db.get_meta_data("1001", "imsak_enable"));
        waitFor("the ticket request", () -> requests("/queuemgnt 0123456789", "kiosk") > 0);

        Map<String, String> payload = new HashMap<>();
        payload.put("id", "7500");
        payload.put("meta_value", "x");
        push.onMessageReceived(new RemoteMessage("venue", payload, null));
        // Id 7500 starts no service: it is broadcast straight away.
        assertNull(shadowOf(app).getNextStartedService());
        waitFor("the direct broadcast", () -> update(7500) != null);
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        // No service is started: only the messaging service runs, and tearDown returns at once.
        db.save_meta_data("signage", "venueid", "1001");
        db.save_meta_data("token", "venueid", "tok-7"); // the earlier token, as OnceServiceCore keeps it
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onNewToken("tok-8");
        waitFor("the token sent", () -> db.get_meta_data("token", "update").length() > 0);

        // Exactly one POST holding the new token and the venue id.
        assertEquals(1, requests("save_token.php", "POST", "token=tok-8", "venueid=1001"));
        assertEquals("tok-8", PreferenceManager.getDefaultSharedPreferences(app).getString("NEWTOKEN", ""));
    }

    @Test
    public void pluginsAreSyncedFromTheLocalServer() throws Exception {
        // A maximum of 7.5 is expected back as a duration of 7500.
        MixedArray committee = new MixedArray();
        committee.put("committe_display_max_time", "7.5");
        db.save_meta_data("1001", "committee_display", Pherialize.serialize(committee));
        start("1001");
        send(OnceServiceCore.MSG_SET_DOCTOR_LIST, 1);
        send(OnceServiceCore.MSG_QUERY_COMMITTEE, 1);
        waitFor("the plugins' data", () -> upload("/committee/ali.png").exists() && upload("/docprofile/dr1.png").exists()
                && db.get_meta_data("pluggin", "committee_list").contains("Haji Ali"));
        assertEquals(1, db.getReadableDB().rawQuery("select id from specialist where name=?", new String[]{"Dr. Aminah"}).getCount());

        // Static, so it may keep a value from an earlier test; starting from 0 makes the first
        // plugin shown committee_list, as checked below.
        PlugginManager.pluggin_index = 0;
        send(OnceServiceCore.MSG_QUERY_PLUGGIN, 0);
        waitFor("the plugin shown", () -> update(27) != null);
        assertEquals("committee_list", update(27).getStringExtra("keyid"));
        assertEquals(7500f, update(27).getFloatExtra("duration", 0), 0);
    }
}
