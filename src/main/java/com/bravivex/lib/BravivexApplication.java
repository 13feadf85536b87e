/*
 * Keeps process-wide state in static fields: a device identifier stored through the
 * DatabaseHandler meta-data table, user and venue ids, an ads-network choice, a thread counter, a
 * sound flag and lazily created database handlers. attachBaseContext installs MultiDex and reads
 * the server address from that same table. onCreate then registers the notification channel, loads
 * or creates the device id, and records mContext and pInfo. get_external_path, move2internal and
 * getExternalStoragePath read mContext and pInfo, so they work only after onCreate. Most static
 * accessors are static synchronized, so they share the one class lock.
 */
package com.bravivex.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BravivexApplication extends Application {

	public static String UserID= "";

	private static int total_thread;
	private static String profile_id = "";
	private static String venueid = "";
	public static Context mContext;
	private static PackageInfo pInfo;
	private static String tag = "bravivexApplication";
	private static String ads_network = "";
	private static boolean ads_network_init;
	private static boolean sound_playing;
	/**
	 * Default address, replaced in attachBaseContext by the stored "client"/"ipaddress" value.
	 */
	public static String serverIpAddress = "127.0.0.1";

	private static DatabaseHandler instance;
	private static QuranDBHandler quran_instance;

	/**
	 * move2internal does its work only when this equals 29, so with the default of 30 it returns
	 * at once.
	 */
	public static int targetSdkVersion = 30;

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);

		// Installed first so classes in secondary dex files can be loaded before getHelper builds
		// the database handler below.
		MultiDex.install(this);

		serverIpAddress = getHelper(this).get_meta_data("client", "ipaddress", "127.0.0.1");
		// A stored value such as "/host" becomes "host". A lone "/" has length 1 and is kept as it
		// is.
		if (serverIpAddress.length() > 1) {
			if (serverIpAddress.charAt(0) == '/') {
				serverIpAddress = serverIpAddress.substring(1);
			}
		}
	}

	public static synchronized void set_venueid(String venueid) {
		BravivexApplication.venueid = venueid;
	}

	public static synchronized String get_venueid() {
		return BravivexApplication.venueid;
	}
	
	/**
	 * Plain counter under the class lock; get_active_thread reports increments minus decrements.
	 */
	public static synchronized void set_thread_increment() {
		BravivexApplication.total_thread++;
	}

	public static synchronized void set_thread_decrement() {
		BravivexApplication.total_thread--;
	}

	public static synchronized int get_active_thread() {
		return BravivexApplication.total_thread;
	}

	public String getStringResourceByName(Context context, String aString) {

		final String packageName = context.getPackageName();
		int resId = 0;
		String ret = "";
		
		try {
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
			// missing resource yields "" rather than an exception.
			resId = context.getResources().getIdentifier(aString, "string", packageName);
			ret = context.getString(resId);
		} catch (Exception x) {

		}
		return ret;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Notification channels exist from API 26 on, so older devices skip this block.
			if (Build.VERSION.SDK_INT >= 26) {
				String string_notification = getStringResourceByName(this, "default_notification_channel_id");
				if (string_notification != null) {
					String app_name = getStringResourceByName(this, "app_name");
					NotificationChannel channel = new NotificationChannel(string_notification, app_name,  NotificationManager.IMPORTANCE_DEFAULT);
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (manager != null) {
						manager.createNotificationChannel(channel);
					}
				}
			}

			// Run before mContext and pInfo are assigned, so it gets the context passed in and not
			// the static field.
			getDeviceId(this);
			Log.d(tag, "deviceid:" + deviceId);

			BravivexApplication.mContext = this;
			// pInfo must be set before get_external_path, which reads pInfo.packageName and
			// mContext.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			get_external_path();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static synchronized String get_ads_network() {
		// Returns "admob" until set_ads_network has run once, even if that call stored an empty
		// string.
		if (ads_network_init) return ads_network;
		return "admob";
	}

	public static synchronized void set_ads_network(String network) {
		ads_network = network;
		ads_network_init = true;
	}

	private static String deviceId = "";
	/**
	 * Becomes true on the first full load. While it is false, a cached deviceId is written back to
	 * the database once on the next getDeviceId call.
	 */
	private static boolean last_granted;
	/**
	 * "0" means the id was generated locally, and "1" means setCloudDeviceId replaced it. It is
	 * read from the database only on the first getDeviceId load.
	 */
	private static String cloud_id = "0";

	public static synchronized String getDeviceId(final Context context) {
		// Fast path for a cached id. It persists the id only when it was cached without
		// last_granted, which happens when setCloudDeviceId ran before any getDeviceId.
		if (deviceId.length() > 0) {
			if (!last_granted) {
				DatabaseHandler mDb = getHelper(context);
				mDb.save_meta_data("device", "id", deviceId);

				last_granted = true;
			}

			return deviceId;
		}

		last_granted = true;
		DatabaseHandler db =  getHelper(context);

		deviceId = db.get_meta_data("device", "id");
		cloud_id = db.get_meta_data("device", "cloud_id");
		// A missing cloud_id entry comes back as an empty string and is treated as "0".
		if (cloud_id.length() == 0) cloud_id = "0";

		// First run: a random UUID string is created and stored, so later launches read the same
		// id.
		if (deviceId.length() == 0) {
			deviceId = generateUniqueID();
			db.save_meta_data("device", "id", deviceId);
		}

		return deviceId;
	}

	public static synchronized boolean isCloudId() {
		if (cloud_id.equals("1")) return true;
		return false;
	}

	public static synchronized void setCloudDeviceId(final Context context, final String deviceid) {
		// Runs only while cloud_id is "0". Once it becomes "1", later calls change nothing.
		if (!cloud_id.equals("0")) return;

		DatabaseHandler db =  getHelper(context);

		// The previous id is kept under "oldid" before being overwritten.
		db.save_meta_data("device", "oldid", deviceId);
		deviceId = deviceid;
		db.save_meta_data("device", "id", deviceId);
		cloud_id = "1";
		db.save_meta_data("device", "cloud_id", "1");
	}

	public static String generateUniqueID() {
		return UUID.randomUUID().toString();
	}

	public static synchronized boolean get_sound_playing() {
		return sound_playing;
	}

	public static synchronized void set_sound_playing(boolean playing) {
		sound_playing = playing;
	}

	public static synchronized String getDeviceID() {
		return deviceId;
	}

	public static synchronized Context getContext() {
		return BravivexApplication.mContext;
	}

	public static synchronized void set_userid(String profile_id) {
		BravivexApplication.profile_id = profile_id;
	}

	public static synchronized String get_userid() {
		return BravivexApplication.profile_id;
	}

	/**
	 * Returns the app's internal files directory, or null when getFilesDir reports a folder that
	 * does not exist.
	 */
	public static File get_external_path() {
		String package_name = BravivexApplication.pInfo.packageName;

		String external_name = "";

		File external_path = null;

			File folder = BravivexApplication.mContext.getFilesDir();
			Log.d(tag, "path:" + folder.getAbsolutePath());

			external_name = folder.getAbsolutePath();
			if (folder.exists()) {
				external_path = new File(external_name);
				if (external_path.exists()) {
					Log.d(tag, external_path.getAbsolutePath() + ":exist");
				} else {
					if (!external_path.exists()) {
						Log.d(tag, external_path.getAbsolutePath() + ":!exist");
						if (!external_path.mkdir())
							Log.d(tag, "makedir failed!");
						else
							Log.d(tag, "makedir ok!");
					}
				}
			}

		return external_path;
	}

	public static void move2internal(String filename_relative_path) {

		// Moves a file from <external storage root>/<package>/<relative path> to the same relative
		// path under get_external_path().
		if ((targetSdkVersion) == 29) {
			String package_name = BravivexApplication.pInfo.packageName;
			String external_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name;
			File external_path = new File(external_name);

			File external_file = new File(external_path, filename_relative_path);
			// It returns without changes when the source is absent or the destination already
			// exists, so a file is never overwritten.
			if (!external_file.exists()) return;

			File internal_path = get_external_path();
			File internal_file = new File(internal_path, filename_relative_path);

			if (!internal_file.exists()) {
				File dir = new File(internal_file.getParent());
				if (!dir.exists()) {
					String dirPath = internal_file.getParent();
					File fileDir = new File(dirPath + "/");
					fileDir.mkdirs();
				}

				// renameTo can fail across file systems. It then falls back to a byte copy, and
				// the source is deleted only if the copy produced a file.
				boolean ok = external_file.renameTo(internal_file);
				if (!ok) {
					Log.d(tag, "move:" + external_file.getAbsolutePath() + ":" + internal_file.getAbsolutePath() + ":failed");

					try {
						copy(external_file, internal_file);
						if (internal_file.exists()) {
							external_file.delete();
							Log.d(tag, "copy file ok");
						} else {
							Log.d(tag, "copy file failed!");
						}
					} catch (IOException ex) {
						// On an I/O error the partial destination is removed and the source is
						// kept.
						internal_file.delete();
					}
				} else {
					Log.d(tag, "move:" + external_file.getAbsolutePath() + ":" + internal_file.getAbsolutePath() + ":ok");
				}
			}
		}
	}

	/**
	 * Streams the file in 1 KB chunks and logs progress about every 80 KB. The streams are
	 * closed also when reading or writing throws.
	 */
	public static void copy(File srcFile, File dstFile) throws IOException {
		InputStream in;
		OutputStream out;
		in = new FileInputStream(srcFile);
		out = new FileOutputStream(dstFile);
		try {

		byte[] buffer = new byte[1024];
		int length;
		long total_size = 0;
		long display_count = 0;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
			total_size = total_size + length;
			display_count = display_count + length;
			// With full 1024-byte reads, 80 reads reach exactly 81920 bytes and do not trigger.
			// The 81st read, at 82944 bytes, logs and resets the counter.
			if (display_count > 80*1024) {
				display_count = 0;
				Log.d("sync_file", "size:" + total_size);
			}
		}

		} finally {
		in.close();
		out.close();
		}
	}

	public static File getExternalStoragePath() {
		File cache_root_path = null;

		String package_name = BravivexApplication.pInfo.packageName;
		Log.d(tag, "package:" + package_name);

		File external_path = null;

		external_path = new File("/storage/ACTIF/");
		// Returns null when the fixed root is absent. Otherwise it returns the package subfolder,
		// even if mkdir failed.
		if (external_path.exists()) {
			external_path = new File(external_path.getAbsolutePath() + "/" + package_name);
			if (external_path.exists()) {
				Log.d(tag, external_path.getAbsolutePath() + ":exist");
				cache_root_path = external_path;
			} else {
				if (!external_path.exists()) {
					Log.d(tag, external_path.getAbsolutePath() + ":!exist");
					if (!external_path.mkdir()) Log.d("actif", "makedir failed!" + external_path.getAbsolutePath());
					cache_root_path = external_path;
				}
			}
		}
			
		return cache_root_path;
	}
	
	/**
	 * Lazily creates one shared DatabaseHandler. The context from the first caller is the one
	 * used.
	 */
	public static synchronized DatabaseHandler getHelper(Context context){
      if(instance==null)
        instance = new DatabaseHandler(context);

      return instance;
    }

	/**
	 * Closes the handler and clears it, so the next getQuranDB call opens a new one.
	 */
	public static synchronized void closeQuranDB() {
		if (quran_instance != null) {
			quran_instance.close();
			quran_instance = null;
		}
	}

	public static synchronized QuranDBHandler getQuranDB(Context context) {
      if (quran_instance ==null)
		  quran_instance = new QuranDBHandler(context);

      return quran_instance;
	}

	public void showMsg(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// Centers a long toast, with its default offsets halved.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

}
