package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The venue's cloud and local-server calls: venue profile, event sync, prayer parameters, the
 * prayer-time calendar (cmd 83), plugin data from the local server, HTTP queue tickets and the push
 * token. Each call is a coreAsync command, so it runs on a background thread, one at a time, and
 * the reply reaches mHandler with the code the service reads (6, 161, 133, 83, 4000).
 * Every reply is a JSON array; cloud URLs are base + path + "/<name>.php".
 */
public class ChkServer extends coreAsync {

	private static final int VENUE_PROFILE = 6;
	private static final int SYNC_EVENT = 161;
	private static final int SOLAT_PARAM = 133;
	private static final int SOLAT_CALENDAR = 83;
	private static final int LOCAL_DATA = 4000;
	private static final int GEN_QTICKET = 6000;
	private static final int SAVE_TOKEN = 6100;

	public String areacode = "";
	public ActifPluggin actifPluggin = null;

	private String baseUrl;
	private String path;
	private DatabaseHandler mOpenHelper;
	private JSONArray result = null;

	public ChkServer(Context context, String baseUrl, String path) {
		super(context, false);
		this.baseUrl = baseUrl;
		this.path = path;
		mOpenHelper = BravivexApplication.getHelper(context);
	}

	private String enc(String value) {
		try {
			// A null value is sent as empty. UTF-8 is always supported in Java, so the catch is
			// not reached in practice.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private String cloud(String name) {
		// path is joined to baseUrl as it stands, so it needs a leading slash when baseUrl has no
		// trailing one.
		return JSONfunctions.route(baseUrl + path + "/" + name + ".php");
	}

	/**
	 * Starts cmd with its own query string. The string is set here only when nothing is loading;
	 * otherwise it travels with the queued entry and replaces querystr when the entry runs.
	 */
	private void request(int cmd, String query) {
		// Held across both the bloading check and the queueing, so both see the same loading
		// state.
		_mutex.lock();
		try {
			if (!bloading) querystr = query;
			do_svr_action(cmd, null, null, query);
		} finally {
			_mutex.unlock();
		}
	}

	/** Replies what=6 with the profile JSONObject, or null when it can't be fetched. */
	public void get_venue_profile(String venueid) {
		request(VENUE_PROFILE, "venueid=" + enc(venueid));
	}

	/**
	 * Fetches the events changed since the venue's stored sync date: what=161 arg1=0 for each
	 * event, then arg1=1 at the end of the batch.
	 */
	public void sync_server(String venueid) {
		String last_sync = mOpenHelper.get_meta_data("sync_date", venueid);
		request(SYNC_EVENT, "venueid=" + enc(venueid) + "&last_sync=" + enc(last_sync));
	}

	/** what=133 arg1=0 with the prayer's parameters (when the server has them), then arg1=1. */
	public void get_solat_param(String venueid, String prayer, int tag) {
		request(SOLAT_PARAM, "venueid=" + enc(venueid) + "&solat=" + enc(prayer) + "&tag=" + tag);
	}

	/**
	 * Fetches actifPluggin's records from the local server, those changed since its stored sync
	 * point: what=4000 arg1=0 with each record (arg2 its index), arg1=1 with the whole array, and
	 * arg1=2 when done, also when the fetch failed.
	 */
	public void get_local_data(String type) {
		String venueid = mOpenHelper.get_meta_data("signage", "venueid");
		String sync;
		// actifPluggin must be set before this call; the replies also carry it back to the
		// receiver.
		if (actifPluggin.cmdid == 167) {
			sync = mOpenHelper.get_meta_data("sync_date", venueid + "_specialist");
		} else {
			sync = mOpenHelper.get_meta_data("last_sync", actifPluggin.keyid + "_sync_" + venueid);
		}
		request(LOCAL_DATA, "id=4000&keyid=" + enc(actifPluggin.keyid) + "&sync_field=" + enc(actifPluggin.sync_field)
				+ "&sync=" + enc(sync) + "&type=" + enc(type) + "&venueid=" + enc(venueid));
	}

	/** Asks the server for a queue ticket for the phone number; the reply is only logged. */
	public void gen_new_qticket(String media, String phone) {
		String venueid = mOpenHelper.get_meta_data("signage", "venueid");
		request(GEN_QTICKET, "venueid=" + enc(venueid) + "&userid=" + enc(BravivexApplication.UserID)
				+ "&media=" + enc(media) + "&phone=" + enc(phone));
	}

	/**
	 * POSTs the stored push token with the venue and device ids. The token is read from the
	 * NEWTOKEN preference, or from the ("token", "venueid") setting when the preference is empty.
	 * On success ("token", "update") keeps the upload time.
	 */
	public void save_token() {
		String token = PreferenceManager.getDefaultSharedPreferences(context).getString("NEWTOKEN", "");
		if (token.length() == 0) {
			token = mOpenHelper.get_meta_data("token", "venueid");
		}
		// With no token in either place, nothing is sent and no reply arrives.
		if (token.length() == 0) return;
		String venueid = mOpenHelper.get_meta_data("signage", "venueid");
		request(SAVE_TOKEN, "token=" + enc(token) + "&venueid=" + enc(venueid)
				+ "&deviceid=" + enc(BravivexApplication.getDeviceId(context)));
	}

	@Override
	protected String getUrl(int command_id, View target) {
		// Set on every command, so a POST never carries over to the commands that follow; only
		// SAVE_TOKEN posts.
		post_method = (command_id == SAVE_TOKEN);
		switch (command_id) {
			case VENUE_PROFILE:
				return cloud("venue_profile");
			case SYNC_EVENT:
				return cloud("sync_event");
			case SOLAT_PARAM:
				return cloud("solat_param");
			case SOLAT_CALENDAR:
				// cmd 83 is started from outside without a query string of its own
				querystr = "zone=" + enc(areacode);
				return cloud("solat_calendar");
			case LOCAL_DATA:
				// Plain HTTP to the local server's address; unlike the cloud calls, it is not
				// passed through JSONfunctions.route.
				return "http://" + BravivexApplication.serverIpAddress + "/actif/actif_functions.php";
			case GEN_QTICKET:
				return cloud("gen_qticket");
			case SAVE_TOKEN:
				return cloud("save_token");
		}
		// An unknown command gets no URL.
		return null;
	}

	@Override
	protected void onPreAction(int command_id, View target, JSONArray json) {
		// Kept for onPostAction, which needs the whole reply after the per-row InsertItems calls.
		result = json;
	}

	@Override
	protected void InsertItems(int command_id, View target, JSONArray json, int i) {
		JSONObject row = json.optJSONObject(i);
		// Entries that are not objects are skipped without a message, so arg2 indexes can have
		// gaps.
		if (row == null) return;
		switch (command_id) {
			case SYNC_EVENT:
				send_message(SYNC_EVENT, 0, 0, row);
				break;
			case SOLAT_PARAM:
				send_message(SOLAT_PARAM, 0, 0, row);
				break;
			case SOLAT_CALENDAR: {
				ContentValues values = new ContentValues();
				// Rows are stored under the same areacode the query was built from in getUrl.
				values.put("zone", areacode);
				values.put("solat_date", row.optString("date"));
				values.put("imsak", row.optString("imsak"));
				values.put("subuh", row.optString("subuh"));
				values.put("syuruk", row.optString("syuruk"));
				values.put("zohor", row.optString("zohor"));
				values.put("asar", row.optString("asar"));
				values.put("maghrib", row.optString("maghrib"));
				values.put("isyak", row.optString("isyak"));
				// A row that clashes with a stored one on a unique constraint replaces it, so
				// fetching the calendar again does not fail.
				mOpenHelper.getWritableDB().insertWithOnConflict("solat_time", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case LOCAL_DATA:
				send_message(LOCAL_DATA, 0, i, new ActifReferenceObject(actifPluggin, row));
				break;
		}
	}

	@Override
	protected void onPostAction(int command_id, View target, boolean no_result) {
		Log.d(TAG, "cmd " + command_id + " no_result:" + no_result);
		switch (command_id) {
			case VENUE_PROFILE: {
				JSONObject profile = null;
				// Only the first object is the profile; an empty or failed reply sends null.
				if (!no_result && result != null && result.length() > 0) {
					profile = result.optJSONObject(0);
				}
				send_message(VENUE_PROFILE, 0, 0, profile);
				break;
			}
			case SYNC_EVENT:
				send_message(SYNC_EVENT, 1, 0, null);
				break;
			case SOLAT_PARAM:
				send_message(SOLAT_PARAM, 1, 0, null);
				break;
			case SOLAT_CALENDAR:
				send_message(SOLAT_CALENDAR, 0, 0, null);
				break;
			case LOCAL_DATA:
				// The array is sent only on success. The done message is sent in every case, so
				// the receiver can always close the plugin's sync.
				if (!no_result && result != null) {
					send_message(LOCAL_DATA, 1, 0, new ActifReferenceObject(actifPluggin, result));
				}
				send_message(LOCAL_DATA, 2, 0, new ActifReferenceObject(actifPluggin, null));
				break;
			case GEN_QTICKET:
				Log.d(TAG, "gen_new_qticket: " + (no_result ? "failed" : result.toString()));
				break;
			case SAVE_TOKEN:
				if (!no_result) {
					// The time is in device-local time with second precision; Locale.US keeps the
					// digits ASCII.
					mOpenHelper.save_meta_data("token", "update",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
				}
				break;
		}
		// Cleared so the next command never sees this reply.
		result = null;
	}
}
