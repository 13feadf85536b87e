package com.obrito.signagelib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display's content plugins (doctor list, committee list, local video and image, and the
 * lists set by MSG_SET_PLUGGIN) with their sync state. A sync round fetches each plugin's records
 * from the local server through ChkServer.get_local_data, one plugin after another; the replies
 * reach the service as what=4000. query_pluggin shows the next plugin that has data (broadcast
 * type 27). Also owns the one FileAsync downloader.
 */
public class PlugginManager {

	private static final String TAG = "pluggin";
	// addPluggin keeps each plugin's record under meta_id PLUGGIN_SETTING + venueid, meta_key keyid
	private static final String PLUGGIN_SETTING = "pluggin_setting_";

	/** Index in pluggin_sync_list of the plugin shown last, -1 when none has data. */
	public static int pluggin_index = 0;

	public FileAsync fileAsync;
	/** When the last sync round was asked for, in milliseconds. */
	public long last_sync = 0;
	/** False while a sync round runs. */
	public boolean query_done = true;
	/** Set when content is disabled: the round leaves out the doctor list. */
	public boolean local_sync_only = false;
	public boolean qos_mode = false;
	public boolean ward_info = false;
	public boolean enable_committee_display = false;
	public boolean offset_enabled = false;
	public boolean same_department = false;
	public String qosid = "";
	public String DisplayGroup = "";
	public String QOSServiceID = "";
	public String Department = "";
	public int offset_second = 0;
	/** The plugins by keyid, in the order they were added. */
	public Map<String, ActifPluggin> pluggin_sync_list = Collections.synchronizedMap(new LinkedHashMap<String, ActifPluggin>());

	private Context context;
	private DatabaseHandler mOpenHelper;
	private String venueid = "";
	private float committee_duration = 5000;
	// the plugins still to sync in this round
	private final Vector<ActifPluggin> sync_queue = new Vector<>();

	public PlugginManager(Context ctx, Handler h) {
		context = ctx;
		mOpenHelper = BravivexApplication.getHelper(ctx);
		fileAsync = new FileAsync(ctx, h);
	}

	/** Restores the plugins added by addPluggin for the venue. */
	public void loadPluggin(String venueid) {
		this.venueid = venueid;
		Cursor c = mOpenHelper.getReadableDB().rawQuery("Select meta_value from meta_data where meta_id=?", new String[]{PLUGGIN_SETTING + venueid});
		try {
			while (c.moveToNext()) {
				try {
					// A record that fails to unserialize is skipped, and the rest still load.
					MixedArray data = Pherialize.unserialize(c.getString(0)).toArray();
					ActifPluggin p = toPluggin(data);
					// A second record with the same keyid replaces the first. LinkedHashMap keeps
					// its original position in the order.
					pluggin_sync_list.put(p.keyid, p);
				} catch (UnserializeException e) {
					Log.d(TAG, "loadPluggin: " + e.getMessage());
				}
			}
		} finally {
			c.close();
		}
		listAllpluggin();
	}

	private ActifPluggin toPluggin(MixedArray data) {
		ActifPluggin p = new ActifPluggin();
		// keyid is required. Absent fields keep the ActifPluggin defaults, and subfolder is true
		// only for the string "1".
		p.keyid = data.getString("keyid");
		if (data.containsKey("cmdid")) p.cmdid = data.getInt("cmdid");
		if (data.containsKey("line1_field")) p.line1_field = data.getString("line1_field");
		if (data.containsKey("file_field")) p.file_field = data.getString("file_field");
		if (data.containsKey("link_field")) p.link_field = data.getString("link_field");
		if (data.containsKey("attach_id")) p.attach_id = data.getString("attach_id");
		if (data.containsKey("sync_field")) p.sync_field = data.getString("sync_field");
		if (data.containsKey("subfolder")) p.subfolder = data.getString("subfolder").equals("1");
		return p;
	}

	/**
	 * Adds (or replaces) the plugin described by the record: keyid, cmdid, line1_field,
	 * file_field, link_field, attach_id, sync_field and subfolder ("1"). The record is kept so the
	 * plugin comes back on the next start.
	 */
	public void addPluggin(MixedArray data) {
		ActifPluggin p = toPluggin(data);
		pluggin_sync_list.put(p.keyid, p);
		mOpenHelper.save_meta_data(PLUGGIN_SETTING + venueid, p.keyid, Pherialize.serialize(data));
	}

	public void removePluggin(MixedArray data) {
		removePluggin(data.getString("keyid"));
	}

	public void removePluggin(String keyid) {
		pluggin_sync_list.remove(keyid);
		mOpenHelper.delete_meta_data_entry(PLUGGIN_SETTING + venueid, keyid);
	}

	/** The specialists of the venue, synced as cmdid 167 with their "update_sync" stamps. */
	public void addDoctorListPluggin(String venueid) {
		this.venueid = venueid;
		// The doctor list is never saved to meta_data, so loadPluggin does not restore it and it
		// must be added on each start. A repeat call only updates venueid.
		if (pluggin_sync_list.containsKey("doctor_list")) return;
		ActifPluggin p = new ActifPluggin();
		p.keyid = "doctor_list";
		p.cmdid = 167;
		p.sync_field = "update_sync";
		pluggin_sync_list.put(p.keyid, p);
	}

	/** The committee list, each member's picture named by "fileloc"; shown for ms milliseconds. */
	public void addCommitteePluggin(float ms) {
		// The duration is updated even when the plugin already exists.
		committee_duration = ms;
		if (pluggin_sync_list.containsKey("committee_list")) return;
		ActifPluggin p = new ActifPluggin();
		p.keyid = "committee_list";
		p.file_field = "fileloc";
		p.attach_id = "id";
		pluggin_sync_list.put(p.keyid, p);
	}

	public void listAllpluggin() {
		synchronized (pluggin_sync_list) {
			Log.d(TAG, "pluggins: " + pluggin_sync_list.size() + " index:" + pluggin_index);
			for (ActifPluggin p : pluggin_sync_list.values()) {
				Log.d(TAG, "pluggin: " + p.keyid + " cmdid:" + p.cmdid + " last_sync:" + p.last_sync);
			}
		}
	}

	/**
	 * Starts a sync round over every plugin. The local video and image plugins (cmdid 400/500)
	 * come last, since the service ends the round when one of them is done.
	 */
	public synchronized void firstSyncData(Handler h) {
		sync_queue.clear();
		ArrayList<ActifPluggin> content = new ArrayList<>();
		synchronized (pluggin_sync_list) {
			for (ActifPluggin p : pluggin_sync_list.values()) {
				if (local_sync_only && p.cmdid == 167) continue;
				if (p.cmdid == 400 || p.cmdid == 500) {
					content.add(p);
				} else {
					sync_queue.add(p);
				}
			}
		}
		// Putting 400 and 500 last is what lets processWhenDone start them together and then end
		// the round.
		sync_queue.addAll(content);
		// With nothing queued, this only sets query_done back to true.
		processWhenDone(h);
	}

	/** A round over the one plugin keyid. */
	public synchronized void firstSyncData(String keyid, Handler h) {
		sync_queue.clear();
		ActifPluggin p = pluggin_sync_list.get(keyid);
		if (p != null) sync_queue.add(p);
		processWhenDone(h);
	}

	/**
	 * Called when a plugin's sync is done: starts the next one, or ends the round. The local
	 * video and image plugins are started together.
	 */
	public synchronized void processWhenDone(Handler h) {
		if (sync_queue.isEmpty()) {
			query_done = true;
			return;
		}
		ActifPluggin p = sync_queue.remove(0);
		sync(p, h);
		// The rest of the queue are 400 or 500 plugins, so they start without waiting. The queue
		// is then empty, and the next call ends the round.
		if (p.cmdid == 400 || p.cmdid == 500) {
			while (!sync_queue.isEmpty()) {
				sync(sync_queue.remove(0), h);
			}
		}
	}

	private void sync(ActifPluggin p, Handler h) {
		Log.d(TAG, "sync: " + p.keyid);
		// Each plugin gets its own ChkServer. Its reply reaches h with the plugin attached as
		// actifPluggin.
		ChkServer server = new ChkServer(context, "https://www.vendor.example/", "apps");
		server.actifPluggin = p;
		server.thread_safe = true;
		server.TAG = "sync_file";
		server.mHandler = h;
		server.get_local_data("eventPlugin");
	}

	/** The QOS profile's image is on the device: the screen gets it as update 321. */
	public void get_qos_image(File file, JSONObject json) {
		Intent intent = new Intent("SERVICE_UPDATE");
		intent.putExtra("update_type", 321);
		intent.putExtra("ward_info", ward_info);
		intent.putExtra("jarray", new JSONArray().put(json).toString());
		intent.putExtra("file", file.getAbsolutePath());
		context.sendBroadcast(intent);
	}

	/**
	 * Shows the next plugin after pluggin_index that has data: broadcast type 27 with
	 * pluggin_index, keyid, jarray (its records) and, for the committee list, duration (ms).
	 * With no data anywhere pluggin_index becomes -1 and only that is sent.
	 */
	public void query_pluggin(String venueid) {
		ArrayList<ActifPluggin> list;
		synchronized (pluggin_sync_list) {
			// The values are copied under the lock, so the database reads and the broadcast below
			// do not hold the map.
			list = new ArrayList<>(pluggin_sync_list.values());
		}
		Intent intent = new Intent("SERVICE_UPDATE");
		intent.putExtra("update_type", 27);
		// With no plugins the loop does not run, so there is no modulo by zero, and -1 is sent.
		int n = list.size();
		for (int k = 1; k <= n; k++) {
			// Example: with n 4 and index 2, the order is 3, 0, 1, 2. The current plugin comes
			// last, so a single plugin with data is shown again.
			int index = (pluggin_index + k) % n;
			ActifPluggin p = list.get(index);
			// local video and image are shown as events, scroll text in the profile
			if (p.cmdid == 400 || p.cmdid == 500 || p.cmdid == 350) continue;
			JSONArray data = pluggin_data(p, venueid);
			if (data.length() == 0) continue;
			pluggin_index = index;
			intent.putExtra("pluggin_index", pluggin_index);
			intent.putExtra("keyid", p.keyid);
			intent.putExtra("jarray", data.toString());
			if (p.keyid.equals("committee_list")) {
				intent.putExtra("duration", committee_duration);
			}
			context.sendBroadcast(intent);
			return;
		}
		pluggin_index = -1;
		intent.putExtra("pluggin_index", pluggin_index);
		context.sendBroadcast(intent);
	}

	/**
	 * The doctor list reads the venue's specialists (with same_department, only those whose
	 * "department" is Department); any other plugin the list stored by its last sync.
	 */
	private JSONArray pluggin_data(ActifPluggin p, String venueid) {
		JSONArray data = new JSONArray();
		if (p.cmdid == 167) {
			Cursor c = mOpenHelper.getReadableDB().rawQuery("Select details from specialist where venueid=? order by name", new String[]{venueid});
			try {
				while (c.moveToNext()) {
					try {
						JSONObject item = new JSONObject(c.getString(0));
						// An empty Department means no filter, even with same_department set.
						if (same_department && Department.length() > 0 && !Department.equals(item.optString("department"))) {
							continue;
						}
						data.put(item);
					} catch (JSONException e) {
					}
				}
			} finally {
				c.close();
			}
			return data;
		}
		String stored = mOpenHelper.get_meta_data("pluggin", p.keyid);
		// With no stored list, or one that does not parse, the array stays empty and query_pluggin
		// skips the plugin.
		if (stored.length() > 0) {
			try {
				data = new JSONArray(stored);
			} catch (JSONException e) {
				Log.d(TAG, "pluggin data " + p.keyid + ": " + e.getMessage());
			}
		}
		return data;
	}
}
