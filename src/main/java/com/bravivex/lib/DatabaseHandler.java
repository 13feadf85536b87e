package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's SQLite database: the meta_data key/value table, the synced events and specialists,
 * and the prayer-time calendar (solat_time, one row per zone and day).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bravivex.db";
	private static final int DATABASE_VERSION = 1;
	private static final String tag = "databaseHandler";

	// meta_id under which set_language keeps one row per language (meta_key = language name)
	private static final String LANGUAGE_TABLE = "language_table";

	/** The version found before the last onUpgrade, 0 when no upgrade ran in this process. */
	public static int previousVersion = 0;

	public Context mContext;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every meta_data accessor looks rows up by (meta_id, meta_key); the unique index below
		// keeps that pair to one row.
		db.execSQL("CREATE TABLE meta_data (id INTEGER PRIMARY KEY, meta_id TEXT, meta_key TEXT, meta_value TEXT)");
		// A second insert of an existing pair breaks this constraint; SQLiteDatabase.insert then
		// returns -1 and adds nothing, which is why save_meta_data updates first.
		db.execSQL("CREATE UNIQUE INDEX meta_data_key ON meta_data (meta_id, meta_key)");

		db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, venueid TEXT, eventid TEXT, category TEXT, "
				+ "event_status TEXT, file_type TEXT, start_active_day INTEGER, end_active_day INTEGER, "
				+ "start_date TEXT, end_date TEXT, sync_date TEXT, event_name TEXT, event_desc TEXT, "
				+ "fileloc TEXT, package TEXT, promote TEXT, details TEXT)");
		db.execSQL("CREATE INDEX events_eventid ON events (eventid)");

		db.execSQL("CREATE TABLE specialist (id INTEGER PRIMARY KEY, specialistid TEXT, userid TEXT, name TEXT, "
				+ "venueid TEXT, user_type TEXT, active_status TEXT, availability TEXT, online TEXT, "
				+ "onlineStatus TEXT, sync_date TEXT, details TEXT)");
		db.execSQL("CREATE INDEX specialist_specialistid ON specialist (specialistid)");

		// solat_date is 'YYYY-MM-DD', so dates compare correctly as text; times are 'HH:MM'.
		db.execSQL("CREATE TABLE solat_time (id INTEGER PRIMARY KEY, zone TEXT, solat_date TEXT, imsak TEXT, "
				+ "subuh TEXT, syuruk TEXT, zohor TEXT, asar TEXT, maghrib TEXT, isyak TEXT)");
		// One row per zone and day, so getSolatTimeCount counts days, not duplicate rows.
		db.execSQL("CREATE UNIQUE INDEX solat_time_day ON solat_time (zone, solat_date)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DATABASE_VERSION only records the old version here; no table is changed.
		previousVersion = oldVersion;
		Log.d(tag, "upgrade " + oldVersion + " -> " + newVersion);
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	/**
	 * Returns "" when there is no row for (meta_id, meta_key).
	 */
	public String get_meta_data(String meta_id, String meta_key) {
		return get_meta_data(meta_id, meta_key, "");
	}

	/**
	 * Returns dflt when there is no row for (meta_id, meta_key); a stored NULL reads as "".
	 */
	public String get_meta_data(String meta_id, String meta_key, String dflt) {
		// dflt is used only when no row exists; a row holding NULL still returns "".
		String value = dflt;
		Cursor c = getReadableDatabase().rawQuery("SELECT meta_value FROM meta_data WHERE meta_id=? AND meta_key=?",
				new String[]{meta_id, meta_key});
		try {
			if (c.moveToFirst()) {
				value = c.isNull(0) ? "" : c.getString(0);
			}
		} finally {
			c.close();
		}
		return value;
	}

	/**
	 * Keeps one row per (meta_id, meta_key): the row is updated when it exists, inserted otherwise.
	 * Synchronized so two threads saving the same new key don't both insert.
	 */
	public synchronized void save_meta_data(String meta_id, String meta_key, String meta_value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("meta_value", meta_value);
		// SQLite counts every row the WHERE matches, even when the value is unchanged, so n is 0
		// only when the pair is absent.
		int n = db.update("meta_data", values, "meta_id=? AND meta_key=?", new String[]{meta_id, meta_key});
		if (n == 0) {
			// The key columns are added only for the insert; the update touches meta_value alone.
			values.put("meta_id", meta_id);
			values.put("meta_key", meta_key);
			db.insert("meta_data", null, values);
		}
	}

	public void delete_meta_data_by_id(String id) {
		getWritableDatabase().delete("meta_data", "id=?", new String[]{id});
	}

	public void delete_meta_data_entry(String meta_id, String meta_key) {
		getWritableDatabase().delete("meta_data", "meta_id=? AND meta_key=?", new String[]{meta_id, meta_key});
	}

	/**
	 * Stores the venue's language table as one map (label -> translation) per language named in
	 * lang_support, replacing the maps stored before. The table may be keyed by language
	 * ({"malay":{"Subuh":"Subuh",...}}) or by label ({"Subuh":{"malay":"Subuh","english":"Fajr"}}).
	 */
	public synchronized void set_language(JSONObject language, JSONArray lang_support) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete and all inserts commit together. On a JSONException setTransactionSuccessful
		// is skipped, so endTransaction rolls back and the earlier maps stay.
		db.beginTransaction();
		try {
			// Every stored language is removed, so a language dropped from lang_support
			// disappears.
			db.delete("meta_data", "meta_id=?", new String[]{LANGUAGE_TABLE});
			for (int i = 0; i < lang_support.length(); i++) {
				String lang = lang_support.optString(i);
				if (lang.length() == 0) continue;

				// An object under the language name means the language-keyed form. Otherwise the
				// map is rebuilt from the label-keyed form. A language found in neither is stored
				// as "{}", so get_language returns an empty map for it, not null.
				JSONObject map = language.optJSONObject(lang);
				if (map == null) {
					map = new JSONObject();
					Iterator<String> keys = language.keys();
					while (keys.hasNext()) {
						String label = keys.next();
						JSONObject translations = language.optJSONObject(label);
						if (translations != null && translations.has(lang)) {
							map.put(label, translations.optString(lang));
						}
					}
				}
				ContentValues values = new ContentValues();
				values.put("meta_id", LANGUAGE_TABLE);
				values.put("meta_key", lang);
				values.put("meta_value", map.toString());
				db.insert("meta_data", null, values);
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			Log.d(tag, "set_language: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the label -> translation map stored for that language, or null when there is none.
	 */
	public JSONObject get_language(String language) {
		String map = get_meta_data(LANGUAGE_TABLE, language);
		// A missing row, a stored NULL and text that is not a JSON object all give null.
		if (map.length() == 0) return null;
		try {
			return new JSONObject(map);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Counts the calendar days stored for the zone from the date given ('YYYY-MM-DD') on.
	 */
	public int getSolatTimeCount(String zone, String date) {
		// solat_date is zero-padded 'YYYY-MM-DD', so text order is date order and >= selects the
		// given day and every later day.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM solat_time WHERE zone=? AND solat_date>=?",
				new String[]{zone, date});
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The download server kept in the settings ("client", "download_svr"), "" when none is set.
	 */
	public String get_download_svr() {
		return get_meta_data("client", "download_svr");
	}
}
