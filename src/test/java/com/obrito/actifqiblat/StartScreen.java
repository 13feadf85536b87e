package com.obrito.actifqiblat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;
import com.obrito.signagelib.OnceServiceCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start command (README "Start"), not a test: runs the program as Android starts it, under
 * Robolectric. The application, then MainActivity created and resumed, with the device's position
 * fix given by -Dposition=lat,lng (and, when given, its settings -Dvenue=<venueid> and
 * -Dserver=<cloud url>, for stubs/VenueServer.java); OnceServiceCore started and bound as the
 * activity asks. Since Robolectric has no EGL, it then plays the GL thread: onSurfaceCreated,
 * onSurfaceChanged (-Dsize=WxH) and onDrawFrame about every 40 ms for -Dseconds of real time, the
 * main looper idled (and its clock moved on) between frames. It prints what the screen holds and
 * writes each texture built (the bitmaps handed to the renderer) as a PNG under
 * target/start-screen/, with the run's stderr in stderr.log there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /**
     * 40 ms is about 25 frames a second.
     */
    private static final int FRAME_MS = 40;
    /**
     * A relative path, resolved against the working directory.
     */
    private final File out = new File("target/start-screen");
    // the last bitmap handed to the renderer under each name, written out at the end
    private final Map<String, Bitmap> textures = new TreeMap<>();

    @Test
    public void run() throws Exception {
        // The defaults are Kuala Lumpur, 5 s and a 1920x1080 landscape screen.
        String[] position = System.getProperty("position", "3.1390,101.6869").split(",");
        double seconds = Double.parseDouble(System.getProperty("seconds", "5"));
        String[] size = System.getProperty("size", "1920x1080").split("x");
        out.mkdirs();
        // Robolectric writes a line to stderr for every broadcast sent: stderr goes to a file
        System.setErr(new PrintStream(new FileOutputStream(new File(out, "stderr.log")), true));

        Application app = RuntimeEnvironment.getApplication();
        // the device's settings: its venue and where the venue's cloud is (stubs/VenueServer.java)
        DatabaseHandler db = BravivexApplication.getHelper(app);
        // Settings are written only when given, so those already stored stay otherwise.
        if (System.getProperty("venue") != null) db.save_meta_data("signage", "venueid", System.getProperty("venue"));
        if (System.getProperty("server") != null) db.save_meta_data("client", "cloud_url", System.getProperty("server"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device's position fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(position[0].trim()));
        fix.setLongitude(Double.parseDouble(position[1].trim()));
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // every sound the program plays (the phase beep) is a one-second medium
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // OnceServiceCore is made as Android makes it; its binder answers the activity's bindService
        ServiceController<OnceServiceCore> service = Robolectric.buildService(OnceServiceCore.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnceServiceCore.class),
                service.get().onBind(new Intent(app, OnceServiceCore.class)));

        // the resumed MainActivity; a restart (message 205) brings a new one with a new renderer
        final MainActivity[] resumed = new MainActivity[1];
        // Only onActivityResumed matters; it keeps the latest resumed MainActivity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { if (a instanceof MainActivity) resumed[0] = (MainActivity) a; }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The service is created and given its command only if the activity started it, and is
        // destroyed at the end only then.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service.withIntent(started).create().startCommand(0, 1);

        MainActivity activity = null;
        GLQiblaDirection renderer = null;
        int frames = 0, starts = 0, all_frames = 0;
        // The run is bounded by real time, so the frame count depends on the machine's speed.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            long frame = System.currentTimeMillis();
            // A newly resumed activity means a new renderer: counts restart and its surface is
            // made again before it draws.
            if (resumed[0] != activity) {
                // a new GLSurf: its GL thread makes the surface before the first frame
                activity = resumed[0];
                renderer = activity.mRenderer;
                frames = 0;
                starts++;
                // The list is wrapped before onSurfaceCreated so textures queued from then on are
                // recorded; it is synchronized because background tasks add to it from their own
                // threads.
                renderer.bitmap_list = Collections.synchronizedList(new ArrayList<TextureObject>() {
                    @Override
                    public boolean add(TextureObject texture) {
                        // Only requests with a bitmap are kept; a later one under the same name
                        // replaces the earlier.
                        if (texture instanceof BitmapTexture && ((BitmapTexture) texture).bmp != null)
                            textures.put(texture.ServiceID, ((BitmapTexture) texture).bmp);
                        return super.add(texture);
                    }
                });
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            renderer.onDrawFrame(null);
            frames++;
            all_frames++;
            // idleFor moves the looper's clock on 40 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            // background tasks (SetBackgndTask, SetBackground) run on real threads meanwhile
            Thread.sleep(Math.max(2, FRAME_MS - (System.currentTimeMillis() - frame)));
        }
        for (Map.Entry<String, Bitmap> e : textures.entrySet()) save(e.getKey(), e.getValue());
        System.out.println("== " + starts + " start(s) of MainActivity; " + all_frames + " frames drawn, " + frames + " by the last");
        print(activity);

        // Teardown follows the lifecycle order.
        controller.pause().stop().destroy();
        if (started != null) service.destroy();
    }

    private void save(String name, Bitmap bmp) {
        // A recycled bitmap can no longer be compressed.
        if (bmp.isRecycled()) return;
        try (FileOutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            System.out.println("texture " + name + " not written: " + e);
        }
    }

    private void print(MainActivity activity) {
        GLQiblaDirection r = activity.mRenderer;
        System.out.println("== screen " + (int) r.mScreenWidth + "x" + (int) r.mScreenHeight + " at " + new Date()
                + ", position " + r.lat + "," + r.lng + ", heading " + activity.heading);
        System.out.println("-- sprites (visible; pixels from the lower left, angle in degrees)");
        Map<String, TextureObject> sprites = new TreeMap<>(r.sceneSprite.texture_list);
        for (Map.Entry<String, TextureObject> e : sprites.entrySet()) {
            TextureObject t = e.getValue();
            if (!t.visible) continue;
            // Angles are kept in radians and printed in degrees.
            System.out.printf("%-26s x=%7.1f y=%7.1f w=%7.1f h=%7.1f z=%d angle=%.2f unit=%d%n", e.getKey(),
                    t.x, t.y, t.w, t.h, t.z_order, Math.toDegrees(t.angle), t.texturenr);
        }
        System.out.println("-- texts (visible; screen fractions from the lower left)");
        Map<String, TextObject> texts = new TreeMap<>();
        // The texts are copied under the collection's own lock so the copy does not race with
        // changes made while holding it.
        synchronized (r.tm.txtcollection) {
            for (Object key : r.tm.txtcollection.keySet())
                texts.put(String.valueOf(key), (TextObject) r.tm.txtcollection.get(key));
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, TextObject> e : texts.entrySet()) {
            TextObject t = e.getValue();
            if (!t.visible) {
                // Hidden texts are listed only when they hold something.
                if (t.text != null && t.text.length() > 0) hidden.append(' ').append(e.getKey()).append("=\"").append(t.text).append('"');
                continue;
            }
            System.out.printf("%-26s \"%s\" x=%.3f y=%.3f w=%.3f h=%.3f%n", e.getKey(),
                    String.join(" / ", t.values), t.x, t.y, t.w, t.h);
        }
        System.out.println("-- texts held but not shown:" + hidden);
        DSolatCalc c = r.solatcalc;
        System.out.println("-- prayer state held by the renderer: Imsak " + c.JakimImsak + ", Subuh " + c.JakimSubuh
                + ", Syuruk " + c.JakimSyuruk + ", Dhuha " + c.DhuhaTime + ", Zohor " + c.JakimZohor + ", Asar " + c.JakimAsar
                + ", Maghrib " + c.JakimMaghrib + ", Isyak " + c.JakimIsyak + "; next " + c.WaktuStr + " " + c.NextTime
                + "; count-down \"" + r.CountUpDownTime + "\"; phase (get_img) " + r.get_img + "; Hijri \"" + r.hijri_date
                + "\"; venue_name \"" + r.venue_name + "\"");
        System.out.println("-- textures written to " + out.getAbsolutePath());
    }
}
