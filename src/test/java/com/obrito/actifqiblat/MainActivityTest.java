/*
 * Starts MainActivity under Robolectric with location permission and a simulated GPS fix, then
 * stands in for the GL thread by calling the renderer's surface and frame methods. One test checks
 * the needle angle and texts derived from the fix. Another sends SERVICE_UPDATE broadcasts and
 * checks the venue name line and the sound flag. A third writes a phase image and its meta_data
 * entry, calls set_img and waits for the background sprite to take that image's size.
 */
package com.obrito.actifqiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.obrito.signagelib.OnceServiceCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What MainActivity joins: the qibla compass from the device's position, the
 * phase background asked for by message 410, and the venue name of the service's profile broadcast.
 * The test plays the GL thread, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source reports 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // someone to bind to in place of OnceServiceCore
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnceServiceCore.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    /** Kuala Lumpur's fix, the activity started on it, the surface made and a few frames drawn. */
    private GLQiblaDirection start() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1390);
        fix.setLongitude(101.6869);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the activity is built, so it is already the last known
        // location when the activity starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        GLQiblaDirection renderer = Robolectric.buildActivity(MainActivity.class).setup().get().mRenderer;
        renderer.onSurfaceCreated(null, null);
        // A portrait 1080 x 1920 surface, unlike the landscape one GLQiblaDirectionTest uses.
        renderer.onSurfaceChanged(null, 1080, 1920);
        frames(renderer, 10);
        return renderer;
    }

    private void frames(GLQiblaDirection renderer, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            // After each frame the looper runs what was posted, and the 20 ms real sleep gives
            // background threads time to progress.
            Thread.sleep(20);
        }
    }

    @Test
    public void compassShowsQiblaBearingAndDistanceFromThePosition() throws Exception {
        GLQiblaDirection renderer = start();
        // great-circle bearing and distance from Kuala Lumpur to the Kaaba
        TextureObject needle = renderer.sceneSprite.texture_list.get("compass_direction");
        // The needle turns by minus the bearing: 292.5377 degrees is about -5.1058 rad.
        assertEquals(-Math.toRadians(292.5377), needle.angle, 1e-4);
        assertEquals("292.54", renderer.tm.getObject("location").text);
        // The bearing is shown to two decimals in the location text, and the distance with km in
        // hour_format_label.
        assertEquals("6973.89km", renderer.tm.getObject("hour_format_label").text);
        assertEquals("3.1390,101.6869", renderer.tm.getObject("lat_lng").text);
        // The latitude is saved as a string without the trailing zero: 3.1390 becomes "3.139".
        assertEquals("3.139", PreferenceManager.getDefaultSharedPreferences(app).getString("LAT", ""));
    }

    @Test
    public void profileBroadcastPutsTheVenueNameOnTheScreen() throws Exception {
        BravivexApplication.getHelper(app).save_meta_data("venue", "profile", "");   // no profile applied yet
        GLQiblaDirection renderer = start();
        TextureObject name = renderer.sceneSprite.texture_list.get("venue_name_horiz");
        float before = name.w / name.h;

        app.sendBroadcast(new Intent("SERVICE_UPDATE").putExtra("update_type", 1)
                .putExtra("json", "{\"venueid\":\"1001\",\"venue_name\":\"Masjid Negara Kuala Lumpur\"}"));
        frames(renderer, 5);

        name = renderer.sceneSprite.texture_list.get("venue_name_horiz");
        assertEquals("Masjid Negara Kuala Lumpur", renderer.venue_name);
        assertTrue(name.visible);
        // The 26-character name must widen the line's aspect to more than four times the earlier
        // one.
        assertTrue("name line " + before + " -> " + name.w / name.h, name.w / name.h > 4 * before);

        // a call played by the service is done on this screen
        BravivexApplication.set_sound_playing(true);
        // The flag is set first, so the assertion below shows this update_type 10 broadcast
        // cleared it.
        app.sendBroadcast(new Intent("SERVICE_UPDATE").putExtra("update_type", 10).putExtra("queue_num", "12"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!BravivexApplication.get_sound_playing());
    }

    @Test
    public void phaseChangeSetsThatPhasesBackground() throws Exception {
        GLQiblaDirection renderer = start();
        File uploads = new File(BravivexApplication.get_external_path(), "uploads");
        uploads.mkdirs();
        Bitmap azan = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        try (FileOutputStream stream = new FileOutputStream(new File(uploads, "asar_azan.png"))) {
            azan.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The key pairs the phase name set on the next line with during_azan, the phase set_img(2)
        // asks for; the value is the file's path under uploads.
        renderer.mOpenHelper.save_meta_data("solat_file", "Asar_during_azan", "/asar_azan.png");
        renderer.ActiveAzanStr = "Asar";

        renderer.set_img(2);   // during azan: the renderer posts 410 with the phase
        TextureObject backgnd = null;
        // Polls up to 100 frames until backgnd_seed holds a texture 64 px wide, the width of the
        // image written above.
        for (int i = 0; i < 100 && (backgnd == null || backgnd.s_width != 64); i++) {
            frames(renderer, 1);
            backgnd = renderer.sceneSprite.texture_list.get("backgnd_seed");
        }
        assertEquals(64f, backgnd.s_width, 0);
        assertEquals(36f, backgnd.s_height, 0);
        // get_img still holds phase 2 after the background is set.
        assertEquals(2, renderer.get_img);
    }
}
