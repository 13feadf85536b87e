package com.obrito.signagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import de.ailis.pherialize.Pherialize;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * GLSignage's jobs, driven as SignageExample's signage app drives them: the layout scheduler,
 * the world clock page, the event banner with its overlay, and the tile transitions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLSignageTest {

    Application app;
    SignageExample.Screen screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignageExample.host();
        SignageExample.venue_data(BravivexApplication.getHelper(app), new File(BravivexApplication.get_external_path(), "uploads"));
    }

    /** Opens the screen an hour before Zohor, when no prayer phase takes the screen. */
    void open() throws Exception {
        screen = SignageExample.open(app);
        screen.banners.put(SignageExample.event_banner());
        // 3600000 ms is one hour.
        screen.clock = SignageExample.zohor_azan(screen) - 3600000;
    }

    /** Runs frames until the message what arrives; returns the screen time it arrived at, in s. */
    double until(int what, double limit_s) {
        // The limit counts screen.clock time, not wall time: limit_s 40 allows 40000 ms of screen
        // time.
        long from = screen.clock;
        // Only messages that arrive after this call can match, so an earlier message with the same
        // number is not found again.
        int seen = screen.received.size();
        while (screen.clock - from < limit_s * 1000) {
            SignageExample.frame(screen);
            // seen carries over between frames, so each received message is checked once.
            for (; seen < screen.received.size(); seen++)
                if (screen.received.get(seen)[1] == what)
                    return (screen.received.get(seen)[0] - from) / 1000.0;
        }
        throw new AssertionError("no message " + what + " within " + limit_s + " s");
    }

    @Test
    public void layoutChangesAfterItsInterval() throws Exception {
        open();
        // The world clock page (397) lasts 20 s of its own time, then the square banner page
        // (398) takes layout 4; the 60 s interval, started 11 s in, ends it with 404 and a side
        // panel layout (0, or 1 when the random re-layout picks it) under the top bar.
        until(397, 1);
        until(398, 40);
        assertEquals(4, screen.prev_position_mode);
        assertTrue(screen.square_mode);
        // Measured from the moment 398 arrived, not from open(), because until counts from its own
        // start.
        assertEquals(49.0, until(404, 60), 0.5);
        assertTrue(screen.prev_position_mode == 0 || screen.prev_position_mode == 1);
        assertTrue(!screen.square_mode);
        assertEquals(0.085f, screen.layoutCore.top_h, 1e-6);
    }

    @Test
    public void worldClockPageShowsEachCityTimeFromItsZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is set to a half-hour offset (+5:30), so a time shown in the device
        // zone instead of the city's zone cannot match by chance. It is global, so it is restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            open();
            until(397, 1);
            // One more frame after 397 fills in the page's texts before they are read.
            SignageExample.frame(screen);
            // The minute may turn between that frame and now, so the minute before is also
            // accepted.
            long now = System.currentTimeMillis();
            List<CalcParam> ring = new ArrayList<CalcParam>(screen.analogClock.global_clock_list.subList(0, 5));
            CalcParam makkah = new CalcParam();
            makkah.ActiveWaktuStr = "Makkah";
            makkah.gmt_offset = 3.0;
            // Makkah at +3 goes first, matching "mecca" in ids; the list's first five entries
            // follow as 01 to 05.
            ring.add(0, makkah);
            String[] ids = {"mecca", "01", "02", "03", "04", "05"};
            for (int i = 0; i < 6; i++) {
                assertEquals(ring.get(i).ActiveWaktuStr, screen.tm.getObject(ids[i] + "_date").text);
                String shown = screen.tm.getObject(ids[i] + "_time").text;
                String at = hh_mm(now, ring.get(i).gmt_offset), before = hh_mm(now - 60000, ring.get(i).gmt_offset);
                assertTrue(ids[i] + " shows " + shown + ", not " + at, shown.equals(at) || shown.equals(before));
            }
            // Los Angeles and New York keep their zone's offset at this time of year.
            assertEquals(TimeZone.getTimeZone("America/Los_Angeles").getOffset(now) / 3600000.0, ring.get(3).gmt_offset, 0);
            assertEquals(TimeZone.getTimeZone("America/New_York").getOffset(now) / 3600000.0, ring.get(4).gmt_offset, 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The clock face's reading, 12 h without a leading zero, of UTC time ms at offset hours. */
    static String hh_mm(long ms, double offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset is added to the instant and the result is read as UTC. For example, 5.5 h
        // adds 19800000 ms.
        c.setTimeInMillis(ms + Math.round(offset * 3600000));
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Hour 0 shows as 12 and 13 shows as 1. 00:05 gives "12:05" and 13:07 gives "1:07".
        return String.format("%d:%02d", h > 12 ? h - 12 : h == 0 ? 12 : h, c.get(Calendar.MINUTE));
    }

    @Test
    public void bannerWithOverlayIsDrawnWithTheEventName() throws Exception {
        open();
        JSONObject event = screen.banners.getJSONObject(0);
        new SetBackground(screen, app, 407, true, event).execute();
        // The frame after the task is what puts the banner texture into bitmap_list.
        SignageExample.frame(screen);
        Bitmap banner = null;
        for (TextureObject t : new ArrayList<TextureObject>(screen.bitmap_list))
            if (t.ServiceID.equals("aseed_" + screen.bannerCore.banner_idd))
                banner = ((BitmapTexture) t).bmp;
        // The event name box of the design (420,80 840x200 of 1300x1000) holds white lettering;
        // the strip below the date box keeps the poster's colour.
        float sx = banner.getWidth() / 1300f, sy = banner.getHeight() / 1000f;
        int white = 0;
        // 420 + 840 = 1260 and 80 + 200 = 280, the right and bottom edges of the name box.
        for (int x = (int) (420 * sx); x < (int) (1260 * sx); x++)
            for (int y = (int) (80 * sy); y < (int) (280 * sy); y++)
                if (banner.getPixel(x, y) == Color.WHITE) white++;
        // This counts pixels instead of matching them, since where the glyphs fall depends on the
        // font.
        assertTrue("white pixels in the name box: " + white, white > 1000);
        // This samples every 7th pixel along design row 900.
        for (int x = 0; x < banner.getWidth(); x += 7)
            assertEquals(Color.rgb(10, 40, 90), banner.getPixel(x, (int) (900 * sy)));
    }

    @Test
    public void quranSurahIsWrittenOnThePackagedBackground() throws Exception {
        open();
        BravivexApplication.getQuranDB(app).getWritableDatabase().execSQL("INSERT INTO meta_data (meta_id, meta_key, meta_value) VALUES (?, ?, ?)",
                new Object[]{"quranic", "sura_list", "[{\"arabic_text\":\"Al-Fatihah\"}]"});
        screen.quran = true;
        // No background file and no phase parameters: the packaged drawable takes the text.
        screen.mOpenHelper.save_meta_data("backgnd", "last_file", "");
        // doInBackground is called directly, so the bitmap is built on the test thread and
        // returned.
        Bitmap bmp = new SetBackground(screen, app, 5, true, null).doInBackground();
        int white = 0;
        // Only the middle half of the width and the bottom 60 rows are searched.
        for (int x = bmp.getWidth() / 4; x < bmp.getWidth() * 3 / 4; x++)
            for (int y = bmp.getHeight() - 60; y < bmp.getHeight(); y++)
                if (bmp.getPixel(x, y) == Color.WHITE) white++;
        assertTrue("white pixels of the surah text: " + white, white > 100);
    }

    @Test
    public void themeWithAnImageThatDoesNotDecodeKeepsTheBackgroundTask() throws Exception {
        open();
        File uploads = new File(BravivexApplication.get_external_path(), "uploads");
        // Text bytes with a .png name, so the image fails to decode.
        Files.write(new File(uploads, "backgnd/broken.png").toPath(), "not a picture".getBytes());
        Map<String, Object> image = new LinkedHashMap<String, Object>();
        image.put("type", "image");
        Map<String, Object> theme = new LinkedHashMap<String, Object>();
        theme.put("enable", "1");
        theme.put("backgnd_type", "01");
        theme.put("images", Collections.singletonList(image));
        // The overlay does not decode: the background stays and has no overlay.
        theme.put("fileloc", "/backgnd/normal.png");
        image.put("fileloc", "/backgnd/broken.png");
        screen.mOpenHelper.save_meta_data("solat_params", "backgnd_params", Pherialize.serialize(Collections.singletonList(theme)));
        SetBackground task = new SetBackground(screen, app, 397, true, null);
        // The constructor alone is enough to load both bitmaps; execute is not needed.
        assertTrue(task.bmp != null && task.overlay_bmp == null);
        // The background does not decode: no background and no overlay.
        theme.put("fileloc", "/backgnd/broken.png");
        image.put("fileloc", "/event/speaker.png");
        screen.mOpenHelper.save_meta_data("solat_params", "backgnd_params", Pherialize.serialize(Collections.singletonList(theme)));
        task = new SetBackground(screen, app, 397, true, null);
        assertTrue(task.bmp == null && task.overlay_bmp == null);
    }

    @Test
    public void transitionEndsAtTheTargetRectangle() throws Exception {
        open();
        Bitmap poster = Bitmap.createBitmap(130, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 8; i++) {
            BitmapTexture texture = new BitmapTexture(poster, "poster_" + i);
            texture.ServiceID = "poster_" + i;
            texture.w = texture.h = 0.5f;
            texture.visible = true;
            screen.bitmap_list.add(texture);
        }
        SignageExample.frame(screen);
        // These are fractions of 1920x1080. x 0.25 is 480 px and w 0.4 is 768 px.
        float x = 0.25f, y = 0.1f, w = 0.4f, h = 0.6f;
        for (int i = 0; i < 8; i++) {
            TextureObject texture = screen.sceneSprite.texture_list.get("poster_" + i);
            // Each texture is placed at the target rectangle before its transition starts.
            texture.convertTextToTriangleInfo(x * 1920, y * 1080, w * 1920, h * 1080, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
            new TransitionObject(screen, "t" + i, texture, x, y, w, h).do_transition("poster");
        }
        // Start turns are the degrees the code names (at most 120), not six times as many.
        for (TextureObject t : screen.sceneSprite.texture_list.values())
            assertTrue(t.id + " starts turned " + Math.toDegrees(t.animated_angle), Math.abs(Math.toDegrees(t.animated_angle)) <= 120.001);
        // One second of real time passes before the next frame, by which point the transitions are
        // expected to have ended.
        Thread.sleep(1000);
        SignageExample.frame(screen);
        for (int i = 0; i < 8; i++) {
            // The order is min x, min y, max x, max y. The ±1e9 starting values make the first
            // vertex replace them.
            float[] area = {1e9f, 1e9f, -1e9f, -1e9f};
            for (TextureObject t : screen.sceneSprite.texture_list.values()) {
                // A poster and the pieces whose id starts with "t" + i + "_" together must cover
                // the target.
                if (!t.visible || !(t.id.equals("poster_" + i) || t.id.startsWith("t" + i + "_"))) continue;
                // vecs is read as four vertices of three floats each, with x at k and y at k + 1.
                for (int k = 0; k < 12; k += 3) {
                    area[0] = Math.min(area[0], t.vecs[k]);
                    area[1] = Math.min(area[1], t.vecs[k + 1]);
                    area[2] = Math.max(area[2], t.vecs[k]);
                    area[3] = Math.max(area[3], t.vecs[k + 1]);
                }
            }
            assertEquals(x * 1920, area[0], 0.5);
            assertEquals(y * 1080, area[1], 0.5);
            assertEquals((x + w) * 1920, area[2], 0.5);
            assertEquals((y + h) * 1080, area[3], 0.5);
        }
    }
}
