/*
 * Runs GLQiblaDirection for 75 frames at 1920 x 1080 and checks what the frames built. It checks
 * the atlas bitmap from the font_seed request, sprite places and texture units, and the clock
 * texts against the wall clock. It also checks the message codes posted to the handler, which
 * records only each message's what, so the count of 350s gives the number of periodic ticks in the
 * run.
 */
package com.obrito.actifqiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Qibla screen: GLQiblaDirection driven frame by frame as the GL thread
 * drives it. GLRenderer reads the frame time from System.currentTimeMillis; instrumenting its
 * package makes that Robolectric's clock, which the test sets to now and moves 40 ms a frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.bravivex.lib")
public class GLQiblaDirectionTest {

    private static final float W = 1920, H = 1080;

    @Test
    public void framesBuildAtlasPlaceSpritesFillClockAndPostMessages() {
        // Sets Robolectric's clock to the real time so the renderer's frame time and the Calendar
        // read below start from the same moment.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final List<Integer> got = new ArrayList<>();
        GLQiblaDirection r = new GLQiblaDirection(RuntimeEnvironment.getApplication());
        r.mMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                got.add(m.what);
            }
        };
        r.venue_name = "Masjid Al-Test";
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, (int) W, (int) H);
        Bitmap atlas = null;
        // The atlas is taken from the queue after onSurfaceChanged and before any frame is drawn.
        for (TextureObject t : r.bitmap_list)
            if (t.ServiceID.equals("font_seed")) atlas = ((BitmapTexture) t).bmp;
        // Each idleFor moves the looper's clock 40 ms, so 75 frames span 3 s of the renderer's
        // time.
        for (int i = 0; i < 75; i++) {
            r.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        Map<String, TextureObject> sprites = r.sceneSprite.texture_list;

        // The atlas: clock face, dial, small dial, venue ring, glyphs, venue name line, prayer cells.
        assertEquals(1080, atlas.getWidth());
        assertEquals(2600, atlas.getHeight());
        FontChar zero = (FontChar) r.tm.CharFonts.get("48");
        TextureObject name = sprites.get("venue_name_horiz");
        // Each region is x, y, width, height in atlas pixels. The first four are fixed places, the
        // glyph for char 48 comes from the font profile, the venue line is name's texture
        // fractions times 1080 x 2600, and the last is the band from 2200 to the bottom.
        int[][] regions = {{0, 0, 468, 400}, {0, 400, 400, 400}, {910, 0, 150, 150}, {0, 800, 400, 400},
                {(int) zero.x, (int) zero.y, (int) zero.width, (int) zero.height},
                {0, (int) (name.s_y * 2600), (int) (name.s_w * 1080), (int) ((name.s_h - name.s_y) * 2600)},
                {0, 2200, 1080, 400}};
        for (int[] g : regions)
            assertTrue(Arrays.toString(g), inked(atlas, g) > g[2] * g[3] / 20);

        // Sprites at their places, each on the unit its texture was loaded on.
        int atlas_unit = sprites.get("font_seed").texturenr;
        assertEquals(atlas_unit, r.tm.texturenr);
        TextureObject compass = sprites.get("compass");
        assertEquals(sprites.get("compass_seed").texturenr, compass.texturenr);
        assertEquals(sprites.get("compass_seed").texturenr, sprites.get("compass_direction").texturenr);
        // The compass is 0.8 * 20/21 * 1920, about 1462.9 px, square, and centred at half width
        // and 0.35 * 1080 = 378 px up.
        assertEquals(0.8f * 20 / 21 * W, compass.w, 0.5f);
        assertEquals(compass.w, compass.h, 0.5f);
        assertEquals(0.5f * W, compass.x + compass.w / 2, 0.5f);
        assertEquals(0.35f * H, compass.y + compass.h / 2, 0.5f);
        TextureObject face = sprites.get("clock_color");
        assertEquals(atlas_unit, face.texturenr);
        assertTrue(face.visible);
        assertEquals(0.5f * W, face.x + face.w / 2, 0.5f);
        assertTrue(name.visible);
        assertEquals(atlas_unit, name.texturenr);
        assertEquals(0.5f * W, name.x + name.w / 2, 0.5f);
        // The name line sits at 0.95248 * 1080, about 1028.7 px, and is 0.0432 * 1080, about 46.7
        // px, high.
        assertEquals(0.95248f * H, name.y, 0.5f);
        assertEquals(0.0432f * H, name.h, 0.5f);
        float aspect = (name.s_w - name.s_x) * name.s_width / ((name.s_h - name.s_y) * name.s_height);
        // The on-screen box must keep the pixel aspect of the line's atlas region, so the text is
        // not stretched.
        assertEquals(aspect, name.w / name.h, 0.01f);

        // Clock texts from the current time (refreshed each second, so now or a moment ago).
        String shown = r.tm.getObject("time").text + " " + r.tm.getObject("am_pm").text + " "
                + r.tm.getObject("date").text + " " + r.tm.getObject("year").text;
        Calendar c = Calendar.getInstance();
        String now = clock(c, r.months);
        // The texts show minutes only, so accepting the time 10 s back covers a minute that turned
        // over since the last refresh.
        c.add(Calendar.SECOND, -10);
        assertTrue(shown + " vs " + now, shown.equals(now) || shown.equals(clock(c, r.months)));
        for (String key : new String[]{"time", "date", "year", "am_pm", "second"}) {
            TextObject t = r.tm.getObject(key);
            // Each clock text's box, scaled to pixels, must lie within the clock face sprite.
            assertTrue(key, t.x * W >= face.x && (t.x + t.w) * W <= face.x + face.w);
            assertTrue(key, t.y * H >= face.y && (t.y + t.h) * H <= face.y + face.h);
        }

        // 310 from the new surface, 100 on the first frame, then 350 each 100 ms (every third frame).
        assertEquals(Arrays.asList(310, 100, 350), got.subList(0, 3));
        assertEquals(24, Collections.frequency(got, 350));
        // With 24 messages of 350, the 310 and 100 make up all 26, so nothing else was posted.
        assertEquals(26, got.size());
    }

    /** Time, AM/PM, day name and date as the digital clock shows them (12 h form, hour 0 as 0). */
    private static String clock(Calendar c, String[] months) {
        // Hour 13 reads 1 PM, 12 reads 12 PM and 0 reads 0 AM; months is indexed by
        // Calendar.MONTH, 0 to 11.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return String.format("%d:%02d %s %s %d %s %d", hour > 12 ? hour - 12 : hour, c.get(Calendar.MINUTE),
                hour >= 12 ? "PM" : "AM", new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime()),
                c.get(Calendar.DAY_OF_MONTH), months[c.get(Calendar.MONTH)], c.get(Calendar.YEAR));
    }

    private static int inked(Bitmap b, int[] g) {
        int[] px = new int[g[2] * g[3]];
        // Copies region g row by row with stride g[2]; the loop counts pixels whose top byte,
        // alpha, is nonzero.
        b.getPixels(px, 0, g[2], g[0], g[1], g[2], g[3]);
        int n = 0;
        for (int p : px)
            if ((p >>> 24) > 0) n++;
        return n;
    }
}
