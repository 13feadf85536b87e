package com.obrito.actifqiblat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;
import com.obrito.signagelib.OnceServiceCore;
import com.obrito.signagelib.SignageApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimeZone;

/**
 * The launcher activity: the qibla screen. It shows a GLSurf drawn by GLQiblaDirection, runs the
 * renderer's messages on the main thread, feeds it the device's position and heading, and starts
 * and binds OnceServiceCore, whose SERVICE_UPDATE broadcasts it hands on to the renderer.
 */
public class MainActivity extends Activity implements LocationListener, SensorEventListener {
    private String tag = "mainActivity";

    /** The Kaaba, in degrees. */
    public static final double KAABA_LAT = 21.4225;
    public static final double KAABA_LNG = 39.8262;
    /** Mean earth radius, km. */
    public static final double EARTH_RADIUS = 6371.0;

    public GLQiblaDirection mRenderer;
    public GLSurf mGLView;
    public VideoView videoView;
    /** Device heading from the orientation sensor, degrees clockwise from north. */
    public float heading = 0;

    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Messenger mService = null;
    /**
     * The service's replies to its bound client: a successful login goes on to the display
     * terminal's registration, and the registration to the listen socket.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after a disconnect are dropped.
            if (mService == null) return;
            try {
                // Registration only follows a login that succeeded.
                if (msg.what == OnceServiceCore.LOGIN_START && SignageApplication.loginok)
                    mService.send(Message.obtain(null, OnceServiceCore.REGISTER_DISPLAY_TERMINAL));
                else if (msg.what == OnceServiceCore.AFTER_TERMINAL_REGISTER)
                    mService.send(Message.obtain(null, OnceServiceCore.MSG_CONTINUE_LOGIN));
            } catch (RemoteException e) {
            }
        }
    });

    /**
     * The renderer's messages (GLRenderer.PostMessage), on the main thread.
     */
    public final Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GLQiblaDirection.BACKGND_SET:
                    new SetBackgndTask(MainActivity.this, mRenderer).execute();
                    break;
                case GLQiblaDirection.RELOAD_LOCALITY:
                    // arg1 is the prayer phase of set_img: phase background, beep on 2 and 4
                    mRenderer.layoutPlugin.changeLayout(tag, msg);
                    break;
                case GLQiblaDirection.SURFACE_CHANGED:
                // 306 is handled the same way as SURFACE_CHANGED.
                case 306:
                    // The phase background went with the old surface: forgetting the phase makes
                    // the next set_img of the current phase ask for it again (410).
                    mRenderer.get_img = 0;
                    break;
                case GLQiblaDirection.UPDATE_TIME:
                    update_compass();
                    break;
                case 205:
                    // auto restart requested on a day change
                    recreate();
                    break;
                case 405:
                    // new day or new Hijri date: the atlas (dates, venue) is built again
                    mRenderer.initialized = false;
                    break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // The renderer sends through the same messenger and loses it on disconnect.
            mRenderer.mService = mService;
            try {
                // what 1 with replyTo lets the service's replies reach mMessenger. onDestroy sends
                // 2 with the same replyTo.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mRenderer.mService = null;
        }
    };

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only matches these two actions, so getAction is never null here.
            if (intent.getAction().equals("DOWNLOAD_PROGRESS")) {
                Log.d(tag, "download " + intent.getStringExtra("KEY") + ": " + intent.getIntExtra("PROGRESS", 0));
                return;
            }
            // A missing update_type reads as 0 and, like any other type, is ignored.
            switch (intent.getIntExtra("update_type", 0)) {
                case 1:
                    // venue profile applied
                    set_profile(intent.getStringExtra("json"));
                    // Forces the atlas to be built again so the new venue name shows.
                    mRenderer.initialized = false;
                    break;
                case 10:
                    // the screen has no call display: the call is done, the service may play the next
                    BravivexApplication.set_sound_playing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The last known position goes into the preferences before the renderer is built, since
        // ActiveSolatPlugin reads them when it is made.
        Location last = null;
        // A permission granted later only starts updates (onRequestPermissionsResult), and the
        // first fix then comes through onLocationChanged.
        if (location_permitted()) {
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix across all enabled providers.
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            // mRenderer is still null here, so only the preferences are written; the renderer gets
            // the position below.
            if (last != null) save_position(last);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        mRenderer = new GLQiblaDirection(this);
        mRenderer.mMsgHandler = mMsgHandler;
        // the profile the service applied before this start (it is broadcast again only when fetched)
        set_profile(mRenderer.mOpenHelper.get_meta_data("venue", "profile"));
        if (last != null) {
            mRenderer.lat = last.getLatitude();
            mRenderer.lng = last.getLongitude();
        }
        mGLView = new GLSurf(this);
        mGLView.setRenderer(mRenderer);
        videoView = new VideoView(this);
        mRenderer.videoView = videoView;

        FrameLayout layout = new FrameLayout(this);
        layout.addView(videoView);
        layout.addView(mGLView);
        mRenderer.layoutPlugin.mGLView = mGLView;
        mRenderer.layoutPlugin.qiblat_layout = layout;
        setContentView(layout);

        // Started as well as bound, so the service keeps running after unbindService.
        startService(new Intent(this, OnceServiceCore.class));
        bindService(new Intent(this, OnceServiceCore.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("SERVICE_UPDATE");
        filter.addAction("DOWNLOAD_PROGRESS");
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(serviceReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the GL pause in onPause.
        mGLView.onResume();
        request_location();
        // Returns null on devices without the sensor, in which case heading stays 0.
        Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientation != null)
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        mGLView.onPause();
        mRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(serviceReceiver);
        if (mService != null) {
            try {
                // Sent before unbinding, while mService is still usable.
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
        unbindService(mConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whether or not the permission was granted; request_location checks it again.
        request_location();
    }

    private boolean location_permitted() {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void request_location() {
        if (!location_permitted()) return;
        for (String provider : locationManager.getProviders(true))
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
    }

    /**
     * The position into the renderer and into the preferences LAT, LONG, HEIGHT2 and GMT2 (hours
     * from UTC of the device's time zone) that ActiveSolatPlugin computes the prayer times from.
     */
    void save_position(Location location) {
        if (mRenderer != null) {
            mRenderer.lat = location.getLatitude();
            mRenderer.lng = location.getLongitude();
        }
        // Includes any daylight saving offset in effect now. Example: UTC+8 is 28,800,000 ms,
        // giving 8.0; UTC+5:30 gives 5.5.
        float gmt = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
        // apply writes in the background; the in-memory values update at once.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("LAT", String.valueOf(location.getLatitude()))
                .putString("LONG", String.valueOf(location.getLongitude()))
                .putString("HEIGHT2", String.valueOf(location.getAltitude()))
                .putString("GMT2", String.valueOf(gmt))
                .apply();
    }

    /**
     * Hands the renderer what it keeps of a venue profile (JSON): the venue name.
     */
    void set_profile(String json) {
        try {
            // A missing key gives ""; malformed JSON leaves venue_name unchanged.
            mRenderer.venue_name = new JSONObject(json).optString("venue_name");
        } catch (JSONException e) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        save_position(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the azimuth in degrees, 0 to 360.
        heading = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Turns the needle to the qibla, measured from the device's heading (the needle's angle is in
     * radians, counter-clockwise), and gives the compass texts their values: the bearing
     * ("location"), the heading ("lock_setting_label") and the distance in km ("hour_format_label").
     */
    void update_compass() {
        double bearing = qibla_bearing(mRenderer.lat, mRenderer.lng);
        TextureObject needle = mRenderer.sceneSprite.texture_list.get("compass_direction");
        // bearing is clockwise and angle counter-clockwise, hence the minus. Example: bearing 293°
        // with heading 270° is 23° clockwise, an angle of -0.401 rad. The needle is skipped until
        // its texture exists.
        if (needle != null) needle.angle = -(float) Math.toRadians(bearing - heading);
        TextObject text = mRenderer.tm.getObject("location");
        text.val = bearing;
        text = mRenderer.tm.getObject("lock_setting_label");
        text.val = heading;
        text = mRenderer.tm.getObject("hour_format_label");
        text.val = kaaba_distance(mRenderer.lat, mRenderer.lng);
    }

    /**
     * Initial great-circle bearing from the position to the Kaaba, degrees clockwise from north,
     * 0 to 360.
     */
    public static double qibla_bearing(double lat, double lng) {
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(KAABA_LAT);
        double dl = Math.toRadians(KAABA_LNG - lng);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // atan2 gives -180 to 180; adding 360 and taking % 360 maps it to 0 to 360, e.g. -45
        // becomes 315.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /**
     * Great-circle (haversine) distance from the position to the Kaaba, km.
     */
    public static double kaaba_distance(double lat, double lng) {
        double dp = Math.toRadians(KAABA_LAT - lat);
        double dl = Math.toRadians(KAABA_LNG - lng);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(KAABA_LAT)) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The atan2 form stays defined when rounding pushes a slightly past 1.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
