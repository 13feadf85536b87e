package com.obrito.signagelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.VideoView;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Example: GLSignage created and driven the way a signage app does, on a 1920x1080 screen. The
 * venue's data is in meta_data (venue id, prayer parameters, phase backgrounds, the surah to
 * recite) and under uploads (an event poster, a speaker photo, the backgrounds); the event comes
 * as the entry the service broadcasts for it, with a generated overlay. The run plays the GL
 * thread's part frame by frame and hands every message the renderer posts to LayoutCore. It shows
 * the world clocks, the event banner flying in as tiles, the Zohor azan, iqamah and solat
 * backgrounds and the Quran recitation starting and stopping, and prints what the screen holds.
 * The banner it drew is written to target/signage-example/banner.png.
 *
 * Run: mvn -q test -Dtest=SignageExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignageExample {

    /**
     * The signage app's renderer: GLSignage with the parts its creator makes and the hooks a
     * signage app fills. Each frame stands for frame_ms on the screen clock.
     */
    public static class Screen extends GLSignage {
        public long clock;
        public long frame_ms = 200;
        /** The square image events as the service broadcasts them. */
        public JSONArray banners = new JSONArray();
        /** What the UI thread received: screen clock, what, arg1. */
        public List<long[]> received = new ArrayList<long[]>();
        public ActiveSolatPlugin activeSolatPlugin;
        TextureObject shown = null;
        TransitionObject transition = null;
        float banner_lapse = 0;
        int sura = 1;
        boolean quran = false;

        public Screen(Context context) {
            super(context, "example");
            new LayoutCore(this);
            analogClock = new AnalogClock(this);
            countDownEvent = new CountDownEvent(this);
            new BannerCore(this);
            new ContentCore(this);
            new ScrollCore(this);
            new SpecialistCore(this);
            videoView = new VideoView(context);
            activeSolatPlugin = new ActiveSolatPlugin(this, venueid);
            auto_change_position = false;
            mMsgHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    received.add(new long[]{clock, msg.what, msg.arg1});
                    deliver(Screen.this, msg);
                }
            };
        }

        @Override
        protected void child_update(long total, long elapsed) {
            clock += frame_ms;
            super.child_update(clock, frame_ms);
        }

        @Override
        public void set_clock_theme() { analogClock.set_clock_theme(); }

        @Override
        public float get_imp_date_custom(Canvas canvas, Paint paint, float scale, float y) {
            return countDownEvent.get_imp_date_custom(canvas, paint, scale, y);
        }

        @Override
        public void init_count_down_event() { countDownEvent.init_count_down_event(); }

        @Override
        public void init_plugin_texture() { init_done = true; }

        @Override
        public void update_next_solat_time(long total, long elapsed) {
            activeSolatPlugin.update_next_solat_time(total, elapsed);
        }

        @Override
        public boolean active_solat_started() { return activeSolatPlugin.active_solat_started; }

        @Override
        public void set_img(int img) {
            if (init_done && img != get_img && !layoutCore.setting_back_in_progress) {
                get_img = img;
                PostMessage(CHANGE_LAYOUT, null, img);
            }
        }

        @Override
        public int global_clock_list_size() { return analogClock.global_clock_list.size(); }

        @Override
        public void update_clock(long elapsed) {
            if (global_time) analogClock.update_global_time(elapsed);
        }

        /** Ends the world clock page: the ring is hidden and the next page starts afresh. */
        @Override
        public void reset_global_time(String from) {
            if (!global_time) return;
            global_time = false;
            global_time_elapsed = 0;
            analogClock.update_global_time(0);
        }

        @Override
        public JSONArray get_square_banner_content() { return banners; }

        @Override
        public int banner_index() { return bannerCore.banner_index; }

        /** The square page shows the banners in turn, each for its duration. */
        @Override
        public boolean get_square_content(long elapsed) {
            if (banners.length() == 0)
                return false;
            if (!bannerCore.banner_request_issued) {
                bannerCore.banner_request_issued = true;
                banner_lapse = 0;
                bannerCore.banner_index = (bannerCore.banner_index + 1) % banners.length();
                new SetBackground(this, mContext, 407, true, banners.optJSONObject(bannerCore.banner_index)).execute();
            }
            return true;
        }

        /** On the square page a new banner replaces the last one, flying into the content rectangle. */
        @Override
        public void update_banner(long elapsed) {
            TextureObject banner = sceneSprite.texture_list.get(bannerCore.banner_idd);
            if (banner != null && banner != shown && banner.visible && square_mode) {
                if (shown != null) shown.visible = false;
                shown = banner;
                banner_lapse = 0;
                float h = layoutCore.rcontent_h, w = h * mScreenHeight * bannerCore.aspect_ratio / mScreenWidth;
                float x = layoutCore.rcontent_x, y = 1.0f - (layoutCore.rcontent_y + h);
                banner.convertTextToTriangleInfo(x * mScreenWidth, y * mScreenHeight, w * mScreenWidth, h * mScreenHeight,
                        banner.s_x, banner.s_y, banner.s_w, banner.s_h, banner.color);
                transition = new TransitionObject(this, "tile", banner, x, y, w, h);
                transition.do_transition("banner");
            }
            banner_lapse += elapsed;
            if (shown != null && banner_lapse > bannerCore.banner_duration)
                bannerCore.banner_request_issued = false;
            if (shown != null && !square_mode)
                bannerPluginclear_texture();
        }

        @Override
        public void bannerPluginclear_texture() {
            if (transition != null) transition.remove_texture();
            if (shown != null) shown.visible = false;
            shown = null;
            bannerCore.banner_request_issued = false;
        }

        @Override
        public boolean enable_autoplay_quran() { return true; }

        @Override
        public void quranPluginsuraID(int val) { sura = val; }

        @Override
        public int quranPluginsuraID() { return sura; }

        @Override
        public void check_quran_ready() {
            quran = true;
            mContext.startService(new Intent(mContext, PlayQuran.class).putExtra("sura", sura));
        }

        @Override
        public boolean play_quran_mode() { return quran; }

        @Override
        public void auto_play_quran_stopped(boolean automatic) { quran = false; }
    }

    /** The UI thread's part: what the signage app does with each message of the renderer. */
    static void deliver(Screen screen, Message msg) {
        switch (msg.what) {
            case GLSignage.CHANGE_LAYOUT:
                screen.layoutCore.changeLayout("example", msg);
                break;
            case 397: case 398: case 399: case 402: case 404: case 406:
                screen.layoutCore._set_background("example", msg.what, false, false, true);
                break;
            case 4000:
                // The important dates are drawn into the atlas, then shown in the count-down tile.
                screen.set_clock_theme();
                screen.init_count_down_event();
                break;
        }
    }

    /** AsyncTasks run in place and the players know every file, as Robolectric has no others. */
    static void host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Surface created and sized as the GL thread does it, with the first layout. */
    static Screen open(Context context) {
        Screen screen = new Screen(context);
        screen.onSurfaceCreated(null, null);
        screen.onSurfaceChanged(null, 1920, 1080);
        screen.position_change(0);
        return screen;
    }

    /** One frame of the GL thread, then the UI thread's messages. */
    static void frame(Screen screen) {
        screen.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Screen screen;
    List<Integer> asked = new ArrayList<Integer>();
    long start;
    int printed = 0;
    boolean printed_banner = false;
    String last_file = "";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host();
        venue_data(BravivexApplication.getHelper(app), new File(BravivexApplication.get_external_path(), "uploads"));
        screen = open(app);
        screen.venue_name = "Masjid Al-Example";
        screen.azan_duration = 60;
        screen.banners.put(event_banner());
        // The bound service's Messenger, as the activity keeps it: here it only shows what it is asked.
        screen.mService = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(msg.what);
            }
        });
        screen.clock = start = zohor_azan(screen) - 100000;

        frames(125);
        print_screen("world clocks");
        frames(50);
        settle();
        print_screen("banner page");
        frames(323);
        print_screen("azan");
        frames(620);
        print_screen("after the prayer");

        System.out.println("--- Quran");
        screen.forced_type = 7;
        screen.PostMessage(GLSignage.CHANGE_LAYOUT, null, GLSignage.NORMAL_BACKGND);
        frames(1);
        Intent play = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PlayQuran.class, play).create().startCommand(0, 1);
        System.out.println("PlayQuran started with sura " + play.getIntExtra("sura", 0) + ", quran mode " + screen.play_quran_mode());
        screen.forced_type = 6;
        screen.PostMessage(GLSignage.CHANGE_LAYOUT, null, GLSignage.NORMAL_BACKGND);
        frames(1);
        Intent stop = shadowOf(app).getNextStartedService();
        System.out.println("PlayQuran sent stop " + stop.getBooleanExtra("stop", false) + ", quran mode " + screen.play_quran_mode());
    }

    /** Frames, printing the messages, background changes and the first banner drawn. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            for (TextureObject t : new ArrayList<TextureObject>(screen.bitmap_list)) {
                BitmapTexture b = (BitmapTexture) t;
                if (b.ServiceID.startsWith("aseed_") && b.ServiceID.endsWith("banner") && b.bmp != null) {
                    File png = new File("target/signage-example/banner.png");
                    if (!printed_banner) {
                        printed_banner = true;
                        png.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(png)) {
                            b.bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        System.out.println("         banner drawn " + b.bmp.getWidth() + "x" + b.bmp.getHeight() + " -> " + png.getPath());
                    }
                }
            }
            frame(screen);
            for (; printed < screen.received.size(); printed++) {
                long[] m = screen.received.get(printed);
                System.out.printf("%6.1f s  message %d%s%n", (m[0] - start) / 1000.0, m[1], m[1] == GLSignage.CHANGE_LAYOUT ? " arg1 " + m[2] : "");
                if (m[1] == 4000) {
                    JSONObject date = screen.solatcalc.imp_dates_array.getJSONObject(screen.imp_date_index);
                    System.out.println("         important date " + date.optString("title") + " in " + date.optInt("days") + " days");
                }
            }
            for (int what : asked)
                System.out.println("         the service is asked for content " + what);
            asked.clear();
            String file = screen.mOpenHelper.get_meta_data("backgnd", "last_file");
            if (!file.equals(last_file))
                System.out.println("         background " + (last_file = file));
        }
    }

    /** Frames a wall-clock second apart in all, so that sprite moves, timed by the wall clock, end. */
    void settle() throws Exception {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            frames(1);
        }
    }

    /** The visible sprites on the screen with their pixel areas (a transition's tiles as one) and texts. */
    void print_screen(String title) {
        System.out.printf("--- %s at %.1f s: layout %d, square %b, world clocks %b, forced solat %b%n", title,
                (screen.clock - start) / 1000.0, screen.prev_position_mode, screen.square_mode, screen.global_time, screen.forced_solat);
        Map<String, float[]> areas = new LinkedHashMap<String, float[]>();
        for (TextureObject t : screen.sceneSprite.texture_list.values()) {
            if (!t.visible) continue;
            String id = t.id.startsWith("tile_") ? "tile_*" : t.id;
            float[] a = areas.get(id);
            if (a == null) areas.put(id, a = new float[]{1e9f, 1e9f, -1e9f, -1e9f, 0, t.z_order});
            for (int i = 0; i < 12; i += 3) {
                a[0] = Math.min(a[0], t.vecs[i]);
                a[2] = Math.max(a[2], t.vecs[i]);
                a[1] = Math.min(a[1], t.vecs[i + 1]);
                a[3] = Math.max(a[3], t.vecs[i + 1]);
            }
            a[4]++;
        }
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, float[]> e : areas.entrySet()) {
            float[] a = e.getValue();
            if (a[2] - a[0] >= 1 && a[3] - a[1] >= 1 && a[2] > 0 && a[0] < screen.mScreenWidth)
                lines.add(String.format("  sprite z%-2d %-18s at %4.0f,%4.0f %4.0fx%-4.0f%s", (int) a[5], e.getKey(), a[0], a[1],
                        a[2] - a[0], a[3] - a[1], a[4] > 1 ? " (" + (int) a[4] + " tiles)" : ""));
        }
        for (Object key : screen.tm.txtcollection.keySet()) {
            TextObject o = screen.tm.getObject((String) key);
            if (o.visible && o.text != null && o.text.length() > 0)
                lines.add(String.format("  text  %-13s \"%s\" at %.3f,%.3f", key, o.text, o.x, o.y));
        }
        Collections.sort(lines);
        for (String line : lines) System.out.println(line);
    }

    /** Today's Zohor azan at the prayer plugin's place and zone, in ms. */
    static long zohor_azan(Screen s) {
        s.solatcalc.format24hr = true;
        s.solatcalc.GMT = s.activeSolatPlugin.GMT;
        s.solatcalc.calc_GLT = s.activeSolatPlugin.GLT;
        s.solatcalc.calc_GBT = s.activeSolatPlugin.GBT;
        s.solatcalc.mCalendar.setTimeInMillis(System.currentTimeMillis());
        s.solatcalc.CalcSolatTime(false, s.mContext, 0, 0, 0, "example", false);
        String[] hm = s.solatcalc.JakimZohor.split(":");
        long gmt = Math.round(s.solatcalc.GMT * 3600000.0);
        long day = Math.floorDiv(System.currentTimeMillis() + gmt, 86400000L) * 86400000L;
        return day + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60000L - gmt;
    }

    static void venue_data(DatabaseHandler db, File uploads) throws Exception {
        db.save_meta_data("signage", "venueid", "V1");
        db.save_meta_data("read_whole_chapter", "sura", "36");
        for (String prayer : new String[]{"Subuh", "Zohor", "Asar", "Maghrib", "Isyak", "Jumaat"}) {
            db.save_meta_data("solat_param_V1", prayer, "{\"prior_azan_int\":600,\"iqamah_int\":90,\"solat_int\":30}");
            db.save_meta_data("solat_file", prayer + "_backgnd", "/backgnd/normal.png");
            db.save_meta_data("solat_file", prayer + "_during_azan", "/backgnd/azan.png");
            db.save_meta_data("solat_file", prayer + "_iqamah", "/backgnd/iqamah.png");
            db.save_meta_data("solat_file", prayer + "_solat", "/backgnd/solat.png");
        }
        png(new File(uploads, "backgnd/normal.png"), 1920, 1080, Color.rgb(20, 60, 40));
        png(new File(uploads, "backgnd/azan.png"), 1920, 1080, Color.rgb(90, 30, 30));
        png(new File(uploads, "backgnd/iqamah.png"), 1920, 1080, Color.rgb(30, 30, 90));
        png(new File(uploads, "backgnd/solat.png"), 1920, 1080, Color.rgb(10, 10, 10));
        png(new File(uploads, "event/poster.png"), 1040, 800, Color.rgb(10, 40, 90));
        png(new File(uploads, "event/speaker.png"), 200, 200, Color.rgb(200, 160, 60));
        File mp3 = new File(uploads, "quran/036.mp3");
        mp3.getParentFile().mkdirs();
        new FileOutputStream(mp3).close();
    }

    /**
     * The entry the service broadcasts for a 13:10 image event: poster, seconds shown, and the
     * overlay design (PHP-serialized event_location, boxes in a 1300x1000 design) with the speaker's
     * photo and name, the event name and the date in style 1 (MASA, HARI, TARIKH rows).
     */
    static JSONObject event_banner() throws Exception {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("speaker_image", box(60, 300, 300, 300));
        values.put("speaker_name", box(20, 640, 380, 90));
        values.put("event_name", box(420, 80, 840, 200));
        Map<String, Object> date = box(420, 420, 840, 330);
        date.put("style", 1);
        values.put("event_date", date);
        Map<String, Object> speaker = new LinkedHashMap<String, Object>();
        speaker.put("speaker_name", "Ustaz Ahmad");
        speaker.put("fileloc", "/event/speaker.png");
        Map<String, Object> location = new LinkedHashMap<String, Object>();
        location.put("overlay", "1");
        location.put("values", values);
        location.put("speakers", Collections.singletonList(speaker));
        location.put("masa", "8:30 PM");
        location.put("hari", "Jumaat");
        location.put("tarikh", "12 Jun 2026");
        JSONObject details = new JSONObject();
        details.put("event_name", "Kuliah Maghrib");
        details.put("event_desc", "Tafsir surah Yasin");
        details.put("event_location", Pherialize.serialize(location));
        JSONObject banner = new JSONObject();
        banner.put("file", "uploads/event/poster.png");
        banner.put("duration", 8);
        banner.put("overlay_enabled", true);
        banner.put("details", details.toString());
        banner.put("rect", false);
        banner.put("aspect_ratio", 1.3);
        return banner;
    }

    static Map<String, Object> box(int x, int y, int w, int h) {
        Map<String, Object> box = new LinkedHashMap<String, Object>();
        box.put("x", x);
        box.put("y", y);
        box.put("w", w);
        box.put("h", h);
        box.put("width", 1300);
        box.put("height", 1000);
        return box;
    }

    static void png(File file, int w, int h, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
